/*
 * Builds a screen where a signed-in user writes a short-film request (title, plot, length in
 * seconds, resolution and optional named actor photos), sees a price from server rates, submits it
 * and follows their works. Form edits are debounced into a per-user draft that is written on a
 * single background thread. A submission is first journaled into that draft as pending and is sent
 * only after the write succeeds, so a lost reply can later be matched by its client_id through a
 * receipt lookup. While the page is resumed, a 10-second poll reconciles any pending commit and
 * reloads config and the work list, and callbacks re-check current() so late results are dropped.
 */
package com.miretia.nativev3.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.miretia.nativev3.domain.DisplayNumbers;
import com.miretia.nativev3.drama.ComputeDramaClient;
import com.miretia.nativev3.drama.DramaProgress;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.support.SupportTextDraftStore;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ComputeDramaFragment extends Fragment {
    /**
     * Allowed resolution keys, in picker order. A saved draft resolution outside this list falls
     * back to 768p, and the picker skips any key whose server rate is not positive.
     */
    private static final String[] RESOLUTIONS = {"640p", "768p", "1080p", "1440p"};
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so draft writes run off the main thread in the order they were queued. It
     * is recreated with each view and shut down in onDestroyView, after which save and
     * journalThenSubmit refuse to run.
     */
    private ExecutorService saving;
    /**
     * Works currently shown, keyed by their 32-hex id in display order. Refreshes and older pages
     * are merged here before the list is redrawn.
     */
    private final LinkedHashMap<String, JSONObject> workItems = new LinkedHashMap<>();
    private JSONArray actors = new JSONArray();
    private MainActivity activity;
    private ComputeDramaClient api;
    private SessionManager.Capture owner;
    private SupportTextDraftStore drafts;
    /**
     * Server price table mapping a resolution to hundredths of a card per second. It stays null
     * until the first config reply, which keeps pricing, the quality picker and submission
     * unavailable.
     */
    private JSONObject rates;
    /**
     * The journaled submission awaiting confirmation. While it is non-null the form is locked and
     * the submit button checks its result instead of creating a new one.
     */
    private JSONObject pending;
    private boolean alive;
    private boolean configLoading;
    private boolean loading;
    /**
     * Marks a submit, journal write or receipt lookup in flight and blocks the others from
     * starting.
     */
    private boolean sending;
    private boolean uploading;
    /**
     * Set while fields are filled from the saved draft, so saveLater does not queue a write.
     */
    private boolean restoring;
    /**
     * Set when the saved draft could not be read. save then never writes, so the stored draft is
     * left as it was, and editing and submitting stay disabled.
     */
    private boolean draftUnavailable;
    /**
     * moreWorks means the server reported older works. extended means at least one older page has
     * been appended, so refreshes keep those items.
     */
    private boolean moreWorks;
    private boolean extended;
    /**
     * Upper length limit from server config. While it is 0 every positive length exceeds it, so
     * estimate yields null until config arrives.
     */
    private int maximumSeconds;
    /**
     * downloadId holds the chosen work until the save-location picker returns. workSignature is
     * the snapshot of the last drawn list, used to skip identical redraws.
     */
    private String resolution = "768p", downloadId = "", workSignature = "";
    private EditText title, plot, seconds;
    private LinearLayout root, actorsBox, works;
    private Button quality, submit;
    private TextView worker, balance, cost, rateLabel, message;
    private ScrollView pageScroll;
    private View workAnchor;
    private Ui ui;
    /**
     * Dialogs opened by this page, dismissed in onDestroyView so none outlive the view.
     */
    private final List<Dialog> dialogs = new ArrayList<>();
    /**
     * Debounced draft write, posted by saveLater and replaced by newer edits.
     */
    private final Runnable saveDraft = () -> save(false);
    /**
     * Runs every 10 seconds only while the page is current and resumed: it quietly checks a
     * pending commit, then silently reloads config and works. It reposts itself, and onResume and
     * onPause remove it, so only one copy is queued.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (!current() || !isResumed()) return;
            if (pending != null) reconcileQuietly();
            refresh(true);
            main.postDelayed(this, 10_000L);
        }
    };

    /**
     * Gate used by nearly every action and callback. The view must be alive and attached, and the
     * session captured at creation must still be the active one, so results arriving after
     * sign-out, an account switch or teardown are dropped.
     */
    private boolean current() { return alive && isAdded() && owner != null && activity.runtime().sessions.current(owner); }

    private TextView text(String value, int sp, int color, boolean bold) { return ui.text(value, sp, color, bold); }

    /**
     * Text that DisplayNumbers.plain rejects with NumberFormatException is passed to
     * DisplayNumbers.text instead.
     */
    private String formatNumber(final Object value) {
        final String raw = String.valueOf(value);
        try { return DisplayNumbers.plain(raw); }
        catch (final NumberFormatException error) { return DisplayNumbers.text(raw); }
    }

    private void line(LinearLayout parent) {
        View divider = new View(activity); divider.setBackground(ui.bg(0xFF222222, 0, false));
        ui.add(parent, divider, 1);
    }

    private LinearLayout card() { LinearLayout value = ui.col(); value.setPadding(ui.d(16), ui.d(16), ui.d(16), ui.d(16)); value.setBackground(ui.bg(0xFF181818, 14, true)); return value; }

    /**
     * Orange tappable label with a 48dp minimum height. The click is ignored unless the page is
     * still current.
     */
    private TextView action(String label, Runnable click) {
        TextView value = text(label, 14, 0xFFFF6A00, true); value.setGravity(Gravity.CENTER); value.setMinHeight(ui.d(48)); value.setPadding(ui.d(12), 0, ui.d(12), 0); ui.touch(value, 0, 8);
        value.setOnClickListener(view -> { if (current()) click.run(); }); return value;
    }

    /**
     * All status messages share one polite live-region line, so accessibility services announce
     * each change.
     */
    private void say(String value) { if (current()) message.setText(value); }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        // All state is reset here because onCreateView can run again on the same fragment after
        // onDestroyView. The executor is new because the old one was shut down.
        this.activity = (MainActivity) getActivity(); saving = Executors.newSingleThreadExecutor(); configLoading = loading = sending = uploading = false;
        moreWorks = extended = false;
        draftUnavailable = false; maximumSeconds = 0; pending = null; rates = null;
        actors = new JSONArray(); resolution = "768p"; workSignature = ""; workItems.clear();
        // The session captured now becomes owner, and current() compares against it for the life
        // of this view.
        ui = new Ui(activity); api = new ComputeDramaClient(activity.runtime()); owner = activity.runtime().sessions.capture(); alive = true;
        root = ui.col(); root.setBackground(ui.bg(0xFF111111, 0, false));
        ui.add(root, ui.pageHeader("算力短剧", () -> activity.onBackPressed()), 48); line(root);
        LinearLayout page = ui.col(); page.setPadding(ui.d(16), ui.d(16), ui.d(16), ui.d(28));
        // Zero height with weight 1 lets the scroll area fill the space below the fixed header.
        pageScroll = ui.scroll(page); root.addView(pageScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout status = card(); ui.add(status, text("MiniMax H3", 13, 0xFFFF6A00, true), -2); ui.gap(status, 6);
        ui.add(status, text("制作视频", 26, 0xFFD6D6D6, true), -2); ui.gap(status, 8);
        worker = ui.
        text("正在获取制作节点状态…", 13, 0xFF909090, false); ui.add(status, worker, -2); ui.gap(status, 6);
        ui.add(status, ui.button("我的作品与进度", false, this::showWorks), -2); ui.add(page, status, -2); ui.gap(page, 18);
        LinearLayout film = card(); ui.add(film, text("剧情", 17, 0xFFD6D6D6, true), -2); ui.gap(film, 10);
        title = ui.field("视频名称", false, false); title.setFilters(new InputFilter[] {new InputFilter.LengthFilter(100)}); ui.add(film, title, 52);
        plot = ui.field("描述场景、人物、动作和对白", false, true); plot.setFilters(new InputFilter[] {new InputFilter.LengthFilter(10_000)});
        ui.add(film, plot, -2); ui.gap(film, 16); ui.add(film, text("演员照片（选填）", 14, 0xFFD6D6D6, true), -2); ui.gap(film, 6);
        actorsBox = ui.col(); ui.add(film, actorsBox, -2); ui.add(page, film, -2); ui.gap(page, 14);

        LinearLayout spec = card(); ui.add(spec, text("成片规格", 17, 0xFFD6D6D6, true), -2); ui.gap(spec, 10);
        ui.add(spec, text("时长（秒）", 14, 0xFFD6D6D6, true), -2); ui.gap(spec, 6); seconds = ui.field("输入时长（秒）", false, false);
        seconds.setInputType(InputType.TYPE_CLASS_NUMBER); seconds.setText("30"); ui.add(spec, seconds, 52); ui.gap(spec, 10);
        ui.add(spec, text("清晰度", 14, 0xFFD6D6D6, true), -2); ui.gap(spec, 6); quality = ui.button("",
                false, this::pickResolution); ui.add(spec, quality, -2); rateLabel = text("", 13, 0xFF909090, false);
        ui.gap(spec, 6); ui.add(spec, rateLabel, -2); ui.add(page, spec, -2); ui.gap(page, 14);

        LinearLayout price = card(); ui.add(price, text("制作费用", 17, 0xFFD6D6D6, true), -2); ui.gap(price, 6);
        cost = text("—", 23, 0xFFD6D6D6, true); ui.add(price, cost, -2); ui.gap(price, 6); balance = text("可用算力卡 —", 13, 0xFF909090, false);
        ui.add(price, balance, -2); ui.gap(price, 8);
        ui.add(price, text("提交时锁定算力卡，交付后扣除。排队时可取消，制作失败自动退回。", 13, 0xFF909090, false), -2); ui.gap(price, 12);
        // One button with two roles: with a journaled pending commit it looks up that commit's
        // result, otherwise it starts a new submission.
        submit = ui.button("提交制作", true, () -> { if (pending != null) recover(); else submit(); }); ui.add(price, submit, -2);
        ui.add(page, price, -2); message = text("", 13, 0xFFD6D6D6, false); message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        ui.gap(page, 10); ui.add(page, message, -2); ui.gap(page, 18);

        // workAnchor marks the top of the works section for showWorks to scroll to.
        LinearLayout progress = ui.col(); workAnchor = progress; ui.add(progress, text("我的作品与进度", 19, 0xFFD6D6D6, true), -2);
        ui.gap(progress, 12); works = ui.col(); ui.add(progress, works, -2); ui.add(page, progress, -2);
        // Without a signed-in session there is no draft store, so the page stays a disabled shell
        // and save returns false because drafts is null.
        if (owner == null) { message.setText("请登录后进入算力短剧"); submit.setEnabled(false); quality.setEnabled(false); return root; }
        // Drafts are stored per user id under the compute-drama key.
        drafts = new SupportTextDraftStore(activity, owner.stamp.uid, "compute-drama");
        restoring = true;
        try {
            // Missing draft fields fall back to empty text, 30 seconds and 768p. A pending commit
            // saved before the app stopped is restored so it can be reconciled.
            JSONObject draft = drafts.load(); title.setText(draft.optString("title")); plot.setText(draft.optString("plot"));
            seconds.setText(draft.optString("seconds", "30")); String savedResolution = draft.optString("resolution",
                    "768p"); if (Arrays.asList(RESOLUTIONS).contains(savedResolution)) resolution = savedResolution;
            if (draft.optJSONArray("actors") != null) actors = draft.getJSONArray("actors"); pending = draft.optJSONObject("pending");
        } catch (Exception error) { draftUnavailable = true; message.setText("原草稿暂不可读取，请保留应用资料后重试"); }
        // The text watchers are attached only after this point, so filling the fields from the
        // draft does not schedule a save through them.
        restoring = false; drawActors(); pendingUi(pending != null); updateCost();
        TextWatcher change = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
            // Each keystroke in title, plot or seconds reprices the request and reschedules the
            // draft save.
            @Override public void onTextChanged(CharSequence charSequence, int start, int before, int count) { updateCost(); saveLater(); }
            @Override public void afterTextChanged(Editable editable) {}
        };
        title.addTextChangedListener(change); plot.addTextChangedListener(change); seconds.addTextChangedListener(change);
        // A restored pending commit is checked against the server at once. If the server already
        // has it, it is treated as accepted.
        if (pending != null) reconcileQuietly(); return root;
    }

    /**
     * Posted so the scroll runs after layout has given workAnchor a real top.
     */
    private void showWorks() { if (pageScroll != null && workAnchor != null) pageScroll.post(() -> { if (current()) pageScroll.smoothScrollTo(0, workAnchor.getTop()); }); }

    /**
     * Only 1080p and 1440p get the enhanced-export suffix. Other keys are shown as they are.
     */
    private String qualityName(String value) { return "1440p".equals(value) ? "1440p · 增强导出" : "1080p".equals(value) ? "1080p · 增强导出" : value; }
    private void pickResolution() {
        // The picker is blocked while a commit is pending or before rates have loaded.
        if (!current() || pending != null || rates == null) return; ArrayList<String> values = new ArrayList<>(), labels = new ArrayList<>();
        // Rates are hundredths, so a rate of 150 displays as 1.50 cards per second. Only
        // positive-rate resolutions are added, which keeps values and labels index-aligned.
        for (String item : RESOLUTIONS) { int cents = rates.optInt(item); if (cents > 0) { values.add(item); labels.add(qualityName(item) + " · " +
                formatNumber(BigDecimal.valueOf(cents, 2).toPlainString()) + " 张/秒"); } }
        // If the current resolution has no positive rate, indexOf returns -1 and nothing is
        // preselected.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("选择清晰度").setSingleChoiceItems(labels.toArray(new String[0]),
                        values.indexOf(resolution), (chooser, which) -> { resolution = values.get(which); updateCost(); saveLater();
                            chooser.dismiss(); }).setNegativeButton("取消", null).create();
        dialogs.add(dialog); dialog.show(); PageTheme.dialog(dialog);
    }

    /**
     * Empty, non-numeric or int-overflowing input counts as 0, which estimate rejects.
     */
    private int enteredSeconds() { try { return Integer.parseInt(seconds.getText().toString().trim()); } catch (NumberFormatException ignored) { return 0; } }

    /**
     * Price in cards with two decimals: seconds times the hundredths rate, read at scale 2. For
     * example, 30 s at rate 120 gives 3600, which reads as 36.00. The result is null when there is
     * no rate, the length is not positive, or it exceeds maximumSeconds.
     */
    private BigDecimal estimate(int value) {
        int rate = rates == null ? 0 : rates.optInt(resolution);
        // The long multiply keeps large lengths from overflowing int.
        return rate <= 0 || value <= 0 || value > maximumSeconds ? null : BigDecimal.valueOf((long) value * rate, 2);
    }

    /**
     * Refreshes the resolution button, the per-second rate line and the total from the current
     * rates and entered length.
     */
    private void updateCost() {
        quality.setText(qualityName(resolution) + "  ›"); int rate = rates == null ? 0 : rates.optInt(resolution); String text =
                rate > 0 ?
                        formatNumber(BigDecimal.valueOf(rate, 2).toPlainString()) + " 张算力卡/秒" : "价格待更新"; if (("1440p".equals(resolution) || "1080p".equals(resolution))) text += " · H3 生成后提高输出尺寸"; rateLabel.setText(text);
        int value = enteredSeconds(); BigDecimal total = estimate(value);
        // Over-limit lengths get a specific message only once maximumSeconds is known. Every other
        // unpriced case shows a dash.
        if (total != null) cost.setText(formatNumber(total.toPlainString()) + " 张算力卡");
        else if (maximumSeconds > 0 && value > maximumSeconds) cost.setText("单次制作最多 " + formatNumber(maximumSeconds) + " 秒");
        else cost.setText("—");
    }

    /**
     * Each call replaces the queued write, so a burst of edits within 300 ms produces a single
     * draft write.
     */
    private void saveLater() { if (!restoring && current()) { main.removeCallbacks(saveDraft); main.postDelayed(saveDraft, 300L); } }

    /**
     * Snapshots the form on the main thread and queues the write. A true result means the write
     * was queued, not completed; a later write failure only shows a message.
     */
    private boolean save(boolean require) {
        if (draftUnavailable || drafts == null || saving == null || saving.isShutdown()) return false;
        SupportTextDraftStore store = drafts;
        // actors is copied by reparsing its JSON text, so main-thread edits do not change the
        // snapshot being written. pending is stored as JSON null when absent, and store is
        // captured so the task uses the instance current at queue time.
        try { JSONObject draft = ComputeDramaClient.obj("title", title.getText().
                toString(), "plot", plot.getText().toString(), "seconds", seconds.getText().toString(), "resolution", resolution, "actors", new JSONArray(actors.toString()), "pending", pending == null ? JSONObject.NULL : pending);
            if (require) throw new IllegalStateException("Use asynchronous commit journal");
            saving.execute(() -> { try { store.save(draft); } catch (Exception error) { main.post(() -> say("草稿保存失败，请保持本页并稍后重试")); } });
            return true; }
        catch (Exception error) { say("提交记录保存失败，请稍后重试"); return false; }
    }

    /**
     * Rebuilds every actor row from actors. Each row's listeners capture its array index, so any
     * removal redraws the whole list to keep those indices right.
     */
    private void drawActors() {
        actorsBox.removeAllViews(); for (int i = 0; i < actors.length(); i++) { JSONObject item = actors.optJSONObject(i); if (item == null) continue;
            LinearLayout row = ui.row(); row.setPadding(0, ui.d(5), 0, ui.d(5)); ImageView picture = new ImageView(activity); picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
            picture.setBackground(ui.bg(0xFF242424, 8, false)); row.addView(picture, new LinearLayout.LayoutParams(ui.d(64), ui.d(72)));
            // The photo loads asynchronously and is applied only if the page is still current.
            api.photo(item.optString("photo"), bitmap -> { if (current() && bitmap != null) picture.setImageBitmap(bitmap); });
            EditText name = ui.field("角色名字", false, false); name.setText(item.optString("name"));
            // Names are locked while a commit is pending or sending, or the draft is unreadable.
            // pendingUi also toggles these fields later.
            name.setEnabled(pending == null && !sending && !draftUnavailable); LinearLayout.LayoutParams nameParams =
                    new LinearLayout.LayoutParams(0, ui.d(50), 1); nameParams.leftMargin = ui.d(10); row.addView(name, nameParams);
            int index = i; name.addTextChangedListener(new TextWatcher() { @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
                // Name edits write straight into the actor JSON at the captured index and schedule
                // a draft save.
                @Override public void onTextChanged(CharSequence value, int start, int before, int count) { try { actors.
                        getJSONObject(index).put("name", value.toString()); saveLater(); } catch (Exception ignored) {} }
                @Override public void afterTextChanged(Editable value) {} });
            // Removal is refused while a commit is pending or being sent.
            row.addView(action("移除", () -> { if (pending == null && !sending) { actors.remove(index); drawActors(); saveLater(); } })); ui.add(actorsBox, row, 82); }
        // Opens the system picker for one image, whose result arrives in onActivityResult as
        // request 7301. The label shows progress because drawActors is also called when an upload
        // starts.
        TextView add = action(uploading ? "照片上传中…" : "＋  添加演员照片", () -> { if (uploading || sending || pending != null || draftUnavailable) return; startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), 7301); });
        add.setBackground(ui.bg(0xFF242424, 10, true)); ui.gap(actorsBox, 6); ui.add(actorsBox, add, 48);
    }

    /**
     * Validates the form, builds a commit and asks for confirmation. Nothing is stored or sent
     * until the user confirms.
     */
    private void submit() {
        // Missing rates trigger a config reload instead of a submission with no price.
        if (!current() || sending || uploading || draftUnavailable) return; if (rates == null) { say("暂未获取价格，请稍后重试"); refreshConfig(); return; }
        String value = title.getText().toString().trim(), plotText = plot.getText().toString().trim(); int length = enteredSeconds(); BigDecimal price = estimate(length);
        // A null estimate covers an unknown rate, a zero or non-numeric length, and a length over
        // maximumSeconds.
        if (value.isEmpty() || plotText.isEmpty()) { say("请填写视频名称和剧情"); return; } if (price == null) { say("请选择清晰度，并填写 1 至 " + formatNumber(maximumSeconds) + " 秒的时长"); return; }
        // Each actor needs a non-blank name, distinct from the others after trimming. HashSet.add
        // returns false on a duplicate.
        Set<String> names = new HashSet<>();
        for (int i = 0; i < actors.length(); i++) { String name = actors.optJSONObject(i).optString("name").trim();
            if (name.isEmpty() || !names.add(name)) { say("请给每位演员填写不同的角色名字"); return; } }
        // The random client_id identifies this commit across retries and receipt lookups. Actors
        // are sent as JSON text, and the quoted cost is the price shown to the user.
        JSONObject commit = ComputeDramaClient.obj("client_id", "drama-" + UUID.randomUUID(), "title", value, "plot", plotText, "seconds", length, "actors", actors.toString(), "resolution", resolution, "quoted_cost", price.toPlainString());
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("确认制作").setMessage("《" + value + "》 · " + formatNumber(length) + " 秒 · " + qualityName(resolution) + "\n锁定 " + formatNumber(price.toPlainString()) + " 张算力卡，交付后扣除。").setNegativeButton("取消", null).setPositiveButton("提交制作", (chooser, which) -> journalThenSubmit(commit)).create();
        dialogs.add(dialog); dialog.show(); PageTheme.dialog(dialog);
    }

    /**
     * Fields are editable only when unlocked, with a readable draft and nothing in flight, and the
     * quality picker also needs rates. Submit stays enabled while locked so the user can check a
     * pending result.
     */
    private void pendingUi(boolean locked) {
        boolean editable = !locked && !draftUnavailable && !sending; submit.setEnabled(!sending && !uploading && !draftUnavailable);
        submit.setText(locked ? "查看提交结果" : "提交制作"); title.setEnabled(editable); plot.setEnabled(editable); seconds.setEnabled(editable); quality.setEnabled(editable && rates != null);
        // Actor name fields are found by walking the row layouts that drawActors built.
        if (actorsBox != null) for (int child = 0; child < actorsBox.getChildCount(); child++) if (actorsBox.
                getChildAt(child) instanceof LinearLayout) { LinearLayout row = (LinearLayout) actorsBox.getChildAt(child); for (int col = 0; col < row.getChildCount(); col++) if (row.getChildAt(col) instanceof EditText) row.getChildAt(col).setEnabled(editable); }
    }

    /**
     * Sends the journaled commit. If the call fails with retry false, pending is cleared and the
     * draft rewritten, which unlocks the form. If retry is true, pending is kept so its result can
     * be checked later under the same client_id.
     */
    private void sendPending() {
        if (!current() || sending || pending == null) return; sending = true; pendingUi(true); say("正在提交，请勿重复操作…");
        api.call("submit", pending, (body, error, retry) -> { sending = false; if (body == null) { if (!retry) { pending = null; save(false); refresh(); } pendingUi(pending != null); say(error); } else accepted(); });
    }

    /**
     * Looks up the pending commit by client_id. Found means the server already has it; not found
     * offers to resend the same commit with the same id.
     */
    private void recover() {
        if (!current() || sending || pending == null) return; sending = true; pendingUi(true); say("正在查询原提交记录…");
        api.call("receipt", ComputeDramaClient.obj("client_id", pending.optString("client_id")), (body, error, retry) -> {
            // The form stays locked after the lookup either way, because only accepted clears
            // pending.
            sending = false; pendingUi(true); if (body == null) { say(error); return; } if (body.optBoolean("found")) { accepted(); return; }
            say("尚未查到原提交，重试会沿用同一编号，不会重复扣卡。"); AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("恢复原提交").setMessage("可重试原始需求。请先确认提交结果，再修改需求。").setNegativeButton("稍后", null).setPositiveButton("重试原提交", (chooser, which) -> sendPending()).create(); dialogs.add(dialog); dialog.show(); PageTheme.dialog(dialog); });
    }

    /**
     * Clears pending and the form, writes the draft so the pending entry is gone on disk, unlocks
     * the form, then reloads and scrolls to the works. Clearing the text fields also fires their
     * watchers, which reprice and queue another save.
     */
    private void accepted() {
        pending = null; title.setText(""); plot.setText(""); actors = new JSONArray(); drawActors(); save(false); pendingUi(false);
        say("需求已提交，可在制作进度查看接单、制作和成片。"); refresh(); showWorks();
    }

    /**
     * Writes the commit into the draft as pending on the background thread and sends it only after
     * that write succeeds. If the app stops before the reply, the restored pending is reconciled
     * later rather than resubmitted under a new id.
     */
    private void journalThenSubmit(JSONObject commit) {
        if (!current() || sending || pending != null || saving == null || saving.isShutdown()) return;
        pending = commit; sending = true; pendingUi(true); say("正在保存本次提交…");
        JSONObject draft = ComputeDramaClient.obj("title", title.getText().toString(), "plot", plot.
                getText().toString(), "seconds", seconds.getText().toString(), "resolution", resolution, "actors", actors, "pending", commit);
        SupportTextDraftStore store = drafts;
        saving.execute(() -> { boolean durable;
            try { store.save(draft);
                durable = true; } catch (Exception error) { durable = false; }
            // The result is ignored if the page changed or pending was replaced. The identity
            // check ties it to this exact commit.
            boolean ok = durable; main.post(() -> { if (!current() || pending != commit) return; sending = false;
                // A failed write means nothing was sent, so pending is dropped and the form
                // unlocked.
                if (!ok) { pending = null; pendingUi(false); say("提交记录未保存，尚未发送，请重试。"); return; }
                pendingUi(true); sendPending(); }); });
    }

    /**
     * Loads prices, the length limit, the card balance and the worker status. configLoading allows
     * only one request at a time.
     */
    private void refreshConfig() {
        if (!current() || configLoading) return; configLoading = true;
        // On failure the earlier rates are kept, and the worker line shows the unreachable text
        // only if rates were never loaded. Redrawing the lock state afterwards enables the quality
        // button once rates exist.
        api.call("config", new JSONObject(), (body, error, retry) -> { configLoading = false; if (!current()) return;
            if (body != null) { rates = body.optJSONObject("production_rates"); maximumSeconds = body.optInt("production_max_seconds"); balance.
                    setText("可用算力卡 " + formatNumber(body.optString("available")) + " 张");
                    worker.setText(DramaProgress.worker(body.optBoolean("worker_online"), body.optString("worker_phase"))); }
            else if (rates == null) worker.setText("制作节点暂无法连接，稍后自动更新"); updateCost(); pendingUi(pending != null); });
    }

    private void refresh() { refresh(false); }
    /**
     * Each refresh also reloads config. The jobs request is skipped while any list request,
     * including a load-more page, is running. A failed load adds a retry action only when the list
     * is empty, so an existing list stays in place.
     */
    private void refresh(boolean silent) { if (!current()) return; refreshConfig(); if (loading) return; loading = true;
        api.call("jobs", new JSONObject(), (body, error, retry) -> { loading = false; if (!current()) return; if (body != null) drawWorks(body, false);
            else if (works.getChildCount() == 0) { ui.add(works, text("作品暂未获取", 13, 0xFF909090, false), -2); ui.add(works, action("重试", this::refresh), -2); } });
    }

    /**
     * Merges a page of works into workItems and redraws the list. Items without a 32-character
     * lowercase hex id are dropped, which keeps the id substring in download within bounds.
     */
    private void drawWorks(JSONObject body, boolean append) {
        if (!current()) return; JSONArray items = body.optJSONArray("items"); if (items == null) return;
        LinkedHashMap<String, JSONObject> nextItems = new LinkedHashMap<>();
        for (int index = 0; index < items.length(); index++) { JSONObject value = items.optJSONObject(index);
            if (value != null && value.optString("id").matches("[a-f0-9]{32}")) nextItems.put(value.optString("id"), value); }
        if (append) {
            // Older pages go after the existing items. An id already present keeps its position
            // but takes the new value, as LinkedHashMap.putAll does.
            workItems.putAll(nextItems); extended = true; moreWorks = body.optBoolean("has_more");
        } else {
            // On a refresh after expansion, the fresh first page comes first and the older loaded
            // items follow, with putIfAbsent keeping the fresh copy of any overlap. If the server
            // no longer reports more, the list collapses back to the first page.
            if (extended && body.optBoolean("has_more")) {
                // Keep the already-loaded older items when the list was expanded.
                for (Map.Entry<String, JSONObject> entry : workItems.entrySet()) nextItems
                        .putIfAbsent(entry.getKey(), entry.getValue());
            } else { extended = false; moreWorks = body.optBoolean("has_more"); }
            workItems.clear(); workItems.putAll(nextItems);
        }
        // Rebuilding is skipped when the items and the more flag are unchanged, so the 10-second
        // poll does not refetch posters. The child-count check forces a redraw when the list views
        // are empty.
        String signature = workItems.values().toString() + "|" + moreWorks; if (signature.equals(workSignature) && works.getChildCount() > 0) return; workSignature = signature;
        works.removeAllViews(); if (workItems.isEmpty()) { ui.add(works, text("还没有作品。提交后可在这里查看接单、制作和成片。", 13, 0xFF909090, false), -2); return; }
        String lastId = "";
        for (JSONObject item : workItems.values()) {
            String id = item.optString("id");
            String status = item.optString("status");
            String stageName = item.optString("stage");
            LinearLayout card = card(); LinearLayout main = ui.row(); if ("completed".equals(status)) {
                ImageView poster = new ImageView(activity); poster.setScaleType(ImageView.ScaleType.CENTER_CROP); poster.
                        setBackground(ui.bg(0xFF242424, 8, false)); LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(ui.d(92), ui.d(70)); params.rightMargin = ui.d(12);
                // The poster is applied only if the page is current and the view still attached.
                // Otherwise the bitmap is recycled at once, since a redraw may already have
                // discarded this view.
                main.addView(poster, params); api.image("poster", id, bitmap -> { if (current() && bitmap != null && poster.isAttachedToWindow()) poster.setImageBitmap(bitmap); else if (bitmap != null) bitmap.recycle(); });
            }
            LinearLayout column = ui.col(); ui.add(column, text(item.optString("title"), 16, 0xFFD6D6D6, true), -2); ui.gap(column, 6);
            ui.add(column, text(formatNumber(item.optInt("seconds")) + "秒 · " +
                    DramaProgress.label(status, stageName), 13, "processing".equals(status) || "queued".equals(status) ?
                    0xFFFF6A00 : 0xFFD6D6D6, true), -2);
            main.addView(column, new LinearLayout.LayoutParams(0, -2, 1));
            // Completed works can be played and queued works cancelled. Other states get no action
            // here.
            if ("completed".equals(status)) main.addView(action("播放", () -> play(id))); else if ("queued".equals(status)) main.addView(action("取消", () -> cancel(id))); ui.add(card, main, -2);
            if (!stageName.isEmpty() && !"completed".equals(status)) {
                ui.gap(card, 5); ui.add(card, text(stageName, 12, 0xFF909090, false), -2);
            }
            // The card ledger label maps completed to settled, failed or cancelled to refunded,
            // queued or processing to locked, and any other status to awaiting check.
            if ("completed".equals(status)) {
                LinearLayout actions = ui.row(); actions.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1)); actions.addView(action("下载视频", () -> download(id))); actions.addView(action("发送到群聊", () -> share(item))); ui.add(card, actions, 44);
            } ui.gap(card, 7); String state = "completed".equals(status) ? "已结算" : "failed".equals(status) ||
                    "cancelled".equals(status) ? "已退回"
                    : "queued".equals(status) || "processing".equals(status) ? "已锁定" : "待核对"; ui.add(card, text(formatNumber(item.optString("cost")) + "张算力卡 · " + state, 11, 0xFF909090, false), -2);
            // lastId ends as the last displayed item and becomes the before cursor for the next
            // page.
            ui.add(works, card, -2); ui.gap(works, 10); lastId = id; }
        // Load-more shares the loading flag with refresh, so two list requests never overlap. Its
        // page is merged with append set to true.
        if (moreWorks) { String before = lastId; ui.add(works, action("加载更早作品", () -> { if (loading) return; loading = true;
            api.call("jobs", ComputeDramaClient.obj("before", before), (page, error, retry) -> { loading = false; if (page != null) drawWorks(page, true); else say(error); }); }), 44); }
    }

    /**
     * Only a completed work with a well-formed id can be shared, and its result hash is passed to
     * the group-share screen.
     */
    private void share(JSONObject item) {
        if (!current() || !isResumed() || !"completed".equals(item.optString("status"))) return;
        String id = item.optString("id");
        if (!id.matches("[a-f0-9]{32}")) { say("无法核对这段成片，请刷新作品"); return; }
        // The _system_native argument is copied to the chooser when this page carries it.
        DramaGroupShareFragment chooser = DramaGroupShareFragment.create(id, item.
                optString("title",
                "算力短剧"),
                item.optString("result_sha")); if (getArguments() != null && getArguments().getBoolean("_system_native")) chooser.getArguments().putBoolean("_system_native", true);
        activity.show(chooser, true);
    }

    /**
     * Cancels a queued work after confirmation, then reloads the list whether or not the call
     * succeeded.
     */
    private void cancel(String id) {
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("取消排队需求？").setMessage("取消后，锁定的算力卡会退回。").setNegativeButton("保留", null).setPositiveButton("取消需求", (chooser, which) -> api.call("cancel", ComputeDramaClient.obj("id", id), (body, error, retry) -> { say(body != null ? "已取消，算力卡已退回" : error); refresh(); })).create();
        dialogs.add(dialog); dialog.show(); PageTheme.dialog(dialog);
    }

    /**
     * Player launch failures are caught and shown as a message.
     */
    private void play(String id) { if (!current()) return; try { NativeProgramPlayerActivity.openDrama(activity, owner, "短剧回看", id); } catch (RuntimeException error) { say("暂不能打开成片，请刷新后重试。"); } }

    /**
     * Remembers the work, then asks the system for a save location, which arrives in
     * onActivityResult as request 7302. The file name uses the first 8 id characters.
     */
    private void download(String id) {
        downloadId = id;
        try { startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("video/mp4").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, "热爱短剧-" + id.substring(0, 8) + ".mp4"), 7302); }
        catch (Exception error) { say("当前设备暂不能选择下载位置"); }
    }

    /**
     * Cancelled pickers, missing URIs and results arriving after the page stopped being current
     * are ignored.
     */
    @Override public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (!current() || result != Activity.RESULT_OK || data == null || data.getData() == null) return; Uri uri = data.getData();
        // Submit is disabled during the upload and the add button is redrawn as in progress. The
        // uploaded photo id becomes a new actor with an empty name, which submit rejects until a
        // name is filled in.
        if (request == 7301) { uploading = true; submit.setEnabled(false);
            drawActors(); api.upload(activity, uri, (body, error, retry) -> { uploading = false; submit.setEnabled(!sending);
                if (body != null) { actors.put(ComputeDramaClient.obj("name", "", "photo", body.optString("id")));
                    saveLater(); } else say(error); drawActors(); }); }
        else if (request == 7302 && !downloadId.isEmpty()) {
            // The download runs inside the client, and its callback message is shown as received.
            say("正在下载，请保持本页，完成后会提示保存位置。"); api.download(activity, downloadId, uri, (body, error, retry) -> say(error)); }
    }

    /**
     * Checks the pending commit in the background. Only a found receipt changes anything; errors
     * and not-found leave pending for the user to recover manually.
     */
    private void reconcileQuietly() {
        if (!current() || pending == null || sending) return; String id = pending.optString("client_id"); sending = true;
        pendingUi(true); api.call("receipt", ComputeDramaClient.obj("client_id", id), (body, error, retry) -> {
            // The result is dropped if pending was cleared or replaced by another client_id during
            // the lookup.
            sending = false; if (pending == null || !id.equals(pending.optString("client_id"))) return; pendingUi(true);
            if (body != null && body.optBoolean("found")) accepted(); });
    }

    /**
     * Removing before posting keeps exactly one poll queued across repeated resumes.
     */
    @Override public void onResume() { super.onResume(); main.removeCallbacks(poll); if (alive) { refresh(true); main.postDelayed(poll, 10_000L); } }
    /**
     * Leaving the page stops polling and queues a draft write of the current form.
     */
    @Override public void onPause() { super.onPause(); main.removeCallbacks(poll); if (current()) save(false); }
    @Override public void onDestroyView() {
        // Once alive is false, current() fails and late callbacks do nothing. Removing all
        // messages also cancels a debounced save and queued UI posts, and shutdown still lets
        // already queued draft writes finish.
        if (current()) save(false); alive = false; main.removeCallbacksAndMessages(null); for (Dialog item: dialogs) if (item.isShowing()) item.dismiss();
        dialogs.clear(); if (api != null) api.close(); saving.shutdown(); super.onDestroyView();
    }
}
