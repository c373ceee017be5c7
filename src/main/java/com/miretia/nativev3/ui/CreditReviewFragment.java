/*
 * Shows the governance review queue as cards and lets the user either dismiss a review or pass the
 * item to GovernanceUi.moderate. load() clears the body, posts "review_queue" and renders one card
 * per item. A generation counter, bumped by each load and by onDestroyView, makes replies from
 * superseded requests return without touching views. Dismissing asks for confirmation, posts
 * "dismiss_review" with the item's id, and reloads on success.
 */
package com.miretia.nativev3.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.miretia.nativev3.net.LegacyApiClient;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CreditReviewFragment extends Fragment {
    private MainActivity host;
    private Ui ui;
    private LinearLayout body;
    /**
     * Bumped by every load and by view destruction; a reply whose id differs is ignored.
     */
    private int generation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle saved) {
        host = (MainActivity) getActivity();
        ui = new Ui(host);
        LinearLayout root = ui.col();
        ui.add(root, ui.pageHeader("内容复核", () -> getFragmentManager().popBackStack()), 52);
        body = ui.col();
        body.setPadding(ui.d(16), ui.d(12), ui.d(16), ui.d(24));
        root.addView(ui.scroll(body), new LinearLayout.LayoutParams(-1, 0, 1));
        load();
        return root;
    }

    private void load() {
        final int id = ++generation;
        body.removeAllViews();
        ui.status(body, "正在读取待复核内容…");
        host.runtime().api.post("api_governance_v3.php", "review_queue", Collections.emptyMap(),
                result -> {
            // A reply to an older load or a detached page is ignored, so only the newest request
            // fills the body.
            if (!isAdded() || generation != id) {
                return;
            }
            body.removeAllViews();
            // A failed call or missing data shows the server message with a retry button that
            // calls load again.
            if (result.status != LegacyApiClient.Status.SUCCESS || result.data == null) {
                ui.status(body, result.message);
                ui.add(body, ui.button("重新读取", false, this::load), 48);
                return;
            }
            JSONArray items = result.data.optJSONArray("items");
            if (items == null || items.length() == 0) {
                ui.status(body, "暂无待复核内容");
                return;
            }
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.optJSONObject(index);
                // Entries that are not JSON objects are skipped silently.
                if (item == null) {
                    continue;
                }
                String kind = item.optString("kind");
                LinearLayout card = ui.card();
                card.setPadding(ui.d(16), ui.d(16), ui.d(16), ui.d(16));
                // Only "group" and "post" get their own labels; any other kind, including a
                // missing one, gets the third label.
                String target = kind.equals("group") ? "群聊" : (kind.equals("post") ? "社区动态" : "社区评论");
                ui.add(card, ui.text(target + " · UID " + item.optString("subject_uid"), 14, 0xFF909090, false), -2);
                ui.gap(card, 12);
                ui.add(card, ui.text(item.optString("content"), 16, 0xFFD6D6D6, false), -2);
                ui.gap(card, 12);
                ui.add(card, ui.text(item.optString("reason"), 13, 0xFF909090, false), -2);
                ui.gap(card, 14);
                LinearLayout actions = ui.row();
                Button dismiss = ui.button("确认无违规", false, () -> dismiss(item));
                // moderate receives the item's kind and content_id, a check that stays true only
                // while this load is the latest and the page is attached, and load for refreshing
                // the list.
                Button handle = ui.button("处理内容", true, () -> GovernanceUi.moderate(host, kind,
                        item.optString("content_id"), () -> isAdded() && id == generation, this::load));
                actions.addView(dismiss, new LinearLayout.LayoutParams(0, ui.d(44), 1));
                LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(0, ui.d(44), 1);
                gap.leftMargin = ui.d(10);
                actions.addView(handle, gap);
                ui.add(card, actions, 44);
                ui.add(body, card, -2);
                ui.gap(body, 12);
            }
        });
    }

    /**
     * Confirms first; nothing is sent unless the positive button is pressed.
     */
    private void dismiss(JSONObject item) {
        new AlertDialog.Builder(host).setTitle("确认无违规？")
                .setMessage("此操作只关闭复核记录，不扣信用分。")
                .setNegativeButton("取消", null).setPositiveButton("确认", (dialog, which) ->
                host.runtime().api.post("api_governance_v3.php", "dismiss_review",
                        Collections.singletonMap("review_id", item.optString("id")), result -> {
                    // Only attachment is checked here, not the generation, so a reply after a
                    // newer load still triggers a reload.
                    if (!isAdded()) {
                        return;
                    }
                    if (result.status != LegacyApiClient.Status.SUCCESS) {
                        host.notice("暂未完成", result.message);
                        return;
                    }
                    // Reloads the whole queue so the dismissed card disappears.
                    load();
                })).show();
    }

    @Override
    public void onDestroyView() {
        // Invalidates any pending review_queue reply so it never writes into the destroyed view.
        generation++;
        super.onDestroyView();
    }
}
