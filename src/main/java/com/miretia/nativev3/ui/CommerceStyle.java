/*
 * Supplies the colour palette and the factory methods that build the commerce pages' views. Sizing
 * and layout are mostly delegated to a Ui helper, and text, accessibility and click setup are
 * added on top. Sizes are given in dp and converted with d(). The add, gap and line helpers append
 * to a LinearLayout in call order, so callers build a page from top to bottom. Artwork bitmaps are
 * decoded from assets and kept in a static cache shared by every instance. header and
 * centeredHeader produce rows with a fixed child order that callers index into.
 */
package com.miretia.nativev3.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Shared palette and view factory for the commerce pages. */
final class CommerceStyle {
    static final int CANVAS = 0xFF111111;
    static final int ORANGE = 0xFFFF6A00;
    static final int INK = 0xFFD6D6D6;
    static final int MUTED = 0xFF909090;
    static final int LINE = 0xFF222222;
    static final int SOFT = 0xFF242424;
    /**
     * Process-wide, thread-safe cache keyed by resource name. Entries are only added, never
     * removed, so decoded artwork stays in memory.
     */
    private static final Map<String, Bitmap> ART = new ConcurrentHashMap<>();

    final MainActivity h;
    final Ui u;

    CommerceStyle(MainActivity h) {
        this.h = h;
        u = new Ui(h);
    }

    int d(float value) { return u.d(value); }
    LinearLayout col() { return u.col(); }
    LinearLayout row() { return u.row(); }

    /**
     * Adds 2dp of extra line spacing to the Ui text view and, for bold text, switches to the bold
     * sans-serif typeface.
     */
    TextView text(String value, int sp, int color, boolean bold) {
        TextView view = u.text(value, sp, color, bold);
        view.setLineSpacing(d(2), 1f);
        if (bold) view.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        return view;
    }

    /**
     * Single-line variant that ends in an ellipsis when too long and is centered vertically.
     */
    TextView single(String value, int sp, int color, boolean bold) {
        TextView view = text(value, sp, color, bold);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    void add(LinearLayout parent, View child, int height) { u.add(parent, child, height); }
    void gap(LinearLayout parent, int dp) { u.gap(parent, dp); }
    void line(LinearLayout parent) { u.line(parent); }

    void inset(LinearLayout root) {
        root.setPadding(d(18), d(12), d(18), d(16));
        root.setBackgroundColor(CANVAS);
    }

    /** Layout params in dp; negative values are passed through as MATCH_PARENT/WRAP_CONTENT. */
    LinearLayout.LayoutParams lp(int width, int height) {
        // For example, lp(72, 48) gives 72dp by 48dp converted to pixels, while lp(-2, 44) keeps
        // the width as WRAP_CONTENT.
        return new LinearLayout.LayoutParams(width >= 0 ? d(width) : width,
                height >= 0 ? d(height) : height);
    }

    void weight(LinearLayout parent, View child) {
        parent.addView(child, new LinearLayout.LayoutParams(0, -2, 1));
    }

    View icon(String name, int dp, int color) {
        ImageView image = HomeVectorIcons.icon(h, name);
        image.setColorFilter(color);
        image.setPadding(d(5), d(5), d(5), d(5));
        return image;
    }

    TextView glyph(String name, int dp, int color) { return u.icon(name, dp, color); }

    /**
     * Builds a bold, centered 14sp button at least 44dp tall. Its final text colour comes from
     * AppTheme and its background from Ui for the primary or secondary variant. The label doubles
     * as the content description.
     */
    TextView action(String label, boolean primary, Runnable click) {
        TextView view = single(label, 14, primary ? 0xFFFFFFFF : INK, true);
        view.setGravity(Gravity.CENTER);
        view.setPadding(d(14), 0, d(14), 0);
        view.setTextColor(AppTheme.actionText(primary));
        view.setBackground(u.actionBackground(primary, 12));
        view.setMinHeight(d(44));
        view.setContentDescription(label);
        view.setOnClickListener(current -> click.run());
        view.setFocusable(true);
        return view;
    }

    /**
     * Row with children in fixed order: the back glyph at index 0, which pops the fragment back
     * stack, and the weighted title at index 1.
     */
    LinearLayout header(String title) {
        LinearLayout row = row();
        TextView back = glyph("left", 23, INK);
        back.setContentDescription("返回");
        back.setOnClickListener(view -> h.getFragmentManager().popBackStack());
        row.addView(back, lp(44, 48));
        back.setFocusable(true);
        back.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        TextView label = single(title, 18, INK, true);
        weight(row, label);
        // Runs after weight() so it edits the params installed by addView, keeping the zero width
        // and weight while setting the height to 48dp.
        addHeight(label, 48);
        return row;
    }

    /**
     * Adds a 44dp spacer at index 2 that matches the back button's width, so the centered title
     * sits in the middle of the row. Callers may swap that spacer for their own view.
     */
    LinearLayout centeredHeader(String title) {
        LinearLayout row = header(title);
        ((TextView) row.getChildAt(1)).setGravity(Gravity.CENTER);
        View spacer = new View(h);
        row.addView(spacer, lp(44, 48));
        return row;
    }

    private void addHeight(View view, int dp) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = d(dp);
        view.setLayoutParams(params);
    }

    /**
     * Builds a 44dp title row. When action text is given, a right-aligned tappable label is added,
     * and a null click leaves that label inert.
     */
    LinearLayout section(LinearLayout parent, String title, String action, Runnable click) {
        LinearLayout row = row();
        TextView label = single(title, 18, INK, true);
        weight(row, label);
        if (action != null) {
            TextView more = single(action, 12, MUTED, false);
            more.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
            more.setMinHeight(d(44));
            more.setFocusable(true);
            more.setOnClickListener(view -> { if (click != null) click.run(); });
            more.setContentDescription(title + "，" + action);
            row.addView(more, lp(-2, 44));
        }
        add(parent, row, 44);
        return row;
    }

    /**
     * Center-cropped image on a rounded SOFT background clipped to its outline. If the artwork
     * cannot be loaded, the exception is swallowed and only the background shows.
     */
    ImageView image(String resource, int radius) {
        ImageView output = new ImageView(h);
        output.setScaleType(ImageView.ScaleType.CENTER_CROP);
        output.setBackground(u.bg(SOFT, radius, false));
        output.setClipToOutline(true);
        try {
            output.setImageBitmap(bitmaps(h, resource));
        } catch (Exception ignored) { }
        return output;
    }

    /**
     * Returns the cached bitmap or decodes commerce/<resource>.webp from assets, closing the
     * stream in either case. A failed decode throws and is not cached, so the next call tries
     * again.
     */
    static Bitmap bitmaps(MainActivity activity, String resource) throws Exception {
        Bitmap cached = ART.get(resource);
        if (cached != null) return cached;
        try (InputStream input = activity.getAssets().open("commerce/" + resource + ".webp")) {
            Bitmap decoded = BitmapFactory.decodeStream(input);
            if (decoded == null) throw new IOException("Missing artwork");
            ART.put(resource, decoded);
            return decoded;
        }
    }

    /**
     * Image filling the frame, with an optional 40dp white, shadowed caption along the bottom. The
     * content description falls back to a generic product-image text when there is no caption.
     */
    FrameLayout cover(String resource, String caption, int height, Runnable click) {
        FrameLayout output = new FrameLayout(h);
        output.setBackground(u.bg(SOFT, 10, false));
        output.setClipToOutline(true);
        output.addView(image(resource, 10), new FrameLayout.LayoutParams(
                -1, -1));
        if (caption != null) {
            TextView title = single(caption, 15, 0xFFFFFFFF, true);
            title.setShadowLayer(d(4), 0, d(1), 0x99000000);
            title.setPadding(d(12), 0, d(8), d(10));
            output.addView(title, new FrameLayout.LayoutParams(
                    -1, d(40), Gravity.BOTTOM));
        }
        output.setContentDescription(caption == null ? "商品图片" : caption);
        output.setOnClickListener(view -> click.run());
        output.setFocusable(true);
        output.setMinimumHeight(d(height));
        return output;
    }

    TextView pill(String value) {
        TextView pill = single(value, 11, ORANGE, false);
        pill.setPadding(d(9), d(3), d(9), d(3));
        pill.setGravity(Gravity.CENTER);
        pill.setBackground(u.bg(0xFFFFF0E6, 12, false));
        return pill;
    }

    /**
     * A 44dp minimum touch target wrapping a 32dp orange circular play icon. The inner image is
     * hidden from accessibility so only the frame is announced.
     */
    View play(Runnable click) {
        FrameLayout output = new FrameLayout(h);
        output.setMinimumWidth(d(44));
        output.setMinimumHeight(d(44));
        ImageView play = new ImageView(h);
        play.setImageResource(android.R.drawable.ic_media_play);
        play.setColorFilter(0xFFFFFFFF);
        play.setScaleType(ImageView.ScaleType.FIT_CENTER);
        play.setPadding(d(9), d(9), d(9), d(9));
        play.setBackground(u.bg(ORANGE, 24, false));
        play.setContentDescription("进入直播");
        output.addView(play, new FrameLayout.LayoutParams(d(32), d(32), Gravity.CENTER));
        output.setContentDescription("进入直播");
        output.setOnClickListener(view -> click.run());
        output.setFocusable(true);
        play.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return output;
    }

    /**
     * Row made of a tinted 34dp icon mark, a weighted column with the title and optional detail,
     * and a right-aligned date. A title-only row uses a smaller title and a 42dp minimum height; a
     * row with detail uses 54dp.
     */
    LinearLayout event(String title, String detail, String date, String iconName,
            Runnable click) {
        LinearLayout row = row();
        row.setPadding(0, d(6), 0, d(6));
        FrameLayout mark = new FrameLayout(h);
        mark.setBackground(u.bg(0xFFFFF2E8, 24, false));
        mark.addView(icon(iconName, 24, ORANGE), new FrameLayout.LayoutParams(
                d(30), d(30), Gravity.CENTER));
        row.addView(mark, lp(34, 34));
        LinearLayout body = col();
        if (detail == null) add(body, single(title, 14, INK, true), 23);
        else {
            add(body, single(title, 15, INK, true), 23);
            add(body, single(detail, 13, MUTED, false), 22);
        }
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(0, -2, 1);
        parameters.leftMargin = d(10);
        row.addView(body, parameters);
        TextView time = single(date, 11, MUTED, false);
        time.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        row.addView(time, lp(-2, 28));
        row.setOnClickListener(view -> click.run());
        row.setContentDescription(title + (detail == null ? "" : "，" + detail));
        row.setMinimumHeight(d(detail == null ? 42 : 54));
        row.setFocusable(true);
        return row;
    }

    void share(String title, String body) { NativeShare.text(h, title, body); }
}
