/*
 * Builds and shows a bottom dialog for editing BeautySettings. Every edit stores a new settings
 * value in selected and sends it through apply() to the preview consumer. commit receives the
 * value only when Done is pressed, and any other dismissal sends the baseline back to preview.
 * draw() rebuilds the controls for the current tab, and slider() wires each switch and seek bar to
 * update() by a kind number.
 */
package com.miretia.nativev3.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.miretia.nativev3.rtc.BeautySettings;

import java.util.function.Consumer;

/** Bottom-sheet beauty controls; changes are previewed live and only committed on Done. */
public final class NativeBeautyPanel {
    private NativeBeautyPanel() {}

    /**
     * Shows the dialog first, then applies the theme and makes the window transparent,
     * bottom-aligned and full width; the returned dialog is already visible.
     */
    public static Dialog show(Context context, BeautySettings initial,
                              Consumer<BeautySettings> preview,
                              Consumer<BeautySettings> commit) {
        Panel panel = new Panel(context, initial, preview, commit);
        panel.dialog.show();
        PageTheme.dialog(panel.dialog);
        Window window = panel.dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return panel.dialog;
    }

    private static final class Panel {
        final Ui ui;
        final Dialog dialog;
        final LinearLayout root;
        final LinearLayout controls;
        /**
         * The settings the panel opened with, sent back to preview when the dialog closes without
         * Done.
         */
        final BeautySettings baseline;
        final Consumer<BeautySettings> preview;
        final Consumer<BeautySettings> commit;
        BeautySettings selected;
        /**
         * Index of the visible tab; it starts at 0, so the sliders of the first tab are drawn
         * first.
         */
        int tab;
        /**
         * When true, preview receives selected with enabled turned off, while selected itself
         * keeps the user's values.
         */
        boolean compare;
        boolean saved;

        Panel(Context context, BeautySettings initial,
              Consumer<BeautySettings> preview,
              Consumer<BeautySettings> commit) {
            baseline = initial;
            selected = initial;
            this.preview = preview;
            this.commit = commit;
            ui = new Ui(context);
            dialog = new Dialog(context);
            root = ui.col();
            root.setPadding(ui.d(22), ui.d(18), ui.d(22), ui.d(24));
            root.setBackground(ui.bg(0xFF111111, 24, false));

            LinearLayout header = ui.row();
            header.addView(ui.text("本地美颜", 17, 0xFFD6D6D6, true),
                    new LinearLayout.LayoutParams(0, ui.d(48), 1));
            Switch enabled = new Switch(context);
            enabled.setText("开启");
            enabled.setTextColor(0xFFD6D6D6);
            // Set before the listener is attached, so the initial state triggers no preview.
            enabled.setChecked(selected.enabled);
            enabled.setContentDescription("开启本地美颜");
            header.addView(enabled, new LinearLayout.LayoutParams(-2, ui.d(48)));
            enabled.setOnCheckedChangeListener((button, checked) -> {
                selected = selected.enabled(checked);
                apply();
            });
            ui.add(root, header, 48);

            LinearLayout tabs = ui.row();
            String[] names = {"美颜", "美型", "滤镜"};
            for (int index = 0; index < 3; index++) {
                TextView tab = ui.text(names[index], 15, 0xFFD6D6D6, false);
                tab.setGravity(Gravity.CENTER);
                tabs.addView(tab, new LinearLayout.LayoutParams(0, ui.d(48), 1));
                // Copied into a final local so each click listener captures its own index.
                final int selectedTab = index;
                tab.setOnClickListener(view -> {
                    this.tab = selectedTab;
                    draw();
                });
            }
            ui.add(root, tabs, 48);

            controls = ui.col();
            ui.add(root, controls, -2);
            draw();

            ui.gap(root, 12);
            LinearLayout footer = ui.row();
            // setChecked(true) notifies the switch listener only if the switch was off, and that
            // listener then forces enabled on the defaults; draw() rebuilds the sliders from the
            // new values, and apply() previews them. The compare box keeps its state.
            footer.addView(ui.link("重置", () -> {
                selected = BeautySettings.defaults();
                enabled.setChecked(true);
                draw();
                apply();
            }), new LinearLayout.LayoutParams(0, ui.d(48), 1));
            CheckBox compareBox = new CheckBox(context);
            compareBox.setText("对比原图");
            compareBox.setTextSize(13);
            compareBox.setTextColor(0xFF909090);
            compareBox.setOnCheckedChangeListener((button, checked) -> {
                compare = checked;
                apply();
            });
            footer.addView(compareBox, new LinearLayout.LayoutParams(0,
                    ui.d(48), 1));
            ui.add(root, footer, 48);
            ui.gap(root, 12);
            // saved is set before dismiss(), so the dismiss listener does not revert the committed
            // settings.
            ui.add(root, ui.button("完成", true, () -> {
                saved = true;
                commit.accept(selected);
                dialog.dismiss();
            }), 48);
            ui.gap(root, 12);
            ui.add(root, ui.text("画面在本机处理，可随时关闭。", 12, 0xFF909090,
                    false), -2);
            dialog.setContentView(root);
            // On any dismissal without Done, preview is reset to the baseline and commit is never
            // called.
            dialog.setOnDismissListener(done -> {
                if (!saved) preview.accept(baseline);
            });
        }

        void apply() { preview.accept(compare ? selected.enabled(false) : selected); }

        /**
         * Clears and rebuilds the controls from selected, so it must run after any change the
         * controls should show. Tab 0 gets kinds 0 and 1, tab 1 gets kind 2 plus a note, and any
         * other index gets the three filter chips.
         */
        void draw() {
            controls.removeAllViews();
            if (tab == 0) {
                slider("磨皮", selected.smoothEnabled, selected.smooth, 0);
                slider("肤色", selected.toneEnabled, selected.tone, 1);
            } else if (tab == 1) {
                slider("瘦脸", selected.slimEnabled, selected.slim, 2);
                ui.add(controls, ui.text("根据当前人脸位置微调，未识别人脸时保留原画面。",
                        12, 0xFF909090, false), -2);
            } else {
                LinearLayout style = ui.row();
                String[] labels = {"自然", "暖调", "冷调"};
                String[] ids = {"natural", "warm", "cool"};
                for (int index = 0; index < 3; index++) {
                    String id = ids[index];
                    // The chip matching selected.filter is coloured orange and passes true as the
                    // last argument; an unknown filter id highlights no chip.
                    TextView chip = ui.text(labels[index], 15, id.equals(selected.filter)
                            ? 0xFFFF6A00 : 0xFFD6D6D6, id.equals(selected.filter));
                    chip.setGravity(Gravity.CENTER);
                    style.addView(chip, new LinearLayout.LayoutParams(0, ui.d(64), 1));
                    chip.setOnClickListener(view -> {
                        // Copies every field except the filter, then redraws so the highlight
                        // moves to the clicked chip.
                        selected = new BeautySettings(selected.enabled,
                                selected.smoothEnabled, selected.smooth,
                                selected.slimEnabled, selected.slim,
                                selected.toneEnabled, selected.tone, id);
                        draw();
                        apply();
                    });
                }
                ui.add(controls, style, 64);
            }
        }

        /**
         * kind 0 replaces the smooth pair, 1 the tone pair and 2 the slim pair; for example,
         * update(1, true, 40) sets toneEnabled to true and tone to 40 and keeps every other field.
         */
        void update(int kind, boolean on, int progress) {
            selected = new BeautySettings(selected.enabled,
                    kind == 0 ? on : selected.smoothEnabled,
                    kind == 0 ? progress : selected.smooth,
                    kind == 2 ? on : selected.slimEnabled,
                    kind == 2 ? progress : selected.slim,
                    kind == 1 ? on : selected.toneEnabled,
                    kind == 1 ? progress : selected.tone,
                    selected.filter);
            apply();
        }

        void slider(String label, boolean initiallyOn, int initialValue, int kind) {
            LinearLayout row = ui.row();
            Switch toggle = new Switch(root.getContext());
            toggle.setText(label);
            toggle.setTextColor(0xFFD6D6D6);
            toggle.setTextSize(14);
            // The initial switch and bar states are set before any listener is attached, so
            // building a slider previews nothing.
            toggle.setChecked(initiallyOn);
            toggle.setContentDescription(label + "开关");
            TextView value = ui.text(Integer.toString(initialValue), 14, 0xFFD6D6D6,
                    false);
            value.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
            row.addView(toggle, new LinearLayout.LayoutParams(0, ui.d(48), 1));
            row.addView(value, new LinearLayout.LayoutParams(ui.d(54), ui.d(48)));
            ui.add(controls, row, 48);

            SeekBar bar = new SeekBar(root.getContext());
            bar.setMax(100);
            bar.setProgress(initialValue);
            bar.setContentDescription(label + "强度");
            bar.setProgressTintList(ColorStateList.valueOf(0xFFFF6A00));
            bar.setThumbTintList(ColorStateList.valueOf(0xFFFF6A00));
            ui.add(controls, bar, 40);

            // Toggling reads the bar's current progress, so the chosen strength is kept when a
            // feature is switched off and on.
            toggle.setOnCheckedChangeListener((button, checked) ->
                    update(kind, checked, bar.getProgress()));
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar control, int progress,
                                                        boolean user) {
                    value.setText(Integer.toString(progress));
                    // The number label follows every change, but only changes made by the user
                    // reach update().
                    if (user) update(kind, toggle.isChecked(), progress);
                }
                @Override public void onStartTrackingTouch(SeekBar control) {}
                @Override public void onStopTrackingTouch(SeekBar control) {}
            });
            ui.gap(controls, 10);
        }
    }
}
