/*
 * Shows the signed-in user's live-stream membership, lets them buy a monthly or yearly plan, and
 * links to their live room, shelf and order screens. A purchase is journaled before it is sent:
 * saveAndPurchase writes a Pending record (plan plus random UUID key) to a per-user draft store on
 * the chatDisk executor, submit sends it, and clear deletes the record only if it still holds the
 * same key. refresh reads that journal first and, when a record exists, checks its receipt through
 * readReceipt instead of loading plain status. Each async callback rechecks current() and that
 * content is still the view it captured, so results for a destroyed view or a different session
 * are dropped.
 */
package com.miretia.nativev3.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.domain.DisplayNumbers;
import com.miretia.nativev3.mall.MallClient;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.rtc.GroupLiveRooms;
import com.miretia.nativev3.rtc.LiveMembership;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.support.SupportTextDraftStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

public final class LiveConsolePage extends Fragment {
    public static final String ROUTE = "live-console";

    /**
     * Set from the start of a read, save or purchase until its callback settles; draw hides action
     * buttons and button() ignores taps while it is true.
     */
    private boolean busy;

    private MainActivity host;
    private Ui ui;
    /**
     * Session captured when the view is built; current() compares it with the live session so
     * callbacks from an earlier login do nothing.
     */
    private SessionManager.Capture owner;
    private LinearLayout content;
    private AlertDialog dialog;
    /**
     * Status line drawn above the cards; the empty string hides it.
     */
    private String message = "";
    /**
     * Last membership snapshot that passed LiveMembership.validStatus; null until loaded, after a
     * failed read, and after the view is destroyed.
     */
    private JSONObject status;
    /**
     * Null when no session was captured, but every path that uses it first passes current(), which
     * requires owner to be non-null.
     */
    private SupportTextDraftStore journal;
    /**
     * In-memory copy of the journaled purchase; callbacks compare it by identity to tell whether
     * their request is still the one on screen.
     */
    private Pending pending;

    public static Bundle scope(long groupId) {
        return scope(groupId, false);
    }

    /**
     * A groupId of zero or less leaves "group" out, so getLong("group") later reads 0 and the page
     * asks the user to pick a group.
     */
    public static Bundle scope(long groupId, boolean merchantPublic) {
        Bundle args = new Bundle();
        if (groupId > 0) args.putLong("group", groupId);
        args.putBoolean("merchant_public", merchantPublic);
        return args;
    }

    static LiveConsolePage create(Bundle args) {
        LiveConsolePage page = new LiveConsolePage();
        // A null argument becomes an empty Bundle; otherwise a new Bundle is built from the
        // caller's.
        page.setArguments(args == null ? new Bundle() : new Bundle(args));
        return page;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup live, Bundle saved) {
        // The page assumes it is attached to MainActivity; any other host fails this cast.
        host = (MainActivity) getActivity();
        ui = new Ui(host);
        // May be null when signed out, in which case journal stays null and draw shows only the
        // sign-in hint.
        owner = host.runtime().sessions.capture();
        if (owner != null) {
            // Journal of an in-flight membership purchase, kept per user
            journal = new SupportTextDraftStore(
                    host.runtime().storageContext(),
                    owner.stamp.uid,
                    "live_membership_purchase");
        }
        LinearLayout root = ui.col();
        root.setBackgroundColor(0xFF111111);
        ui.add(root, header("直播控制台"), 52);
        content = ui.col();
        content.setPadding(ui.d(16.0F), ui.d(12.0F), ui.d(16.0F), ui.d(24.0F));
        root.addView(ui.scroll(content),
                new LinearLayout.LayoutParams(-1, 0, 1.0F));
        return root;
    }

    private View header(String title) {
        LinearLayout row = ui.row();
        TextView back = ui.icon("left", 22, 0xFFD6D6D6);
        back.setContentDescription("返回");
        back.setOnClickListener(view -> getFragmentManager().popBackStack());
        back.setGravity(Gravity.CENTER);
        row.addView(back, new LinearLayout.LayoutParams(ui.d(48.0F), -1));
        TextView heading = ui.text(title, 18, 0xFFD6D6D6, true);
        heading.setGravity(Gravity.CENTER);
        row.addView(heading, new LinearLayout.LayoutParams(0, -1, 1.0F));
        TextView refresh = ui.icon("refreshempty", 20, 0xFFD6D6D6);
        refresh.setContentDescription("刷新直播控制台");
        refresh.setGravity(Gravity.CENTER);
        refresh.setOnClickListener(view -> {
            // Ignored while busy so two reads never overlap.
            if (!busy) refresh();
        });
        row.addView(refresh, new LinearLayout.LayoutParams(ui.d(48.0F), -1));
        return row;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only when the session is valid and nothing is running; otherwise it just
        // redraws, for example while a purchase is still in flight.
        if (current() && !busy) refresh();
        else draw();
    }

    /**
     * True only while this page has a view, is attached, holds a captured session and that session
     * is still the current one.
     */
    private boolean current() {
        return content != null && isAdded() && owner != null
                && host.runtime().sessions.current(owner);
    }

    /**
     * Gate for user actions: also requires the page to be resumed and idle.
     */
    private boolean usable() {
        return current() && isResumed() && !busy;
    }

    private boolean active() {
        // validStatus is checked first, so a null status reads as inactive.
        return LiveMembership.validStatus(status) && status.optBoolean("active");
    }

    private void refresh() {
        if (!current() || busy) return;
        // Captured locals let the background task and its callbacks work on this view's objects
        // and detect if the view was rebuilt.
        MainActivity activity = host;
        LinearLayout owned = content;
        SupportTextDraftStore drafts = journal;
        busy = true;
        message = "正在读取直播权限…";
        draw();
        activity.runtime().chatDisk.execute(() -> {
            Pending loaded;
            boolean corrupt;
            try {
                // read returns null for an empty journal and throws on a malformed key; a throw is
                // reported as an unreadable record and pending is left unchanged.
                loaded = Pending.read(drafts.load());
                corrupt = false;
            } catch (Exception error) {
                loaded = null;
                corrupt = true;
            }
            Pending journaled = loaded;
            boolean unavailable = corrupt;
            activity.runOnUiThread(() -> {
                // Drops the result if the view was replaced or the session changed.
                if (!current() || content != owned) return;
                if (unavailable) {
                    busy = false;
                    this.message = "暂时无法读取支付记录，请刷新后重试。";
                    draw();
                    return;
                }
                pending = journaled;
                // A journaled purchase takes precedence: its receipt check also supplies the
                // membership status, so no separate status call is made.
                if (journaled != null) {
                    readReceipt(false);
                    return;
                }
                LiveMembership.status(activity.runtime(), result -> {
                    if (!current() || content != owned) return;
                    busy = false;
                    if (result.status == LegacyApiClient.Status.SUCCESS
                            && LiveMembership.validStatus(result.data)) {
                        status = result.data;
                        message = "";
                    } else {
                        status = null;
                        message = "暂时无法读取直播权限，请重试。";
                    }
                    draw();
                });
            });
        });
    }

    private void readReceipt(boolean explicit) {
        Pending expected = pending;
        if (expected == null || !current()) return;
        busy = true;
        message = "正在核对原支付…";
        draw();
        LinearLayout owned = content;
        LiveMembership.receipt(host.runtime(), expected.key,
                result -> {
                    if (!current() || content != owned || pending != expected) return;
                    // A snapshot is adopted only when valid, so a partial response keeps the
                    // previous status.
                    if (result.status == LegacyApiClient.Status.SUCCESS && result.data != null) {
                        JSONObject snapshot = result.data.optJSONObject("membership");
                        if (LiveMembership.validStatus(snapshot)) status = snapshot;
                        // A receipt matching both plan and key means this request was charged, so
                        // the journal is cleared.
                        if (LiveMembership.matches(result.data.optJSONObject("receipt"),
                                expected.plan, expected.key)) {
                            clear(expected, "直播权益已开通");
                            return;
                        }
                        // Only an explicit "receipt": null counts as no charge; the record is kept
                        // so the same key can be retried. A response without that field, a
                        // mismatched receipt or a failed call all fall through to the uncertain
                        // message.
                        if (result.data.has("receipt") && result.data.isNull("receipt")) {
                            busy = false;
                            message = explicit
                                    ? "未查到扣费回执。可安全重试原支付。"
                                    : "还有一笔直播权益支付待确认。";
                            draw();
                            return;
                        }
                    }
                    busy = false;
                    message = "暂时无法确认原支付，请保留这笔记录并重试。";
                    draw();
                });
    }

    private void confirm(LiveMembership.Plan plan) {
        // Purchase is offered only when status has loaded, the membership is not active and no
        // journaled purchase exists.
        if (!usable() || !LiveMembership.validStatus(status) || active() || pending != null) return;
        showDialog(new AlertDialog.Builder(host)
                .setTitle("确认开通" + plan.label + "直播权益")
                .setMessage("使用 " + price(plan) + " 通用卡，包含开播和直播带货。权益到期后可手动续期。")
                .setNegativeButton("取消", null)
                .setPositiveButton("确认支付", (view, which) -> saveAndPurchase(plan)));
    }

    private void saveAndPurchase(LiveMembership.Plan plan) {
        // Rechecked because the dialog can be confirmed after state has changed.
        if (!usable() || pending != null) return;
        busy = true;
        message = "正在提交支付…";
        draw();
        // New random key for this attempt; retries call submit with the same Pending, so they
        // reuse it.
        Pending request = new Pending(plan, UUID.randomUUID().toString());
        MainActivity activity = host;
        LinearLayout owned = content;
        SupportTextDraftStore drafts = journal;
        SessionManager.Capture session = owner;
        activity.runtime().chatDisk.execute(() -> {
            boolean saved = false;
            // When the session has changed, nothing is written and saved stays false.
            if (activity.runtime().sessions.current(session)) {
                try {
                    drafts.update(existing -> {
                        // Refuses to overwrite a readable request, keeping at most one pending
                        // purchase per user journal; a malformed existing record also throws
                        // inside read, and both cases end with saved false.
                        if (Pending.read(existing) != null) throw new IllegalStateException("Existing request");
                        return request.json();
                    });
                    saved = true;
                } catch (Exception ignored) {
                    saved = false;
                }
            }
            boolean journaled = saved;
            activity.runOnUiThread(() -> {
                if (!current() || content != owned) return;
                if (!journaled) {
                    busy = false;
                    message = "无法保存支付记录，请刷新后重试。";
                    draw();
                    return;
                }
                // pending is set only after the journal write succeeded, so no purchase is
                // submitted without a record on disk.
                pending = request;
                submit(request);
            });
        });
    }

    /**
     * Serves both the first attempt and retries; the pending check makes a retry from an outdated
     * dialog a no-op.
     */
    private void submit(Pending request) {
        if (!current() || pending != request) return;
        LinearLayout owned = content;
        busy = true;
        message = "正在提交支付…";
        draw();
        LiveMembership.purchase(host.runtime(), request.plan, request.key,
                result -> {
                    if (!current() || content != owned || pending != request) return;
                    if (result.status == LegacyApiClient.Status.SUCCESS && result.data != null) {
                        JSONObject snapshot = result.data.optJSONObject("membership");
                        if (LiveMembership.validStatus(snapshot)) status = snapshot;
                        if (LiveMembership.matches(result.data.optJSONObject("receipt"),
                                request.plan, request.key)) {
                            clear(request, "直播权益已开通");
                            return;
                        }
                    }
                    // These two rejection codes are treated as final outcomes, so the journal is
                    // cleared with a matching notice.
                    if (result.status == LegacyApiClient.Status.REJECTED
                            && "MEMBERSHIP_ACTIVE".equals(result.errorCode)) {
                        clear(request, "直播权益仍有效，本次未扣通用卡。");
                        return;
                    }
                    if (result.status == LegacyApiClient.Status.REJECTED
                            && "BALANCE".equals(result.errorCode)) {
                        clear(request, "通用卡余额不足，支付未完成。");
                        return;
                    }
                    // Any other result, including a network failure or a success without a
                    // matching receipt, keeps the record so the user can query or retry with the
                    // same key.
                    busy = false;
                    message = "支付结果待确认。请先查询原支付，重试也会使用同一笔请求。";
                    draw();
                });
    }

    private void clear(Pending request, String notice) {
        MainActivity activity = host;
        LinearLayout owned = content;
        SupportTextDraftStore drafts = journal;
        activity.runtime().chatDisk.execute(() -> {
            boolean cleared = false;
            try {
                drafts.update(existing -> {
                    Pending current = Pending.read(existing);
                    // Empties the journal only when it still holds this request's key; a different
                    // request's record is returned unchanged. The empty object is what
                    // Pending.read treats as no request.
                    return current != null && current.key.equals(request.key) ? new JSONObject() : existing;
                });
                cleared = true;
            } catch (Exception ignored) {
                cleared = false;
            }
            boolean removed = cleared;
            activity.runOnUiThread(() -> {
                if (!current() || content != owned || pending != request) return;
                busy = false;
                // If the disk write failed, pending stays set so the query and retry buttons
                // remain, and the notice gets a hint to recheck later.
                if (removed) pending = null;
                message = removed ? notice : notice + " 本机记录稍后可刷新核对。";
                draw();
            });
        });
    }

    private JSONObject ownRoom() {
        JSONObject room = host.runtime().rtc.room();
        // Returns the current RTC room only when the captured user owns it and
        // GroupLiveRooms.active holds for its group id; otherwise null.
        return room != null && owner != null && owner.stamp.uid.equals(room.optString("owner_uid"))
                && GroupLiveRooms.active(room, room.optLong("group_id")) ? room : null;
    }

    /**
     * Rebuilds every view from the fields on each call: message, membership card, live card, then
     * orders card.
     */
    private void draw() {
        if (content == null) return;
        content.removeAllViews();
        if (!current()) {
            text(content, "登录后可管理直播权益。", 15, 0xFF909090, false);
            return;
        }
        if (!message.isEmpty()) text(content, message, 14, 0xFF909090, false);
        LinearLayout membership = card("直播带货权益");
        if (LiveMembership.validStatus(status)) {
            text(membership, active()
                            ? "已开通 · 到期 " + expiry(status.optLong("expires_at_epoch"))
                            : "待开通",
                    18, 0xFFD6D6D6, true);
            text(membership, "可用通用卡 " + DisplayNumbers.plain(status.optString("balance")), 14, 0xFF909090, false);
        }
        // An unresolved purchase replaces the plan buttons with query and retry, so a second
        // purchase cannot start.
        if (!busy && pending != null) {
            button(membership, "查询原支付", true, () -> readReceipt(true));
            button(membership, "重试原支付 · " + price(pending.plan) + " 通用卡", false, () -> {
                // Captured at tap time; if the record is cleared before the dialog is confirmed,
                // submit sees a different pending and does nothing.
                Pending retry = pending;
                showDialog(new AlertDialog.Builder(host)
                        .setTitle("重试原支付？")
                        .setMessage("继续使用原支付记录，已成功的付款不会再次扣卡。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("继续", (view, which) -> submit(retry)));
            });
        } else if (!busy && active()) {
            text(membership, "权益到期后可手动开通。", 14, 0xFF909090, false);
        } else if (!busy && LiveMembership.validStatus(status)) {
            button(membership, "开通 · 9.9 通用卡 / 月", true,
                    () -> confirm(LiveMembership.Plan.MONTHLY));
            button(membership, "开通 · 99 通用卡 / 年", false,
                    () -> confirm(LiveMembership.Plan.YEARLY));
        } else if (!busy) {
            button(membership, "重新读取", false, this::refresh);
        }
        text(membership, "一次开通直播和直播带货。到期由你决定是否续期。", 14, 0xFF909090, false);

        LinearLayout live = card("开播和商品");
        // Re-read on every draw, so ending the room elsewhere changes these buttons on the next
        // redraw.
        JSONObject room = ownRoom();
        if (room != null) {
            button(live, "返回当前直播", true, () -> {
                // Boolean.TRUE.equals treats a missing or non-boolean value as false, which opens
                // the group chat.
                if (Boolean.TRUE.equals(room.opt("merchant_public"))) {
                    host.show(MerchantLivePage.create(room), true);
                } else {
                    host.openChat("group", room.optLong("group_id"), "群聊");
                }
            });
            button(live, "管理本场小黄车", false,
                    () -> host.openDetail("live-console-shelf",
                            LiveConsoleCommercePage.scope(room)));
            button(live, "结束直播", false, () -> end(room));
        } else if (active()) {
            // Without a group argument the button leads to the group picker; with one it leads to
            // the mode dialog.
            button(live, getArguments().getLong("group") > 0L ? "选择开播方式" : "选择群聊开播",
                    true, this::chooseGroup);
        } else {
            text(live, "开通后可在加入的群里发起直播，并从热爱商城选品。", 14, 0xFF909090, false);
        }
        button(live, "商城商品管理", false, () -> host.openDetail("mall-manage", null));

        LinearLayout orders = card("订单与售后");
        button(orders, "我的直播带货订单与佣金", false,
                () -> host.openDetail("live-console-host-orders", null));
        button(orders, "本店直播订单、发货与售后", false,
                () -> host.openDetail("live-console-store-orders", null));
    }

    private void chooseGroup() {
        if (!active()) return;
        long argument = getArguments().getLong("group");
        // No group in the arguments: open the user's own groups with the choose flag instead of
        // starting a stream.
        if (argument <= 0) {
            Bundle args = new Bundle();
            args.putBoolean("choose_live_group", true);
            host.openDetail("own-groups", args);
            return;
        }
        showDialog(new AlertDialog.Builder(host)
                .setTitle("选择开播方式")
                .setItems(new String[] { "语音直播", "视频直播" },
                        (view, selected) -> GroupLiveNavigation.available(
                                host,
                                this::usable,
                                null,
                                "结束当前收听并开播？",
                                () -> host.show(LivePrepareFragment.create(argument, selected == 0, getArguments().getBoolean("merchant_public")),
                                        true)))
                .setNegativeButton("取消", null));
    }

    private void end(JSONObject room) {
        // Key captured when the dialog is built; on confirm the room is read again and ended only
        // if the same room is still owned and active, so an outdated dialog cannot end a newer
        // room.
        String key = GroupLiveRooms.key(room);
        showDialog(new AlertDialog.Builder(host)
                .setTitle("结束当前直播？")
                .setNegativeButton("取消", null)
                .setPositiveButton("结束直播", (view, which) -> {
                    JSONObject current = ownRoom();
                    if (current == null || !key.equals(GroupLiveRooms.key(current))) return;
                    host.runtime().rtc.end();
                    draw();
                }));
    }

    private void showDialog(AlertDialog.Builder builder) {
        // Keeps only the latest dialog so onDestroyView can dismiss it.
        dialog = builder.show();
        PageTheme.dialog(dialog);
    }

    private LinearLayout card(String label) {
        LinearLayout card = ui.col();
        card.setPadding(ui.d(14.0F), ui.d(14.0F), ui.d(14.0F), ui.d(12.0F));
        card.setBackground(ui.bg(0xFF181818, 14, false));
        // Cards are appended to content in call order, each followed by a 12-unit gap.
        ui.add(content, card, -2);
        ui.gap(content, 12);
        text(card, label, 17, 0xFFD6D6D6, true);
        return card;
    }

    private void button(LinearLayout card, String label, boolean filled, Runnable action) {
        ui.add(card, ui.button(label, filled, () -> {
            // Each action is rechecked with usable() at tap time, so taps while busy or after a
            // session change do nothing.
            if (usable()) action.run();
        }), 48);
        ui.gap(card, 6);
    }

    private void text(LinearLayout card, String value, int sp, int color, boolean bold) {
        ui.add(card, ui.text(value, sp, color, bold), -2);
        ui.gap(card, 7);
    }

    private static String price(LiveMembership.Plan plan) {
        return DisplayNumbers.plain(plan.price);
    }

    private static String expiry(long epochSeconds) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        // Epoch seconds are multiplied by 1000 for Date and shown in Asia/Shanghai time; for
        // example 0 becomes 1970-01-01 08:00.
        return format.format(new Date(epochSeconds * 1000L)) + "（北京时间）";
    }

    @Override
    public void onDestroyView() {
        // Clears in-memory state only; the journal on disk keeps any pending purchase for the next
        // refresh. With content null, current() is false and in-flight callbacks return early.
        if (dialog != null) dialog.dismiss();
        dialog = null;
        busy = false;
        pending = null;
        status = null;
        journal = null;
        content = null;
        super.onDestroyView();
    }

    /**
     * Journaled purchase: the chosen plan and the UUID key sent with every attempt for that plan.
     */
    private static final class Pending {
        final LiveMembership.Plan plan;
        final String key;

        Pending(LiveMembership.Plan plan, String key) {
            this.plan = plan;
            this.key = key;
        }

        static Pending read(JSONObject object) {
            // An empty object means no request.
            if (object.length() == 0) return null;
            String stored = object.optString("key");
            // A round trip through UUID rejects keys that are not in canonical form: a missing key
            // reads as "" and makes fromString throw, and an upper-case key parses but prints in
            // lower case, so the comparison fails.
            if (!UUID.fromString(stored).toString().equals(stored)) {
                throw new IllegalArgumentException("Invalid request key");
            }
            return new Pending(LiveMembership.Plan.from(object.optString("plan")), stored);
        }

        JSONObject json() {
            // Stores the plan id and key under the names read() looks up.
            return MallClient.object("plan", plan.id, "key", key);
        }
    }
}
