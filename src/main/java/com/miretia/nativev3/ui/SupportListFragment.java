/*
 * Shows a paged, filterable list of support records for the signed-in user, with one status label
 * per record that can be refreshed after its detail page is opened. The view built in onCreateView
 * is kept in retained and reused while the activity and session capture still match; otherwise it
 * is rebuilt and a new session capture is taken. reset starts a fresh listing, and load fetches
 * one page of 30 using the before cursor, adding only ids not yet shown. A generation counter,
 * bumped by reset, onStop and onDestroyView, makes callbacks from older requests drop their
 * results.
 */
package com.miretia.nativev3.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.session.SessionManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SupportListFragment extends Fragment {
    /**
     * Maps each shown record id to its status TextView, so onStart can update one label in place
     * after a detail lookup.
     */
    private final Map<Long, TextView> statusLabels = new HashMap<>();
    private Ui ui;
    private LinearLayout body;
    private LinearLayout rows;
    private TextView status;
    private Button more;
    private boolean busy;
    private boolean done;
    /**
     * Set in onStop when a page request was still in flight; that request's callback is dropped by
     * the generation bump, so onStart requests the page again.
     */
    private boolean refreshAfterStop;
    /**
     * Id of the record whose detail page was last opened; zero means no status refresh is pending.
     */
    private long detailToRefresh;
    private int generation;
    private long lastRead;
    /**
     * Paging cursor sent to list; the empty string requests the first page.
     */
    private String before = "";
    /**
     * Filter value sent to list; the empty string means all kinds.
     */
    private String kind = "";
    /**
     * Ids already rendered in this listing, so overlapping pages do not add duplicate rows.
     */
    private final Set<Long> seen = new HashSet<>();
    private View retained;
    /**
     * Session capture that the current view and data belong to; it is checked before the view is
     * reused and again in every callback.
     */
    private SessionManager.Capture boundOwner;

    private MainActivity host() { return (MainActivity) getActivity(); }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        // Reuse needs the same session to still be current and the view to have been made for this
        // activity instance, because a view from an earlier activity holds that activity's
        // context.
        if (retained != null && boundOwner != null
                && host().runtime().sessions.current(boundOwner)
                && retained.getContext() == getActivity()) {
            // A View can have only one parent, so it is detached from its old container before
            // being returned.
            if (retained.getParent() instanceof ViewGroup)
                ((ViewGroup) retained.getParent()).removeView(retained);
            return retained;
        }
        boundOwner = host().runtime().sessions.capture();
        statusLabels.clear();
        ui = new Ui(getActivity());
        body = ui.col();
        body.setPadding(ui.d(16f), ui.d(8f), ui.d(16f), ui.d(24f));
        body.setBackgroundColor(0xFF111111);
        ui.add(body, ui.pageHeader("受理情况", () -> getFragmentManager().popBackStack()), 48);
        ui.gap(body, 16);
        LinearLayout filters = ui.row();
        // labels and values are parallel arrays: tapping filter i sets kind to values[i] and
        // restarts the listing.
        String[] labels = {"全部", "问题", "意见", "历史"}; String[] values={"","problem","idea","legacy"};
        for (int i=0;i<labels.length;i++) {
            String value=values[i]; Button b = ui.button(labels[i], false, ()->{kind=value;reset();});
            filters.addView(b,new LinearLayout.LayoutParams(0,ui.d(48f),1));
        }
        ui.add(body, filters, 48);
        status = ui.status(body, "");
        rows = ui.col(); ui.add(body, rows, -2);
        more = ui.button("加载更多", false, this::load);
        ui.add(body, more, 48);
        reset();
        retained = ui.scroll(body); return retained;
    }
    /**
     * Bumping generation discards any pending page, and clearing busy lets the load at the end run
     * even if the old request never returned; the more button's handler is set back to load
     * because a stalled cursor swaps it for reset.
     */
    private void reset() { generation++; before=""; done=false; busy=false; seen.clear(); statusLabels.clear(); rows.removeAllViews(); more.setVisibility(View.VISIBLE); more.setText("加载更多"); more.setOnClickListener(v -> load()); load(); }
    private void load() {
        // busy blocks a second concurrent page and done stops requests after the last page; token
        // records which listing this request belongs to.
        if (busy || done) return; busy = true; int token=generation; status.setText("正在读取本人记录…"); more.setEnabled(false);
        host().runtime().support.list(before, 30, kind, "", (ok, network, json, message) -> {
            // The result is dropped if the fragment is detached, a newer listing has started, or
            // the session changed since the view was built.
            if (!isAdded() || token!=generation || !host().runtime().sessions.current(boundOwner)) return;
            busy=false; lastRead=SystemClock.elapsedRealtime(); more.setEnabled(true);
            // On failure before is left unchanged, so the retry button requests the same page
            // again.
            if (!ok || json == null) { status.setText(message); more.setText("重新读取"); more.setVisibility(View.VISIBLE); return; }
            JSONArray items = json.optJSONArray("items");
            if (items == null) { status.setText("记录暂未完整返回，请重试"); more.setText("重新读取"); more.setVisibility(View.VISIBLE); return; }
            for (int i=0;i<items.length();i++) { JSONObject item=items.optJSONObject(i); if(item==null) continue;
                // A missing id reads as 0 through optLong, so it is skipped with other
                // non-positive ids, as are ids that seen.add reports as already present.
                long id=item.optLong("id"); if(id<=0||!seen.add(id)) continue; LinearLayout row = ui.card();
                // Remembering the id lets onStart refresh this row's status after the detail page
                // is closed.
                ui.add(row, ui.item(item.optString("content"), null, "compose", () -> { detailToRefresh=id; host().show(SupportDetailFragment.create(id), true); }), -2);
                TextView label=ui.text(statusName(item.optString("workflow_status")),13,0xFF909090,false); statusLabels.put(id,label); ui.add(row,label,-2); ui.add(rows,row,-2); ui.gap(rows,12);
            }
            // A missing has_more counts as false and ends paging; a missing or JSON null
            // next_before becomes the empty string, and any other value, number or text, is turned
            // into a string.
            done = !json.optBoolean("has_more"); String was=before; Object next=json.opt("next_before"); before=next==null||next==JSONObject.NULL?"":String.valueOf(next);
            // A cursor that is missing, zero or unchanged while more pages remain means paging can no longer continue.
            if (!done && (before.isEmpty() || before.equals("0") || before.equals(was))) { status.setText("分页状态已变化，请重新读取列表"); done=false; more.setText("重新读取列表"); more.setOnClickListener(v -> reset()); }
            else { status.setText(rows.getChildCount()==0?"暂无受理记录":(done?"已读取到当前列表末尾":"")); }
            more.setVisibility(done?View.GONE:View.VISIBLE);
        });
    }
    public static String statusName(String v) { switch(v){case "pending":return"待处理";case "replied":return"已回复";case "waiting_for_info":return"待补充材料";case "resolved":return"本人确认解决";case "awaiting_confirmation":return"待本人确认";case "processing":return"处理中";case "reopened":return"已重新打开";default:return v;}}
    /**
     * Bumping generation discards the in-flight page's callback, and refreshAfterStop records it
     * so onStart can request it again.
     */
    @Override public void onStop(){generation++; refreshAfterStop=busy; busy=false;super.onStop();}
    @Override public void onStart(){super.onStart();
        // If another session became current while stopped, the rows and label map are cleared and
        // retained is dropped, so the next onCreateView rebuilds for the new session.
        if(boundOwner!=null&&!host().runtime().sessions.current(boundOwner)) {
            if(rows!=null)rows.removeAllViews(); statusLabels.clear();retained=null;return;}
        // load reuses the current before cursor, so the interrupted page is requested again
        // instead of a fresh listing.
        if(refreshAfterStop&&rows!=null){refreshAfterStop=false;load();}
        // Fetches the one record whose detail page was opened and updates its label only when the
        // returned feedback has the same id and belongs to the captured user; a changed generation
        // or session drops the result.
        if(detailToRefresh>0){long id=detailToRefresh;detailToRefresh=0;int g=generation;host().runtime().support.detail(id,(ok,n,j,m)->{if(!isAdded()||g!=generation||!host().runtime().sessions.current(boundOwner))return;if(ok&&j!=null){JSONObject f=j.optJSONObject("feedback");TextView label=statusLabels.get(id);if(f!=null&&f.optLong("id")==id&&boundOwner.stamp.uid.equals(f.optString("owner_uid"))&&label!=null)label.setText(statusName(f.optString("workflow_status")));}});}
    }
    /**
     * Callbacks that arrive after the view is torn down see a changed generation and leave the old
     * widgets alone.
     */
    @Override public void onDestroyView(){generation++;super.onDestroyView();}
}
