/*
 * Builds the dark native message screens from code. It makes pages with a fixed header over a
 * scrolling body, back-button title bars, grouped list entries with inset dividers, avatar rows,
 * contact selection rows, and two bottom-anchored dialogs. Most helpers return a view for the
 * caller to attach, but entry and rule add their view straight into the parent they are given.
 * Rows that take a BooleanSupplier check it before they act on a tap. gridSheet re-reads its
 * enabled predicate every 250 ms while it is showing and stops when it is dismissed. Both sheets
 * cap their height at 78% of the display.
 */
package com.miretia.nativev3.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

public final class NativeMessageUi {
    /**
     * Opaque ARGB accent color; PAPER is the opaque near-black background shared by page and sheet
     * panels.
     */
    public static final int ACCENT = 0xffff6a00;
    public static final int PAPER = 0xff111111;
    private NativeMessageUi() {}

    /** Keeps the first child as a fixed header above the scrolling rest of the page. */
    public static View page(Ui ui, LinearLayout content) {
        // With no children there is no header to lift out, so the whole content just scrolls.
        if (content.getChildCount() == 0) return ui.scroll(content);
        View header = content.getChildAt(0);
        // The header must be detached from content before page.addView takes it, because a view
        // can have only one parent.
        content.removeViewAt(0);
        LinearLayout page = ui.col(); page.setBackgroundColor(PAPER); page.setFocusableInTouchMode(true);
        // Left, top and right padding move to the outer page so the header and the scroll area
        // line up. The bottom padding stays on content so it scrolls with the last item instead of
        // reserving fixed space.
        page.setPadding(content.getPaddingLeft(), content.getPaddingTop(),
                content.getPaddingRight(), 0);
        content.setPadding(0, 0, 0, content.getPaddingBottom());
        page.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.d(52)));
        ScrollView scroll = ui.scroll(content); scroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        // Zero height with weight 1 gives the scroll view all the height left below the 52-unit
        // header.
        page.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        return page;
    }

    public static void dismissKeyboard(Activity activity) {
        // A null or destroyed activity has no window to work with, and with nothing focused there
        // is no window token to hide the keyboard from.
        if (activity == null || activity.isDestroyed()) return;
        View view = activity.getCurrentFocus();
        if (view == null) return;
        InputMethodManager input = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (input != null) input.hideSoftInputFromWindow(view.getWindowToken(), 0);
        // Focus is also cleared so the field that had the keyboard no longer holds the caret.
        view.clearFocus();
    }

    /** Applies touch feedback and a minimum touch height, and exposes the view to accessibility. */
    public static void interactive(Ui ui, View view, int pressedColor, int pressedRadius, String description) {
        ui.touch(view, pressedColor, pressedRadius); view.setMinimumHeight(ui.d(48));
        view.setContentDescription(description); view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    public static LinearLayout group(Ui ui) {
        LinearLayout box = ui.col(); box.setPadding(ui.d(14), ui.d(4), ui.d(14), ui.d(4));
        box.setBackground(ui.bg(0xff181818, 14, false));
        return box;
    }

    public static LinearLayout header(Activity activity, Ui ui, String title) {
        LinearLayout row = ui.row();
        // The back glyph gets a transparent pressed color with radius 0, so it shows no visible
        // pressed fill.
        TextView back = ui.icon("left", 23, 0xffd6d6d6); ui.touch(back, Color.TRANSPARENT, 0);
        back.setFocusable(true); back.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        back.setContentDescription("返回");
        // The keyboard is hidden before popping the platform fragment back stack, so it does not
        // linger over the previous page.
        back.setOnClickListener(v -> { dismissKeyboard(activity); activity.getFragmentManager().popBackStack(); });
        row.addView(back, new LinearLayout.LayoutParams(ui.d(48), ui.d(52)));
        TextView text = ui.text(title, 17, 0xffd6d6d6, true);
        text.setSingleLine(true); text.setEllipsize(TextUtils.TruncateAt.END);
        text.setGravity(Gravity.CENTER);
        // setAccessibilityHeading exists only from API 28, so older devices skip it.
        if (Build.VERSION.SDK_INT >= 28) {
            text.setAccessibilityHeading(true);
        }
        row.addView(text, new LinearLayout.LayoutParams(0, ui.d(52), 1));
        // An empty 48-wide spacer mirrors the back button, so the title is centered across the
        // whole row and not just the space to the right of the arrow.
        row.addView(new View(activity), new LinearLayout.LayoutParams(ui.d(48), ui.d(52)));
        return row;
    }

    public static void rule(Ui ui, LinearLayout parent, int left) {
        View rule = new View(parent.getContext()); rule.setBackgroundColor(0xff222222);
        // -1 is MATCH_PARENT, and the left margin indents the divider by the given number of
        // units.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, ui.d(1));
        params.leftMargin = ui.d(left); parent.addView(rule, params);
    }

    public static LinearLayout entry(Ui ui, LinearLayout parent, String label, String icon, Runnable action) {
        LinearLayout row = ui.row();
        if (icon != null) {
            // The names "group" and "tag" come from HomeVectorIcons as "native-group" and
            // "native-tag". Any other name goes through ui.icon, and a null icon leaves the row
            // with text only.
            View iconView = icon.equals("group") || icon.equals("tag") ?
                    HomeVectorIcons.icon(parent.getContext(), icon.equals("group") ? "native-group" : "native-tag") :
                    ui.icon(icon, 23, 0xffd6d6d6);
            row.addView(iconView, new LinearLayout.LayoutParams(ui.d(28), ui.d(48)));
        }
        TextView text = ui.text(label, 17, 0xffd6d6d6, false); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        // The gap before the label exists only when an icon sits in front of it.
        params.leftMargin = ui.d(icon == null ? 0 : 10); text.setGravity(Gravity.CENTER_VERTICAL);
        text.setMinHeight(ui.d(54)); text.setPadding(0, ui.d(8), 0, ui.d(8));
        row.addView(text, params);
        // The trailing chevron is always the row's last child; sheet relies on this when it
        // removes it.
        row.addView(ui.icon("right", 17, 0xff909090), new LinearLayout.LayoutParams(ui.d(22), ui.d(48)));
        // The action runs on every tap, with no active check as avatarRow has.
        ui.touch(row, 0xff181818, 0); row.setContentDescription(label); row.setOnClickListener(v -> action.run());
        row.setMinimumHeight(ui.d(56)); ui.add(parent, row, -2);
        return row;
    }

    public static Dialog gridSheet(MainActivity activity, Ui ui, String[] labels,
            String[] icons, java.util.function.IntConsumer action) {
        // Enables every index.
        return gridSheet(activity, ui, labels, icons, index -> true, action);
    }

    public static Dialog gridSheet(MainActivity activity, Ui ui, String[] labels,
            String[] icons, java.util.function.IntPredicate enabled,
            java.util.function.IntConsumer action) {
        // A label without a matching icon, or the reverse, throws before any view or dialog is
        // built.
        if (labels.length != icons.length) throw new IllegalArgumentException("Sheet action mismatch");
        dismissKeyboard(activity);
        Dialog dialog = new Dialog(activity);
        java.util.List<View> tiles = new java.util.ArrayList<>();
        LinearLayout panel = ui.col(); panel.setPadding(ui.d(12), ui.d(16), ui.d(12), ui.d(12));
        panel.setBackground(ui.bg(0xff181818, 18, false));
        // Large text gets fewer, wider tiles: a fontScale of 1.5 gives 3 columns, and 1.0 gives 4.
        int columns = activity.getResources().getConfiguration().fontScale > 1.3f ? 3 : 4;
        // With 6 labels and 4 columns, rows start at 0 and 4. The second row holds tiles 4 and 5
        // plus two weight-1 blanks, so its tiles keep the first row's width.
        for (int start = 0; start < labels.length; start += columns) {
            LinearLayout row = ui.row(); row.setGravity(Gravity.TOP);
            for (int column = 0; column < columns; column++) {
                int index = start + column;
                if (index >= labels.length) { row.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1)); continue; }
                LinearLayout tile = ui.col(); tile.setTag("attachment-tile-" + index);
                tile.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL); tile.setPadding(ui.d(4), ui.d(8), ui.d(4), ui.d(8));
                FrameLayout icon = new FrameLayout(activity); icon.setTag("attachment-icon-box");
                icon.setBackground(ui.bg(0xff242424, 12, false));
                View glyph = ui.icon(icons[index], 26, 0xffd6d6d6); glyph.setTag("attachment-icon");
                icon.addView(glyph, new FrameLayout.LayoutParams(ui.d(28), ui.d(28), Gravity.CENTER));
                tile.addView(icon, new LinearLayout.LayoutParams(ui.d(56), ui.d(56)));
                ui.gap(tile, 8);
                TextView label = ui.text(labels[index], 14, 0xffd6d6d6, false);
                label.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP); label.setMaxLines(2);
                label.setEllipsize(TextUtils.TruncateAt.END);
                // The label height grows with font scale but never drops below 36: a fontScale of
                // 1.3 gives round(46.8) = 47, and 0.9 stays at 36.
                ui.add(tile, label, Math.max(36, Math.round(activity.getResources().getConfiguration().fontScale * 36)));
                interactive(ui, tile, 0xff181818, 0, labels[index]); tiles.add(tile);
                tile.setOnClickListener(v -> {
                    // The predicate is checked again at tap time because availability can change
                    // between 250 ms refreshes. A disabled index is ignored and the sheet stays
                    // open.
                    if (!enabled.test(index)) return;
                    // The dialog is dismissed before the action runs, so the action may open
                    // another dialog or page.
                    dialog.dismiss(); action.accept(index);
                });
                row.addView(tile, new LinearLayout.LayoutParams(0, -2, 1));
            }
            ui.add(panel, row, -2);
        }
        ScrollView scroll = new ScrollView(activity) {
            @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // The AT_MOST spec caps the height at 78% of the display: 2000 px gives 1560.
                // Shorter content keeps its own height.
                int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.78f);
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            }
        };
        scroll.setVerticalScrollBarEnabled(false); scroll.addView(panel); dialog.setContentView(scroll);
        dialog.setCanceledOnTouchOutside(true);
        android.view.Window window = dialog.getWindow();
        if (window != null) {
            // The transparent window background lets the panel's rounded background show through,
            // and BOTTOM gravity anchors the sheet to the lower edge.
            window.setBackgroundDrawableResource(android.R.color.transparent); window.setGravity(Gravity.BOTTOM);
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            android.view.WindowManager.LayoutParams params = window.getAttributes();
            // Dims whatever is behind the sheet by 55%.
            params.dimAmount = .55f; window.setAttributes(params);
        }
        Handler refresh = new Handler(Looper.getMainLooper());
        Runnable update = new Runnable() {
            @Override public void run() {
                // A position in tiles equals the label index, because tiles are added in label
                // order and the blank spacers are never added to the list.
                for (int index = 0; index < tiles.size(); index++) {
                    boolean available = enabled.test(index); View tile = tiles.get(index);
                    tile.setEnabled(available); tile.setAlpha(available ? 1 : .3f);
                }
                // It reschedules itself only while the dialog is showing. The first call comes
                // after show(), so polling starts.
                if (dialog.isShowing()) refresh.postDelayed(this, 250);
            }
        };
        // Dismissing clears every pending callback on this handler, which ends the polling loop.
        dialog.setOnDismissListener(ignored -> refresh.removeCallbacksAndMessages(null));
        // The window is set to full width with wrapped height after show() and PageTheme.dialog.
        dialog.show(); PageTheme.dialog(dialog); if (window != null) window.setLayout(-1, -2);
        // Runs once right away, so unavailable tiles already show disabled at 30% alpha before the
        // first 250 ms delay.
        update.run();
        return dialog;
    }

    public static void open(MainActivity activity, String page, Bundle extra) {
        // The flag goes into a copy, so the caller's extra bundle is left without _system_native.
        // A null extra starts from an empty bundle.
        Bundle args = extra == null ? new Bundle() : new Bundle(extra);
        args.putBoolean("_system_native", true); activity.openDetail(page, args);
    }

    public static View person(MainActivity activity, Ui ui, String uid, java.util.function.BooleanSupplier active) {
        PublicAvatarView avatar = new PublicAvatarView(activity, ui, 24);
        // The avatar loads through the runtime's socket client and is given active so it can tell
        // whether the view is still wanted.
        avatar.loadPersonDefault(activity.runtime().api.socketClient(), uid, active);
        return avatar;
    }

    public static View contactAvatar(MainActivity activity, Ui ui, String uid,
            java.util.function.BooleanSupplier active) {
        PublicAvatarView avatar = new PublicAvatarView(activity, ui, 24);
        // Uid "2" shows the app icon instead of a loaded avatar.
        if ("2".equals(uid)) avatar.loadAppIcon();
        else avatar.post(() -> {
            if (active.getAsBoolean()) MessagingStyle.messageAvatar(activity, avatar, uid, active);
        });
        return avatar;
    }

    /** Uses one native toggle for accessibility and selection. */
    public static LinearLayout selectionRow(Activity activity, Ui ui, CheckBox toggle,
                                            String name, String uid,
                                            java.util.function.BooleanSupplier active) {
        LinearLayout row = ui.row();
        // The checkbox text and tint are cleared, and ChoiceIndicatorDrawable becomes the only
        // visible mark.
        toggle.setText(""); toggle.setButtonTintList(null);
        toggle.setButtonDrawable(new ChoiceIndicatorDrawable(ui.d(22)));
        toggle.setContentDescription("选择 " + name);
        row.addView(toggle, new LinearLayout.LayoutParams(ui.d(44), ui.d(60)));
        // Only a MainActivity can load a contact avatar; any other activity gets a plain person
        // glyph.
        row.addView(activity instanceof MainActivity ? contactAvatar((MainActivity) activity, ui, uid, active) :
                        ui.icon("person", 24, 0xff909090),
                new LinearLayout.LayoutParams(ui.d(44), ui.d(44)));
        TextView label = ui.text(name, 16, 0xffd6d6d6, false); label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams text = new LinearLayout.LayoutParams(0, ui.d(68), 1);
        text.leftMargin = ui.d(12); label.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(label, text);
        // Locale.ROOT keeps the lowercasing independent of the device language. The name "Ana"
        // with uid "17" gives the tag "select:ana:17".
        row.setTag("select:" + name.toLowerCase(Locale.ROOT) + ":" + uid);
        // Tapping anywhere on the row flips the checkbox, but only while active returns true.
        row.setOnClickListener(v -> { if (active.getAsBoolean()) toggle.setChecked(!toggle.isChecked()); });
        return row;
    }

    public static LinearLayout avatarRow(MainActivity activity, Ui ui, String title, String detail,
                                         String avatarUid, String group, java.util.function.BooleanSupplier active, Runnable action) {
        LinearLayout row = ui.row(); row.setPadding(0, ui.d(10), 0, ui.d(10));
        // A non-null group picks the group avatar and ignores avatarUid.
        View avatar = group != null ? new GroupAvatarView(activity, ui) : person(activity, ui, avatarUid, active);
        if (group != null) ((GroupAvatarView) avatar).load(group, active);
        row.addView(avatar, new LinearLayout.LayoutParams(ui.d(48), ui.d(48)));
        LinearLayout text = ui.col(); TextView name = ui.text(title, 16, 0xffd6d6d6, true);
        name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END); ui.add(text, name, 25);
        // A null or empty detail leaves the title as the only line.
        if (detail != null && !detail.isEmpty()) {
            TextView snippet = ui.text(detail, 13, 0xff909090, false);
            snippet.setMaxLines(2); snippet.setEllipsize(TextUtils.TruncateAt.END); ui.add(text, snippet, -2);
        }
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1);
        textParams.leftMargin = ui.d(12); row.addView(text, textParams);
        row.addView(ui.icon("right", 17, 0xff909090), new LinearLayout.LayoutParams(ui.d(24), ui.d(44)));
        interactive(ui, row, 0xff181818, 10, title);
        // The action runs only while active returns true.
        row.setOnClickListener(v -> { if (active.getAsBoolean()) action.run(); });
        row.setMinimumHeight(ui.d(72)); return row;
    }

    /** Displays a native bottom action sheet and dispatches the selected index. */
    public static Dialog sheet(MainActivity a, Ui ui, String[] labels, String[] icons,
            java.util.function.IntConsumer action) {
        Dialog dialog = new Dialog(a); LinearLayout panel = ui.col();
        panel.setPadding(ui.d(12), ui.d(8), ui.d(12), ui.d(16));
        panel.setBackgroundColor(PAPER); LinearLayout box = group(ui);
        for (int index = 0; index < labels.length; index++) {
            // entry adds each row to box itself. current is a final copy of the loop index for the
            // lambda.
            final int current = index; LinearLayout row = entry(ui, box, labels[index], icons[index], () -> {
                dialog.dismiss(); action.accept(current);
            }); row.removeViewAt(row.getChildCount() - 1);
            // Dividers go only between rows. The 38-unit indent equals the 28-unit icon plus the
            // 10-unit label margin, so each line starts under the text.
            if (index < labels.length - 1) rule(ui, box, 38);
        }
        ui.add(panel, box, -2); ui.gap(panel, 8);
        TextView cancel = ui.text("取消", 17, 0xffd6d6d6, false); cancel.setGravity(Gravity.CENTER);
        // Cancel only dismisses the sheet; action is never called.
        cancel.setBackground(ui.bg(0xff181818, 14, false)); cancel.setOnClickListener(v -> dialog.dismiss());
        ui.add(panel, cancel, 52);
        ScrollView scroll = new ScrollView(a) {
            @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int maxHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.78f);
                super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST));
            }
        };
        scroll.setFillViewport(false); scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(panel);
        dialog.setContentView(scroll); dialog.setCanceledOnTouchOutside(true);
        android.view.Window window = dialog.getWindow();
        if (window != null) { window.setBackgroundDrawableResource(android.R.color.transparent);
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            android.view.WindowManager.LayoutParams params = window.getAttributes();
            // The sheet is full width (-1) and wraps its height (-2), bottom-anchored through the
            // window attributes.
            params.width = -1; params.height = -2;
            params.gravity = Gravity.BOTTOM;
            params.dimAmount = .55f; window.setAttributes(params); }
        // The window layout is applied again after show() and PageTheme.dialog so it still fills
        // the width.
        dialog.show(); PageTheme.dialog(dialog); if (window != null) window.setLayout(-1, -2); return dialog;
    }
}
