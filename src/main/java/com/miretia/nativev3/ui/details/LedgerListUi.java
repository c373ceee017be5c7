/*
 * Builds one account-ledger row from a sign column, an amount, a type label, a short time and an
 * optional chevron, shrinking or hiding parts as the amount grows. It also recognizes paging
 * buttons by their label text.
 */
package com.miretia.nativev3.ui.details;

import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.R;
import com.miretia.nativev3.domain.DisplayNumbers;
import com.miretia.nativev3.ui.Ui;

final class LedgerListUi {
    private LedgerListUi() {}

    /** 账户记录行：符号、金额、类型与时间；金额文本过长时隐藏类型和时间。 */
    static View row(Ui ui, String amount, String label, String time, String summary, Runnable open) {
        LinearLayout r = ui.row();
        r.setPadding(ui.d(4.0F), 0, 0, 0);
        // A null amount becomes empty and then counts as neither income nor expense, so the sign
        // column stays blank.
        String value = amount == null ? "" : DisplayNumbers.text(amount.trim());
        boolean income = value.startsWith("+");
        // Both an ASCII hyphen and U+2212 count as an expense, and the sign column always shows
        // U+2212.
        boolean expense = value.startsWith("-") || value.startsWith("\u2212");
        TextView sign = ui.text(income ? "+" : expense ? "\u2212" : "", 17, income ? Ui.ACCENT : -1, true);
        sign.setGravity(Gravity.CENTER);
        r.addView(sign, new LinearLayout.LayoutParams(ui.d(17.0F), -1));

        // The sign is stripped because it has its own column. For example, "-12.5 USDT" leaves
        // "12.5 USDT".
        String number = income || expense ? value.substring(1).trim() : value;
        String type = label == null ? "" : DisplayNumbers.text(label);
        if (type.isEmpty() && summary != null) type = summary;
        // A long amount moves its last word into the type column. For example,
        // "123456789012345678.99 USDT" (26 chars) becomes number "123456789012345678.99" and type
        // "USDT · " followed by the label.
        if (number.length() > 20 && number.contains(" ")) {
            int i = number.lastIndexOf(' ');
            type = number.substring(i + 1) + " \u00b7 " + type;
            number = number.substring(0, i);
        }
        TextView amountView = ui.text(number, 13, income ? Ui.ACCENT : -1, true);
        amountView.setSingleLine(true);
        // On API 26 and above, the amount shrinks uniformly from 13sp down to 9sp in 1sp steps
        // instead of being cut off.
        if (Build.VERSION.SDK_INT >= 26) amountView.setAutoSizeTextTypeUniformWithConfiguration(9, 13, 1, 2);
        r.addView(amountView, new LinearLayout.LayoutParams(0, -1, 1.35F));
        amountView.setGravity(Gravity.CENTER_VERTICAL);

        TextView middle = ui.text(type, 11, Ui.MUTED, false);
        middle.setSingleLine(true);
        middle.setEllipsize(TextUtils.TruncateAt.END);
        middle.setGravity(Gravity.CENTER_VERTICAL);
        middle.setPadding(ui.d(8.0F), 0, ui.d(4.0F), 0);
        r.addView(middle, new LinearLayout.LayoutParams(0, -1, 1.0F));

        // The 24- and 36-char thresholds apply to the number after the unit was moved out.
        if (number.length() > 24) middle.setVisibility(View.GONE);
        String stamp = time == null ? "" : time.replace('T', ' ');
        // For an ISO-like stamp, only characters 5 to 15 are kept, giving month-day and
        // hour:minute. Other formats are shown as they are.
        if (stamp.matches("\\d{4}-\\d{2}-\\d{2}.*") && stamp.length() >= 16) stamp = stamp.substring(5, 16);
        TextView timeView = ui.text(stamp, 10, Ui.MUTED, false);
        timeView.setSingleLine(true);
        timeView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        r.addView(timeView, new LinearLayout.LayoutParams(ui.d(65.0F), -1));
        if (number.length() > 36) timeView.setVisibility(View.GONE);
        if (open != null) {
            r.addView(ui.icon("right", 11, Ui.MUTED), new LinearLayout.LayoutParams(ui.d(15.0F), -1));
            ui.touch(r, 0xFF111111, 0);
            r.setOnClickListener(v -> open.run());
        }
        // The accessibility text uses the signed value and the raw time, not the trimmed display
        // forms.
        r.setContentDescription(value + "\uff0c" + type + "\uff0c" + (time == null ? "" : time) + (summary == null ? "" : "\uff0c" + summary));
        r.setTag(R.id.ledger_record_row, Boolean.TRUE);
        return r;
    }

    /**
     * Matches exact labels or known prefixes, so renaming a button label changes whether it counts
     * as paging.
     */
    static boolean pagingButton(Button button) {
        String label = button.getText().toString();
        return label.equals("加载更多") || label.equals("读取更多")
                || label.startsWith("读取更多原") || label.startsWith("读取更早")
                || label.startsWith("继续读取") || label.startsWith("加载更早");
    }
}
