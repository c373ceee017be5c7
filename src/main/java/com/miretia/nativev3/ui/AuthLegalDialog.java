/*
 * Shows a full-screen dialog with one of three legal pages chosen by `kind`: the privacy policy, a
 * device-permissions summary, or, for any other value, the user agreement. `render` rebuilds the
 * whole view tree from `kind`. The privacy page links to the permissions page, and the permissions
 * page returns to privacy by changing `kind` and calling `render` again; the agreement and privacy
 * pages close the dialog instead. Page text is read from assets. Paragraphs that look like
 * numbered headings are collected into `chapters`, which feed the chapter list.
 */
package com.miretia.nativev3.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class AuthLegalDialog extends Dialog {
    private static final int DARK_MUTED = 0xffa8abb2;
    private final Activity owner;
    private final Ui ui;
    private final ArrayList<TextView> chapters = new ArrayList<>();
    private String kind;
    private android.widget.LinearLayout root, body;

    private ScrollView scroll;
    private AlertDialog chapterDialog;
    AuthLegalDialog(Activity owner, String kind) {
        super(owner, PageTheme.light() ? android.R.style.Theme_Material_Light_NoActionBar : android.R.style.Theme_Material_NoActionBar);
        this.owner = owner; this.kind = kind; this.ui = new Ui(owner);
        // The title feature must be requested before any content is set, so this runs in the
        // constructor, ahead of `setContentView` in `onCreate`.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state); root = ui.col(); root.setBackgroundColor(0xff111111); setContentView(root); render();
    }

    @Override public void show() {
        // The window exists only once the dialog is shown, so the layout setup runs after
        // `super.show()`.
        super.show(); Window window = getWindow(); if (window == null) return;
        if (Build.VERSION.SDK_INT >= 30) window.setDecorFitsSystemWindows(false);
        window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(PageTheme.surface(0xff111111)));
        // -1 is MATCH_PARENT for both width and height, so the dialog fills the screen.
        window.setLayout(-1, -1); window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        AppTheme.systemBars(window);
        // The window draws behind the system bars, so `root` is padded by the bar insets (and
        // cutout insets on API 30+) to keep the header and buttons reachable.
        window.getDecorView().setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) { android.graphics.Insets safe = insets.getInsets(android.view.WindowInsets.Type.systemBars() | android.view.WindowInsets.Type.displayCutout()); root.setPadding(safe.left, safe.top, safe.right, safe.bottom); }
            else root.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        // Forces an inset pass so the padding is applied immediately, not on the next layout
        // change.
        window.getDecorView().requestApplyInsets(); PageTheme.dialog(this);
    }

    private void render() {
        // `render` runs again on every page switch, so old views and headings are dropped first;
        // otherwise the chapter list would mix pages.
        root.removeAllViews(); chapters.clear();
        boolean isPrivacy = "privacy".equals(kind), isPermissions = "permissions".equals(kind);
        String titleText = isPermissions ? "隐私与设备权限" : isPrivacy ? "隐私政策" : "用户协议";
        android.widget.LinearLayout header = ui.row();
        // On the permissions page, back returns to privacy instead of closing the dialog.
        header.addView(action("left", "返回", () -> { if (isPermissions) { kind = "privacy"; render(); } else dismiss(); }), new android.widget.LinearLayout.LayoutParams(ui.d(48), ui.d(48)));
                TextView title = ui.text(titleText, 17, 0xffd6d6d6, true); title.setGravity(android.view.Gravity.CENTER);
        header.addView(title, new android.widget.LinearLayout.LayoutParams(0, -1, 1));
        TextView catalogButton = action("list", "章节目录", this::catalog);
        // INVISIBLE rather than GONE keeps the 48dp slot, so the title stays centred between the
        // two icons.
        catalogButton.setVisibility(isPermissions ? View.INVISIBLE : View.VISIBLE);
        header.addView(catalogButton, new android.widget.LinearLayout.LayoutParams(ui.d(48), ui.d(48)));
        ui.add(root, header, 48);

        body = ui.col(); body.setPadding(ui.d(24), ui.d(16), ui.d(24), ui.d(24));
        // Height 0 with weight 1 makes the scroll area fill the space between the header and the
        // bottom bar.
        scroll = ui.scroll(body); scroll.setBackgroundColor(0xff111111); body.setBackgroundColor(0xff111111); root.addView(scroll, new android.widget.LinearLayout.LayoutParams(-1, 0, 1));

        if (isPermissions) {
            TextView hero = ui.text("由你决定何时授权", 24, 0xffd6d6d6, true);
            if (Build.VERSION.SDK_INT >= 28) hero.setAccessibilityHeading(true);
            ui.add(body, hero, -2); ui.gap(body, 12);
            permission("相机", "视频通话、拍摄时按需申请", "camera");
            permission("麦克风", "语音、视频及开播时按需申请", "mic");
            permission("照片与文件", "仅访问你通过系统选择的内容", "image");
            ui.gap(body, 16); ui.add(body, ui.text("观看直播无需开启相机和麦克风。", 13, 0xff909090, false), -2);
        } else {
            // Any failure while reading or parsing either asset appends the error line after
            // whatever was already added. For example, a missing `kind` key makes `getJSONArray`
            // throw.
            try (InputStream input = owner.getAssets().open("legal.json")) {
                if (isPrivacy) {
                    LinearLayout shortcut = ui.item("隐私与设备权限", "", null, () -> { kind = "permissions"; render(); });
                    ui.touch(shortcut, 0xff181818, 12); shortcut.setPadding(ui.d(12), ui.d(8), ui.d(8), ui.d(8));
                    ui.add(body, shortcut, -2); ui.gap(body, 20);
                }
                String json = new String(Ui.read(input), StandardCharsets.UTF_8);
                JSONArray paragraphs = new JSONObject(json).getJSONArray(kind); for (int i = 0; i < paragraphs.length(); i++) paragraph(paragraphs.getString(i));
                // The privacy text continues with blank-line separated paragraphs from a plain text asset.
                if (isPrivacy) try (InputStream map = owner.getAssets().open("native-privacy-v31.txt")) {
                    // Splits on blank lines, including lines that hold only whitespace, so "A\n
                    // \nB" gives "A" and "B".
                    for (String piece : new String(Ui.read(map), StandardCharsets.UTF_8).split("\\n\\s*\\n")) paragraph(piece);
                }
            } catch (Exception exception) { ui.add(body, ui.text("协议原文暂不能读取，请稍后重试。", 15, 0xffff8f8f, false), -2); }
        }
        View divider = new View(owner); divider.setBackgroundColor(0xff222222); ui.add(root, divider, 1);
        android.widget.LinearLayout bottom = ui.col(); bottom.setPadding(ui.d(24), ui.d(10), ui.d(24), ui.d(14));
        // Mirrors the header back button, so both exits from the permissions page lead to privacy.
        Button close = ui.button(isPermissions ? "返回隐私政策" : "已阅读，返回", false, () -> { if (isPermissions) { kind = "privacy"; render(); } else dismiss(); });
        close.setBackground(ui.actionBackground(false, 12)); ui.add(bottom, close, 48); ui.add(root, bottom, -2);
    }

    @Override public void dismiss() {
        // Closes the chapter list too, so it never outlives this dialog.
        if (chapterDialog != null) { chapterDialog.dismiss(); chapterDialog = null; }
        super.dismiss();
    }

    private TextView action(String value, String description, Runnable click) {
        TextView button = ui.icon(value, 21, 0xffd6d6d6); button.setContentDescription(description);
        button.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        button.setOnClickListener(ignored -> click.run()); button.setFocusable(true); return button;
    }

    private void paragraph(String paragraph) {
        // Skips empty pieces, such as those left by repeated blank lines.
        if (paragraph.trim().isEmpty()) return;
        // A heading is trimmed text that starts with Chinese numerals, then 、, . or ．, then at
        // most 45 characters with no line break. "三、信息共享" qualifies; a longer or multi-line
        // paragraph does not.
        boolean heading = paragraph.trim().matches("^[一二三四五六七八九十]+[、.．].{0,45}$");
        TextView view = ui.text(paragraph, heading ? 17 : 15, heading ? 0xffd6d6d6 : DARK_MUTED, heading);
        // Headings are stored in page order, so a chapter-list index maps straight to its view.
        view.setTextIsSelectable(true); view.setLineSpacing(ui.d(7), 1); if (heading) chapters.add(view); ui.add(body, view, -2); ui.gap(body, heading ? 12 : 18);
    }

    private void catalog() {
        // With no headings there is nothing to list, so the button just scrolls to the top.
        if (chapters.isEmpty()) { scroll.smoothScrollTo(0, 0); return; }
        String[] titles = new String[chapters.size()];
        for (int i = 0; i < titles.length; i++) titles[i] = chapters.get(i).getText().toString();
        // Scrolls to the chosen heading's top offset within `body`, less 12dp, so the heading is
        // not flush with the edge.
        chapterDialog = new AlertDialog.Builder(owner).setTitle("章节目录").setItems(titles, (dialog, which) -> scroll.smoothScrollTo(0, chapters.get(which).getTop() - ui.d(12))).setNegativeButton("取消", null).show();
    }

    /**
     * Adds one permission row to `body`: an icon, then the title stacked over its description,
     * then a separator line.
     */
    private void permission(String title, String description, String icon) {
        android.widget.LinearLayout row = ui.row(); row.setPadding(0, ui.d(20), 0, ui.d(20));
        row.addView(ui.icon(icon, 24, DARK_MUTED), new android.widget.LinearLayout.LayoutParams(ui.d(40), ui.d(48)));
        android.widget.LinearLayout content = ui.col(); ui.add(content, ui.text(title, 16, 0xffd6d6d6, true), -2); ui.gap(content, 6); ui.add(content, ui.text(description, 12, 0xff909090, false), -2);
        row.addView(content, new android.widget.LinearLayout.LayoutParams(0, -2, 1)); ui.add(body, row, -2); ui.line(body);
    }
}
