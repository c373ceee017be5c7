/*
 * Builds a dark, scrollable detail page for rights and ledger records, under a header whose back
 * action pops the fragment back stack. onCreateView lays out a status line and a content column,
 * then loads data only when a session capture exists, or else shows a login prompt. Subclasses
 * fill the content through the card, fact, nav, record, ledgerRow and archiveCard builders, and
 * each hint text is collected into one "rules" dialog. The scroll offset is saved with instance
 * state or on view teardown, and is restored once after the first completed read. Ledger paging
 * runs only while the captured session is current, no request is in flight and the status text is
 * empty.
 */
package com.miretia.nativev3.ui.details;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.miretia.nativev3.domain.DisplayNumbers;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.AppTheme;
import com.miretia.nativev3.ui.PageTheme;
import com.miretia.nativev3.ui.Ui;

import java.util.LinkedHashSet;
import java.util.Map;

public abstract class RightsScreen extends DetailScreen {
    /**
     * An insertion-ordered set, so a hint text repeated across renders shows once in the rules
     * dialog, in the order it first arrived.
     */
    private final LinkedHashSet<String> notes = new LinkedHashSet<>();
    private ScrollView scroller;
    private LinearLayout inner;
    private LedgerPaging ledgerPaging;
    /**
     * Set by the first ledgerRow call and never cleared in this class, so it persists for the
     * fragment instance even if its view is rebuilt.
     */
    private boolean compactLedger;
    private TextView notesLink;
    private AlertDialog notesDialog;
    /**
     * One-shot flag: true only when a positive saved offset is waiting to be applied after data
     * arrives.
     */
    private boolean restorePending;
    private int savedY;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ui = new Ui(getActivity());
        body = ui.col();
        body.setBackgroundColor(0xFF111111);
        LinearLayout header = ui.pageHeader(displayTitle(title()), () -> getFragmentManager().popBackStack());
        header.setPadding(ui.d(4.0F), 0, ui.d(4.0F), 0);
        ui.add(body, header, 52);
        inner = ui.col();
        inner.setPadding(ui.d(16.0F), ui.d(12.0F), ui.d(16.0F), ui.d(28.0F));
        bindReadContainer(inner);
        state = ui.status(inner, "");
        content = ui.col();
        ui.add(inner, content, -2);
        // Until a ledger row exists, compactLedger is false and the loading message stays visible;
        // after that, every new loading message is hidden as soon as it is set.
        state.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                // Compact ledger pages hide the loading message
                if (compactLedger && value.toString().startsWith("正在读取")) state.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable value) {
            }
        });
        scroller = LedgerPaging.scroll(ui, inner);
        // Height 0 with weight 1 makes the scroller fill whatever space the 52-unit header leaves.
        body.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1.0F));
        // Without a bundle, savedY keeps the value stored by onDestroyView, so a view rebuilt from
        // the back stack also returns to its old offset.
        if (savedInstanceState != null) savedY = savedInstanceState.getInt("rights_scroll", 0);
        restorePending = savedY > 0;
        RightsPalette.install(body, () -> isAdded() && content != null);
        // The capture is taken once here, so paging stops if the session changes afterwards.
        SessionManager.Capture capture = host().runtime().sessions.capture();
        // Paging stays blocked while a status message is showing, because any non-empty state
        // text, such as loading or error, fails the length check.
        ledgerPaging = new LedgerPaging(scroller, content, () -> isAdded() && content != null
                && host().runtime().sessions.current(capture)
                && !requesting && state.getText().length() == 0);
        if (host().runtime().sessions.capture() == null) state.setText("请登录后查看");
        else load();
        return body;
    }

    @Override
    protected void read(String source, String path, Map<String, String> parameters, DataHandler handler) {
        // Wraps the caller's handler so the scroll restore runs only after the subclass has
        // rendered the data.
        super.read(source, path, parameters, data -> {
            handler.accept(data);
            restorePosition();
        });
    }

    private void restorePosition() {
        if (!restorePending || scroller == null) return;
        restorePending = false;
        ScrollView active = scroller;
        // Posting defers the scroll until after layout, and the identity check skips it if the
        // view was torn down or rebuilt in the meantime.
        active.post(() -> {
            if (isAdded() && scroller == active) active.scrollTo(0, savedY);
        });
    }

    @Override
    protected void clear() {
        super.clear();
        // Resetting notesLink lets the next hint add a fresh link to the newly cleared content.
        notes.clear();
        notesLink = null;
    }

    @Override
    protected LinearLayout card() {
        LinearLayout block = ui.col();
        block.setPadding(ui.d(16.0F), ui.d(8.0F), ui.d(16.0F), ui.d(8.0F));
        block.setBackground(ui.bg(0xFF181818, 12, false));
        // Each card is appended to content and followed by a 12-unit gap, so cards stack in call
        // order.
        ui.add(content, block, -2);
        ui.gap(content, 12);
        return block;
    }

    protected void section(String name) {
        TextView heading = ui.text(name, 13, 0xFF909090, false);
        heading.setPadding(ui.d(4.0F), ui.d(8.0F), 0, ui.d(8.0F));
        ui.add(content, heading, -2);
    }

    @Override
    protected void fact(LinearLayout block, String label, String value) {
        ui.add(block, ui.factRow(displayLabel(label), value), -2);
    }

    @Override
    protected void nav(LinearLayout block, String label, String value, String path, Bundle args) {
        LinearLayout row = ui.item(displayLabel(label), value, null, () -> openRights(path, args));
        row.setPadding(0, ui.d(7.0F), 0, ui.d(7.0F));
        ui.add(block, row, -2);
    }

    protected void openRights(String path, Bundle args) {
        if (!isAdded() || !isResumed() || host() == null) return;
        // Passes a copy of args (or an empty Bundle) so the opened page never shares the caller's
        // Bundle.
        host().openDetail(path, args == null ? new Bundle() : new Bundle(args));
    }

    protected void record(LinearLayout block, String title, String value, String status,
                          String time, String path, Bundle args) {
        // A null path passes a null action, so the row gets no navigation.
        ledgerRow(block, displayLabel(title), value, status, time,
                path == null ? null : () -> openRights(path, args));
    }

    protected final void ledgerRow(LinearLayout block, String first, String second, String third,
                                   String fourth, Runnable action) {
        compactLedger = true;
        // The first ledger row switches the whole page to tighter padding.
        if (inner != null) inner.setPadding(ui.d(12.0F), ui.d(4.0F), ui.d(12.0F), ui.d(8.0F));
        View row = LedgerListUi.row(ui, first, second, third, fourth, action);
        // Row height scales with the screen height in dp, clamped to 30..36
        int available = getResources().getDisplayMetrics().heightPixels / ui.d(1.0F) - 140;
        ui.add(block, row, Math.max(30, Math.min(36, available / 16)));
        View divider = new View(getActivity());
        divider.setBackgroundColor(0xFF222222);
        block.addView(divider, new LinearLayout.LayoutParams(-1, 1));
    }

    protected final void ledgerDetails(String title, String body) {
        ledgerDialog(RightsPalette.dialog(getActivity()).setTitle(title).setMessage(body)
                .setPositiveButton("关闭", null));
    }

    protected final void ledgerDialog(AlertDialog.Builder builder) {
        if (!isAdded() || !isResumed()) return;
        // Only one tracked dialog is kept open, and onStop dismisses it.
        if (notesDialog != null) notesDialog.dismiss();
        notesDialog = builder.create();
        notesDialog.show();
        PageTheme.dialog(notesDialog);
    }

    protected final void resetLedgerBatch() {
        if (ledgerPaging != null) ledgerPaging.reset();
    }

    protected static String signed(String value, boolean credit) {
        // Examples: ("12.5", false) gives "-12.5"; ("<0.01", true) gives "+<0.01"; ">-0.01" gives
        // "-<0.01" either way; "+3" is returned unchanged; null gives the not-recorded text;
        // non-numeric text is returned unchanged.
        if ("<0.01".equals(value)) return (credit ? "+" : "-") + value;
        if (">-0.01".equals(value)) return "-<0.01";
        if (value == null || !value.matches("[+-]?[0-9]+(?:\\.[0-9]+)?")) return value == null ? "未记录" : value;
        if (value.startsWith("-") || value.startsWith("+")) return value;
        return (credit ? "+" : "-") + value;
    }

    /**
     * Returns the hidden detail column for the caller to fill; tapping the header toggles it,
     * rotates the arrow 90 degrees and updates the accessibility description.
     */
    protected LinearLayout archiveCard(String title, String meta) {
        LinearLayout block = card();
        LinearLayout header = ui.row();
        LinearLayout text = ui.col();
        ui.add(text, ui.text(title, 16, 0xFFD6D6D6, true), -2);
        if (meta != null && !meta.isEmpty()) {
            ui.gap(text, 6);
            ui.add(text, ui.text(meta, 12, 0xFF909090, false), -2);
        }
        header.addView(text, new LinearLayout.LayoutParams(0, -2, 1.0F));
        TextView marker = ui.icon("right", 16, 0xFF909090);
        header.addView(marker, new LinearLayout.LayoutParams(ui.d(28.0F), ui.d(44.0F)));
        header.setMinimumHeight(ui.d(64.0F));
        ui.add(block, header, -2);
        LinearLayout detail = ui.col();
        detail.setVisibility(View.GONE);
        ui.add(block, detail, -2);
        header.setFocusable(true);
        header.setContentDescription(title + "，展开明细");
        ui.touch(header, -1, 8);
        header.setOnClickListener(ignored -> {
            boolean open = detail.getVisibility() != View.VISIBLE;
            detail.setVisibility(open ? View.VISIBLE : View.GONE);
            marker.setRotation(open ? 90 : 0);
            header.setContentDescription(title + (open ? "，收起明细" : "，展开明细"));
        });
        return detail;
    }

    @Override
    protected void hint(String text) {
        String message = DisplayNumbers.text(text);
        // Blank hints are ignored. Later hints only grow the set, and the one link builds its
        // message on click, so the dialog always includes every hint collected so far.
        if (message == null || message.trim().isEmpty()) return;
        notes.add(message);
        if (notesLink != null) return;
        notesLink = ui.text("规则与说明", 13, 0xFF909090, false);
        notesLink.setGravity(Gravity.CENTER);
        notesLink.setMinimumHeight(ui.d(44.0F));
        notesLink.setFocusable(true);
        notesLink.setOnClickListener(ignored -> {
            if (!isAdded() || !isResumed()) return;
            notesDialog = RightsPalette.dialog(getActivity())
                    .setTitle("规则与说明").setMessage(joinNotes()).setPositiveButton("知道了", null).create();
            notesDialog.show();
            PageTheme.dialog(notesDialog);
        });
        ui.add(content, notesLink, -2);
    }

    private String joinNotes() {
        StringBuilder output = new StringBuilder();
        for (String note : notes) {
            // Separates notes with one blank line and adds no trailing separator.
            if (output.length() > 0) output.append("\n\n");
            output.append(note);
        }
        return output.toString();
    }

    @Override
    protected void empty(String text) {
        TextView empty = ui.text(text, 14, 0xFF909090, false);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(ui.d(20.0F), ui.d(32.0F), ui.d(20.0F), ui.d(32.0F));
        ui.add(content, empty, -2);
    }

    static String displayLabel(String label) {
        // Amount, currency and arrival labels are returned untouched. The other replacements run
        // in order, so the longer "view my original record" phrase is rewritten before its "my
        // original" substring would be.
        if (label.startsWith("原单金额") || label.startsWith("原金额")
                || label.contains("币种") || label.contains("到账")) return label;
        return label.replace("查看本人原记录", "查看详情").replace("本人原", "我的")
                .replace("原记录编号", "记录编号").replace("原客户标识", "客户账号")
                .replace("原时间", "时间").replace("原单编号", "订单编号")
                .replace("原状态", "记录状态").replace("原处理状态", "处理状态")
                .replace("原提交时间", "提交时间").replace("原更新时间", "更新时间")
                .replace("原资产数量", "资产数量")
                .replace("查看原记录", "查看详情");
    }

    static String displayTitle(String title) {
        // Longer phrases come before their prefixes, for example the order-details form before the
        // plain order form and before the bare adviser prefix, so each title gets the most
        // specific rewrite.
        return title.replace("顾问原订单详情", "服务订单详情").replace("顾问原订单", "服务订单")
                .replace("本人原服务客户", "服务客户").replace("本人储备调拨明细", "储备明细")
                .replace("储备调拨原记录", "储备记录详情").replace("本人原", "我的")
                .replace("顾问原", "顾问").replace("现金原记录", "现金记录");
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // When the view is already gone, the offset captured in onDestroyView is saved instead.
        state.putInt("rights_scroll", scroller != null ? scroller.getScrollY() : savedY);
        super.onSaveInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isAdded()) AppTheme.systemBars(getActivity().getWindow());
    }

    @Override
    public void onStop() {
        // A dialog left open past onStop would outlive the visible page, so it is dismissed and
        // the reference dropped.
        if (notesDialog != null) {
            notesDialog.dismiss();
            notesDialog = null;
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The offset is stored before the scroller is released, so a rebuilt view can restore it.
        if (scroller != null) savedY = scroller.getScrollY();
        if (ledgerPaging != null) ledgerPaging.close();
        ledgerPaging = null;
        scroller = null;
        inner = null;
        // Notes and the link belong to the destroyed content, and the next render rebuilds them.
        notes.clear();
        notesLink = null;
        super.onDestroyView();
    }
}
