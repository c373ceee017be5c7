/*
 * Shows a bottom-anchored dialog with a fixed 4 by 6 grid of emoji and passes the tapped emoji
 * string to the consumer. Taps do not close the dialog, so several emoji can be picked before
 * pressing the done button. The created dialog is returned to the caller.
 */
package com.miretia.nativev3.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

/** 自定义表情面板。 */
public final class EmojiPanel {
    /**
     * VALUES and LABELS are read with the same index, so both must keep 24 entries in matching
     * order for the grid loops.
     */
    private static final String[] VALUES = {"😀","😊","😄","😁","😆","🙂","😉","😍","🥰","😘","😎","🤔","👍","👏","🙌","🙏","💪","✌️","❤️","⭐","🔥","🎉","🌹","☀️"};
    private static final String[] LABELS = {"开心","微笑","大笑","笑脸","欢笑","友善","眨眼","喜爱","喜欢","亲亲","酷","思考","赞","鼓掌","庆祝","感谢","加油","胜利","爱心","星星","热情","礼花","鲜花","阳光"};
    private EmojiPanel() {}

    public static AlertDialog show(Activity activity, Consumer<String> consumer) {
        Ui ui = new Ui(activity); LinearLayout root = ui.col();
        root.setPadding(ui.d(16), ui.d(12), ui.d(16), ui.d(16));
        TextView title = ui.text("表情", 16, 0xFFD6D6D6, true); title.setGravity(Gravity.CENTER); ui.add(root, title, 40);
        for (int row = 0; row < 4; row++) {
            LinearLayout line = ui.row();
            for (int col = 0; col < 6; col++) {
                // Example: row 2, column 3 gives index 15, which shows 🙏 with the description
                // 表情：感谢.
                int index = row * 6 + col; TextView item = ui.text(VALUES[index], 25, 0xFFD6D6D6, false);
                item.setGravity(Gravity.CENTER); item.setContentDescription("表情：" + LABELS[index]);
                item.setBackground(ui.bg(0xFF242424, 14, false)); item.setOnClickListener(v -> consumer.accept(VALUES[index]));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ui.d(48), 1f);
                lp.setMargins(ui.d(3), ui.d(5), ui.d(3), ui.d(5)); line.addView(item, lp);
            }
            ui.add(root, line, 58);
        }
        // The done button has no listener, so it only dismisses the dialog.
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(root).setPositiveButton("完成", null).create();
        dialog.show(); PageTheme.dialog(dialog); Window w = dialog.getWindow();
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, which stretch the dialog across the screen
        // width and pin it to the bottom.
        if (w != null) { w.setGravity(Gravity.BOTTOM); w.setLayout(-1, -2); w.setBackgroundDrawable(ui.bg(0xFF181818, 22, false)); }
        return dialog;
    }
}
