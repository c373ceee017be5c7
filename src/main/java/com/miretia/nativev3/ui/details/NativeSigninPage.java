/*
 * Shows the user's daily sign-in status and makes a sign-in claim only after the user confirms it
 * in a dialog. Each server read is validated and drawn, and the claim path first rereads the
 * status. Before the claim is posted, the day is written as pending to a per-user local journal,
 * and the status is read again after the reply. Pending days from before today move to an
 * unconfirmed list rather than counting as signed. The fields busy, requesting and generation stop
 * stale callbacks and double requests, and leaving the page bumps generation and dismisses any
 * open dialog.
 */
package com.miretia.nativev3.ui.details;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.support.SupportTextDraftStore;
import com.miretia.nativev3.ui.PageTheme;

import com.miretia.nativev3.ui.Ui;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeSigninPage extends DetailScreen {
    private SessionManager sessions; private SessionManager.Capture pageOwner; private SupportTextDraftStore journal;
    /**
     * date is the server day last drawn, pendingDay mirrors the journal's pending_day, and
     * freshDisplay turns true only after a server read succeeds during this visit, so the sign
     * button stays disabled while only a cached preview is showing.
     */
    private String date = "", pendingDay = ""; private boolean signed, busy, foreground, retryAuthorized, freshDisplay;
    /**
     * Number of earlier days kept in the journal's unconfirmed_days list; it is only shown in a
     * hint, never treated as signed.
     */
    private int earlierUnknown;
    private android.app.AlertDialog confirmation;
    @Override protected String title() { return "每日签到"; }
    @Override protected void load() {
        sessions = host().runtime().sessions;
        // The owner is captured once and kept across reloads, so if the session changes, the page
        // stops here instead of taking on the new user.
        if (pageOwner == null) pageOwner = sessions.capture();
        // Setting foreground to false makes activeOwner fail, so no late callback or dialog can
        // act for the old session.
        if (pageOwner == null || !sessions.current(pageOwner)) { foreground = false; clear(); state.setText("登录已变化，请重新进入本人签到页面。"); return; }
        foreground = true; clear(); busy = false; freshDisplay = false;
        // The journal is keyed by uid and "daily-signin". If reading it fails, journal stays null,
        // which blocks both confirm and commit, so no claim can start without a readable record.
        try { journal = new SupportTextDraftStore(host().runtime().storageContext(), pageOwner.stamp.uid, "daily-signin");
            pendingDay = journal.load().optString("pending_day", ""); }
        catch (Exception ignored) { journal = null; state.setText("本机签到记录暂不能安全读取，尚未发起签到。"); retry(this::load); return; }
        openingView();
        status(false);
    }
    private void openingView() {
        // A cached preview is validated the same way as a live read. Any parse or validation
        // failure falls through to a placeholder with a disabled button.
        JSONObject cached = host().runtime().readPreviews.peek(pageOwner, "signin");
        if (cached != null) {
            try { validate(cached); date = cached.getJSONObject("clock").getString("current_date");
                signed = cached.getBoolean("signed_today"); draw(cached); return; }
            catch (Exception ignored) { }
        }
        clear(); LinearLayout r = card(); TextView t = ui.text("每天一点，积累热爱", 24, Ui.INK, true); t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL); ui.add(r, t, 72);
        Button disabled = ui.button("签到", true, this::confirm); disabled.setEnabled(false); disabled.setAlpha(0.45f); ui.add(content, disabled, 48); ui.gap(content, 14); nav(card(), "签到记录", null, "signin-records", new Bundle());
    }
    private void status(boolean requestClaim) {
        // The preview revision is taken before the read starts and passed with the result to
        // remember.
        if (busy || !activeOwner()) return; busy = true; long cacheGeneration = host().runtime().readPreviews.revision();
        read("api_account_v3.php", "own_signin_status", Collections.emptyMap(), data -> {
            if (!activeOwner()) return; busy = false; validate(data); freshDisplay = true;
            host().runtime().readPreviews.remember(pageOwner, "signin", data, cacheGeneration);
            String today = data.getJSONObject("clock").getString("current_date"); boolean serverSigned = data.getBoolean("signed_today");
            JSONObject saved = journal.load(); JSONArray uncertain = saved.optJSONArray("unconfirmed_days"); if (uncertain == null) uncertain = new JSONArray();
            // A pending day from before today is moved to the unconfirmed list instead of being assumed successful.
            if (!pendingDay.isEmpty() && pendingDay.compareTo(today) < 0) {
                // Checks for duplicates so that repeated reconciliation of the same pending day
                // adds only one entry.
                boolean alreadyKept = false; for (int i = 0; i < uncertain.length(); i++) alreadyKept |= pendingDay.equals(uncertain.getString(i));
                if (!alreadyKept) uncertain.put(pendingDay);
                // Day strings compare correctly as text because validate fixes the four-two-two
                // digit format of current_date. The stale pending day is moved and cleared in one
                // save.
                saved.put("unconfirmed_days", uncertain).put("pending_day", ""); journal.save(saved); pendingDay = "";
            }
            earlierUnknown = uncertain.length();
            // A pending claim for today is settled once the server reports today as signed.
            if (!pendingDay.isEmpty() && pendingDay.equals(today) && serverSigned) clearPending();
            if (requestClaim) {
                // The claim is dropped and the page redrawn if the server day differs from the day
                // the user confirmed, if today is already signed, or if a pending day exists that
                // is not an authorized retry of today.
                if (!today.equals(date) || serverSigned || !pendingDay.isEmpty() && (!retryAuthorized || !pendingDay.equals(today))) {
                    retryAuthorized = false; date = today; signed = serverSigned; draw(data); return; }
                // The retry authorization is used once; it is reset before commit runs.
                boolean retry = retryAuthorized; retryAuthorized = false; commit(today, retry);
            } else { date = today; signed = serverSigned; draw(data); }
        });
        // The message is set only if the read has not already finished, since busy is still true
        // after the call is made.
        if (requestClaim && busy && requesting) state.setText("正在核对签到状态，请稍候");
    }
    private void validate(JSONObject data) throws Exception {
        // Only a read-only reply with claim_performed exactly false and a boolean signed_today is
        // accepted. signed_today must also agree with whether a today_record is present.
        if (!Boolean.TRUE.equals(data.opt("read_only")) || !Boolean.FALSE.equals(data.opt("claim_performed")) || !(data.opt("signed_today") instanceof Boolean)) throw new IllegalArgumentException("Original sign-in status required");
        JSONObject clock = data.getJSONObject("clock"); JSONObject latest = data.optJSONObject("today_record");
        if (!clock.getString("current_date").matches("[0-9]{4}-[0-9]{2}-[0-9]{2}") || data.getBoolean("signed_today") != (latest != null)) throw new IllegalArgumentException("Original day mismatch");
        // The record must belong to current_date, and its id must be one to twenty digits with no
        // leading zero.
        if (latest != null && (!clock.getString("current_date").equals(latest.getString("sign_date")) || !latest.getString("id").matches("[1-9][0-9]{0,19}"))) throw new IllegalArgumentException("Original receipt mismatch");
    }
    private void draw(JSONObject data) throws Exception {
        clear(); JSONObject totals = data.getJSONObject("all_time"); LinearLayout r = card();
        TextView h = ui.text(signed ? "今日已签到" : "每天一点，积累热爱", 24, Ui.INK, true); h.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL); ui.add(r, h, 54);
        TextView total = ui.text("累计签到 " + decimal(totals, "signin_count") + " 天", 14, Ui.MUTED, false); total.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL); ui.add(r, total, 30);
        if (signed) { JSONObject latest = data.getJSONObject("today_record"); LinearLayout rewards = ui.row();
            for (String[] item : new String[][]{{"算力卡", decimal(latest, "ub_reward")}, {"通用卡", decimal(latest, "token_reward")}}) {
                LinearLayout box = ui.col(); TextView amount = ui.text("+" + item[1] + " 张", 24, Ui.ACCENT, true); amount.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL); ui.add(box, amount, 42);
                // A zero width with weight 1 gives the two reward boxes equal halves of the row.
                TextView label = ui.text(item[0], 13, Ui.MUTED, false); label.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL); ui.add(box, label, 28); rewards.addView(box, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); }
            ui.add(r, rewards, LinearLayout.LayoutParams.WRAP_CONTENT);
        } ui.gap(content, 12); LinearLayout calendarCard = card();
        ui.add(calendarCard, SigninCalendar.create(ui, date, signed), LinearLayout.LayoutParams.WRAP_CONTENT);
        // While a day is pending, the plain sign button is replaced. The check button resets busy
        // and rereads the status without claiming.
        if (!pendingDay.isEmpty()) {
            hint("上次签到（" + pendingDay + "）的结果尚待核对，请先读取原记录，避免重复操作。");
            ui.add(content, ui.button("核对上次签到结果", true, () -> { if (!requesting) { busy = false; status(false); } }), 48);
            // A same-day retry is offered only when the pending day is today and the server still
            // shows today unsigned.
            if (pendingDay.equals(date) && !signed) ui.add(content, ui.button("原日期未查到记录，核对后重试", false, this::retrySameDay), 48);
        } else if (!signed) { Button signin = ui.button("签到", true, this::confirm); signin.setEnabled(freshDisplay); signin.setAlpha(freshDisplay ? 1f : 0.45f); ui.add(content, signin, 48); }
        if (earlierUnknown > 0) hint("保留了 " + earlierUnknown + " 个此前日期的待核对结果，可在签到记录中逐项核对；未将它们标为签到成功。");
        ui.gap(content, 14); nav(card(), "签到记录", null, "signin-records", new Bundle());
        if (host().runtime().api.taskReadsAvailable()) nav(card(), "任务与活动", null, "task-center", new Bundle());
    }
    private void retrySameDay() {
        if (!isResumed() || !activeOwner() || busy || requesting || !pendingDay.equals(date)) return;
        // The owner and generation are captured so that the dialog's button does nothing if the
        // page was left or a claim started meanwhile; both leavePage and commit bump generation.
        SessionManager.Capture owner = pageOwner; int generation = this.generation;
        confirmation = new AlertDialog.Builder(getActivity()).setTitle("核对原日期后重试？")
            .setMessage("当前未查到该日期的签到记录。确认后将再次核对原日期；取消会保留原待核记录。")
            .setNegativeButton("继续保留", null)
            .setPositiveButton("确认重试", (dialog, which) -> {
                confirmation = null; if (!canConfirm(owner, generation) || busy || requesting) return;
                retryAuthorized = true; status(true);
            }).create(); confirmation.show(); PageTheme.dialog(confirmation);
    }
    /**
     * Reloads the journal before writing, so unconfirmed_days and any other saved keys are kept.
     */
    private void clearPending() throws Exception { JSONObject state = journal.load(); state.put("pending_day", ""); journal.save(state); pendingDay = ""; }
    private void confirm() {
        if (!freshDisplay) return; if (!isResumed() || !activeOwner() || busy || requesting || signed || !pendingDay.isEmpty() || journal == null) return;
        SessionManager.Capture owner = pageOwner; int generation = this.generation;
        confirmation = new AlertDialog.Builder(getActivity()).setTitle("确认今日签到").setMessage("按当前签到规则处理本人福利卡及算力卡。请确认后再继续，不会自动代签。")
            .setNegativeButton("取消", null).setPositiveButton("确认签到", (dialog, which) -> {
                // Confirmation goes through status(true), so the claim runs only after a fresh
                // read shows the same day still unsigned.
                confirmation = null; if (!canConfirm(owner, generation) || busy || requesting || signed || !pendingDay.isEmpty()) return; status(true);
            }).create(); confirmation.show(); PageTheme.dialog(confirmation);
    }
    private void commit(String day, boolean recoveredFailedDay) throws Exception {
        // The guard repeats the claim rules from status, because this also runs inside an
        // asynchronous callback.
        if (!activeOwner() || !isResumed() || journal == null || !pendingDay.isEmpty() && (!recoveredFailedDay || !pendingDay.equals(day))) return;
        // The day is journaled before the claim so an interrupted request can be reconciled later.
        JSONObject saved = journal.load(); saved.put("pending_day", day); journal.save(saved); pendingDay = day;
        // Bumping generation cancels open confirmations and earlier callbacks. Clearing previews
        // keeps a pre-claim status from being drawn from the cache.
        busy = true; requesting = true; int updateGeneration = ++generation; host().runtime().readPreviews.clear(); state.setText("正在确认签到结果…");
        host().runtime().api.post("api_app.php", "claim_daily_signin_v31", Collections.singletonMap("expected_sign_date", day), result -> {
            // A stale or foreign-session reply is ignored and the pending day stays in the journal
            // to be settled later.
            if (!activeOwner() || updateGeneration != generation) return; busy = false; requesting = false;
            // The pending day is cleared here only for an explicit rejection that carries the
            // protocol marker and says no claim was made. Success and failures keep it until the
            // reread status settles it.
            if (result.status == LegacyApiClient.Status.REJECTED && result.data != null && "miretia-daily-signin-date-v1".equals(result.data.optString("protocol")) && Boolean.FALSE.equals(result.data.opt("claim_performed"))) {
                try { clearPending(); } catch (Exception ignored) { state.setText("本机待核记录未能保存，请保留原记录后重新核对。"); return; }
            }
            status(false);
        });
    }
    /**
     * Every async result and dialog action checks this, so work started before a pause, session
     * switch or detach is dropped.
     */
    private boolean activeOwner() { return foreground && isAdded() && sessions != null && pageOwner != null && sessions.current(pageOwner); }
    private boolean canConfirm(SessionManager.Capture owner, int expectedGeneration) { return activeOwner() && isResumed() && pageOwner == owner && sessions.current(owner) && generation == expectedGeneration; }
    /**
     * Shared by pause, stop and view destruction. Bumping generation voids any in-flight reply
     * even though the request itself continues.
     */
    private void leavePage() { foreground = false; generation++; busy = false; requesting = false; retryAuthorized = false; if (confirmation != null) { confirmation.dismiss(); confirmation = null; } }
    @Override public void onPause() { leavePage(); super.onPause(); }
    @Override public void onStop() { leavePage(); super.onStop(); }
    /**
     * Reloads only after leavePage has run and the view still exists, so a resume right after
     * creation does not load twice.
     */
    @Override public void onResume() { super.onResume(); if (content != null && !foreground) load(); }
    @Override public void onDestroyView() { leavePage(); super.onDestroyView(); }
}
