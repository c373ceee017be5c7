/*
 * Shows one of three merchant pages chosen by the "page_key" argument: the collaborator list, the
 * shops the user collaborates on, or one shop's products to put on or take off the shelf. load
 * captures the session and opens a local record keyed by account, page, shop type and shop. If
 * that record still holds an unconfirmed change, only a resume button is shown; otherwise readPage
 * fetches a page and draw renders it. Edits go through team or shelf into prepare, which saves the
 * record before send submits it. A generation counter, the busy flag and the captured session
 * decide which callbacks still apply.
 */
package com.miretia.nativev3.merchant33;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.LinearLayout;

import com.miretia.nativev3.publiclive.BusinessConfigDraft;
import com.miretia.nativev3.publiclive.PublicLiveRepository;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.NativeMessageUi;
import com.miretia.nativev3.ui.PageTheme;
import com.miretia.nativev3.ui.details.RightsPalette;
import com.miretia.nativev3.ui.details.RightsScreen;

import org.json.JSONObject;

/** 店铺协作与商品上下架页面；待确认修改先写入本机记录，重试复用同一请求键。 */
public final class MerchantTeamFragment extends RightsScreen {

    private PublicLiveRepository repo;
    private SessionManager.Capture owner;
    private JSONObject data;
    private BusinessConfigDraft journal;
    private JSONObject pending;
    private String shop;
    private String type;
    private String page;
    private LinearLayout rows;
    private Button more;
    private boolean busy;
    private boolean active;

    /**
     * Copies the caller's bundle instead of changing it, and starts from an empty bundle when it
     * is null; "page_key" overrides any value already in the source.
     */
    public static Fragment create(String key, Bundle source) {
        MerchantTeamFragment fragment = new MerchantTeamFragment();
        Bundle arguments = source == null ? new Bundle() : new Bundle(source);
        arguments.putString("page_key", key);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected String title() {
        // Any key other than the two named ones, including an empty one, gets the product shelf
        // title.
        String key = scope().getString("page_key", "");
        return key.equals("merchant-team") ? "店铺协作"
                : key.equals("merchant-team-shops") ? "协作店铺" : "商品上下架";
    }

    /**
     * A callback counts only while the fragment is started and attached, its stamp is the newest
     * generation, and the session captured in load is still the current one, so results that
     * arrive after a stop or an account switch are dropped.
     */
    private boolean current(int stamp) {
        return active
                && isAdded()
                && stamp == generation
                && owner != null
                && host().runtime().sessions.current(owner);
    }

    @Override
    protected void load() {
        active = true;
        repo = PublicLiveRepository.shared(host());
        owner = repo.runtime().sessions.capture();
        shop = scope().getString("shop_id", "");
        type = scope().getString("shop_type", "");
        page = scope().getString("page_key", "");
        // Without a captured session nothing is read and the page stays blank.
        if (owner == null) return;
        try {
            var account = owner.stamp.uid;
            // Example: page "merchant-team-products", type "a", shop "7" gives "team_shelf_a_7",
            // so each page and shop keeps its own record per account.
            var key = "team_" + (page.equals("merchant-team") ? "owner" : page.equals("merchant-team-shops") ? "shops" : "shelf") + "_" + type + "_" + shop;
            journal = new BusinessConfigDraft(host().runtime().storageContext(), account, key);
            pending = journal.load();
        } catch (Exception e) {
            // Stopping here draws no list, so no edit can be started without a working record.
            state.setText("安全存储不可用，未提交");
            return;
        }
        // A record with a request key means an earlier submit was never confirmed, so the list is
        // withheld until that change is resent.
        if (pending.has("request_key")) {
            clear();
            state.setText("上次修改结果尚未确认");
            ui.add(card(), ui.button("恢复上次修改", false, this::send), 48);
            return;
        }
        readPage("0", false);
    }

    private JSONObject scoped() {
        return PublicLiveRepository.object("shop_type", type, "shop_id", shop);
    }

    private void readPage(String cursor, boolean append) {
        // Passing the current generation only checks the started, attached and session conditions,
        // since the stamp always matches itself.
        if (busy || !current(generation)) return;
        // Raising the generation makes any older read or save callback stale.
        int stamp = ++generation;
        busy = true;
        state.setText("正在读取…");
        var endpoint = page.equals("merchant-team") ? "team-list"
                : page.equals("merchant-team-shops") ? "team-shops" : "team-products";
        var payload = scoped();
        try {
            payload.put("before", cursor);
        } catch (Exception ignored) {
        }
        repo.merchantPayment(endpoint, payload, (ok, unconfirmed, result, code, feedback) -> {
            if (!current(stamp)) return;
            busy = false;
            // A reply without an "items" array is treated as a failure; the retry repeats the same
            // cursor and mode.
            if (!ok || result == null || result.optJSONArray("items") == null) {
                state.setText("协作资料未能读取，请核对店铺授权");
                retry(() -> readPage(cursor, append));
                return;
            }
            // Only the newest page is kept, so team() takes its snapshot from the last page read.
            data = result;
            draw(append);
        });
    }

    private void draw(boolean append) {
        // A first page rebuilds the screen; an appended page adds rows to the existing card.
        if (!append) {
            clear();
            state.setText("");
            if (page.equals("merchant-team")) {
                var add = card();
                ui.add(add, ui.text("协作成员可管理商品上下架", 15, 0xffd6d6d6, false), 48);
                ui.add(add, ui.button("添加协作成员", false, this::add), 48);
            }
            rows = card();
            more = null;
        }
        // The old "load more" button is removed so the next one ends up below the appended rows.
        if (more != null) {
            rows.removeView(more);
            more = null;
        }
        var items = data.optJSONArray("items");
        // The empty message appears only on a first page with no items, never on an empty appended
        // page.
        if (items.length() == 0 && !append) {
            ui.add(rows, ui.text(page.equals("merchant-team") ? "尚未添加协作成员"
                    : page.equals("merchant-team-shops") ? "暂无授权的协作店铺" : "暂无商品", 15, 0xff909090, false), 56);
        }
        for (int i = 0; i < items.length(); i += 1) {
            var item = items.optJSONObject(i);
            if (item == null) continue;
            // Opening a shop passes its id and type with the key "merchant-team-products", which
            // this class renders as the product shelf.
            if (page.equals("merchant-team-shops")) {
                NativeMessageUi.entry(ui, rows, item.optString("shop_name", "协作店铺"), "shop", () -> {
                    var destination = new Bundle();
                    destination.putString("shop_id", item.optString("shop_id"));
                    destination.putString("shop_type", item.optString("shop_type"));
                    host().show(create("merchant-team-products", destination), true);
                });
            } else if (page.equals("merchant-team")) {
                var account = item.optString("user_id");
                // This is the item's flag and hides the fragment's field of the same name inside
                // this branch.
                var active = item.optBoolean("active");
                NativeMessageUi.entry(ui, rows, "账号 " + account + " · " + (active ? "已授权" : "已停用"), "person", () ->
                        RightsPalette.dialog(host()).setTitle(active ? "停用协作权限？" : "恢复上下架协作？")
                                .setNegativeButton("取消", null)
                                .setPositiveButton(active ? "停用" : "恢复", (dialog, ignored) -> team(account, !active))
                                .show());
            } else {
                // Status "1" is on shelf and "0" is off shelf and editable; for example status "2"
                // gives online false and allowed false, so the tap only shows the message.
                var online = "1".equals(item.optString("status"));
                NativeMessageUi.entry(ui, rows, item.optString("title", "商品") + " · " + (online ? "已上架" : "已下架"), null, () -> {
                    var allowed = "0".equals(item.optString("status"));
                    if (!allowed && !online) {
                        state.setText("此商品审核状态不可修改");
                        return;
                    }
                    RightsPalette.dialog(host()).setTitle(online ? "下架这件商品？" : "上架这件商品？")
                            .setNegativeButton("取消", null)
                            .setPositiveButton(online ? "下架" : "上架", (dialog, ignored) -> shelf(item, online ? 0 : 1))
                            .show();
                });
            }
            NativeMessageUi.rule(ui, rows, 0);
        }
        // Each button captures its own "next_before" cursor, so an older button cannot request a
        // different page.
        if (data.optBoolean("has_more")) {
            var cursor = data.optString("next_before");
            more = ui.button("加载更多", false, () -> readPage(cursor, true));
            ui.add(rows, more, 48);
        }
    }

    private void add() {
        var input = ui.field("热爱账号", false, false);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        var dialog = RightsPalette.dialog(host()).setTitle("添加上下架协作")
                .setView(input).setNegativeButton("取消", null).setPositiveButton("授权", null).create();
        // Replacing the positive button's click listener after show keeps the dialog open when the
        // input is rejected.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            var account = input.getText().toString().trim();
            // Accepts 1 to 19 digits without a leading zero and refuses the user's own account;
            // "0123" fails and "42" passes.
            if (!account.matches("[1-9][0-9]{0,18}") || account.equals(owner.stamp.uid)) {
                input.setError("请填写其他有效账号");
                return;
            }
            dialog.dismiss();
            team(account, true);
        }));
        dialog.show();
        PageTheme.dialog(dialog);
    }

    private void team(String account, boolean value) {
        try {
            // A missing snapshot throws and ends up in the catch, so nothing is saved or sent.
            prepare("team-set", scoped().put("user_id", account).put("enabled", value)
                    .put("snapshot", data.getString("snapshot")));
        } catch (Exception e) {
            state.setText("请重新读取协作资料");
        }
    }

    private void shelf(org.json.JSONObject item, int status) {
        try {
            prepare("team-shelf", scoped().put("product_id", item.getString("id"))
                    .put("status", status).put("snapshot", item.getString("snapshot")));
        } catch (Exception e) {
            state.setText("请重新读取商品");
        }
    }

    /**
     * The request key is made once and stored both in the input and at the top of the record; the
     * record is saved before sending, so a resend, even after a restart, submits the same input
     * with the same key, and a failed save sends nothing.
     */
    private void prepare(String operation, org.json.JSONObject input) {
        if (busy || !current(generation)) return;
        try {
            input.put("request_key", PublicLiveRepository.key());
            pending = new JSONObject().put("operation", operation).put("input", input)
                    .put("request_key", input.getString("request_key"));
            journal.save(pending);
            send();
        } catch (Exception e) {
            state.setText("未能保存待确认记录，尚未提交");
        }
    }

    private void send() {
        if (busy || !current(generation)) return;
        int stamp = ++generation;
        busy = true;
        state.setText("正在保存…");
        // Sends whatever record is held in memory, which after a restart is the one read back in
        // load.
        repo.merchantPayment(pending.optString("operation"), pending.optJSONObject("input"),
                (ok, unconfirmed, result, code, feedback) -> {
                    if (!current(stamp)) return;
                    busy = false;
                    // An unconfirmed failure keeps the record for a resend, shown in place of the
                    // list so that no other change can overwrite the record. Any confirmed
                    // rejection lets the user drop the record and read the list again.
                    if (!ok) {
                        // An unconfirmed failure takes priority; otherwise a
                        // "TEAM_PERMISSION_DENIED" code gets its own text.
                        state.setText(unconfirmed ? "结果尚未确认，请恢复原修改" : "TEAM_PERMISSION_DENIED".equals(code)
                                ? "店铺协作授权已经变化" : "修改未完成，请重新核对");
                        if (!unconfirmed) {
                            ui.add(card(), ui.button("重新读取后核对", false, () -> {
                                try {
                                    // An empty object has no request key, so the next load reads
                                    // the list instead of offering a resume.
                                    journal.save(new JSONObject());
                                    pending = new JSONObject();
                                    readPage("0", false);
                                } catch (Exception e) {
                                    state.setText("恢复记录未能清理");
                                }
                            }), 48);
                        } else {
                            clear();
                            ui.add(card(), ui.button("恢复上次修改", false, this::send), 48);
                        }
                        return;
                    }
                    try {
                        // If clearing fails, the record keeps its request key, so the next load
                        // offers a resend with that same key.
                        journal.save(new JSONObject());
                        pending = new JSONObject();
                        readPage("0", false);
                    } catch (Exception e) {
                        state.setText("修改已收到，本机记录未能清理");
                    }
                });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs load again only after a stop has cleared active, and not while the status view is
        // missing.
        if (active || state == null) return;
        active = true;
        busy = false;
        load();
    }

    @Override
    public void onStop() {
        active = false;
        busy = false;
        // Bumping the generation turns every pending callback stale, and clearing busy lets the
        // next start issue a new request.
        generation += 1;
        super.onStop();
    }
}
