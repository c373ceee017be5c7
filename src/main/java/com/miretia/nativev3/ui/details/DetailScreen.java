/*
 * Builds a dark-themed detail page that fetches one JSON payload per read and hands it to a
 * subclass to render into a shared content column. onCreateView assembles the header, a status
 * line and a scrolling body, then calls load only when a session capture exists. Subclasses call
 * read, which stamps each request with a generation number and drops any callback that arrives
 * after a newer read, a view rebuild or a session change. For a few page classes, recent
 * successful payloads are cached per session and replayed at once before the network reply. The
 * scroll position saved in onPause is restored on the next view once content is tall enough.
 */
package com.miretia.nativev3.ui.details;

import android.app.Fragment;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.miretia.nativev3.domain.DecimalAmount;
import com.miretia.nativev3.domain.DisplayNumbers;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.MainActivity;
import com.miretia.nativev3.ui.NativeMessageUi;
import com.miretia.nativev3.ui.ReadErrorText;
import com.miretia.nativev3.ui.Ui;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public abstract class DetailScreen extends Fragment {
    /**
     * Throwing from accept on a network reply shows a refresh error with a retry button; throwing
     * on a cached replay only discards that cached entry.
     */
    protected interface DataHandler { void accept(JSONObject data) throws Exception; }

    protected Ui ui;
    protected LinearLayout body;
    protected LinearLayout content;
    private LinearLayout scrollBody;
    protected TextView state;
    private Button retry;
    private ScrollView scroller;
    private int savedScrollY;
    private boolean restoringScroll;
    /**
     * Scroll and cache owners are "uid:generation" strings, so a new login or session generation
     * resets the saved scroll and empties the cache.
     */
    private String scrollOwner = "";
    private final LinkedHashMap<String, DisplayCopy> displayCopies = new LinkedHashMap<>();
    private String displayOwner = "";
    // Cached copy is kept as JSON text so every reuse hands out a fresh object.
    private static final class DisplayCopy {
        final long at = SystemClock.elapsedRealtime();
        final String json;
        DisplayCopy(JSONObject value) { json = value.toString(); }
    }

    protected abstract String title();
    protected boolean nativeStyle() { return true; }
    protected abstract void load();
    /**
     * onCreateView reassigns scrollBody, so a binding made before it is overwritten. A later
     * binding moves where retry buttons go and makes callbacks from reads started before it be
     * ignored.
     */
    protected final void bindReadContainer(LinearLayout container) { scrollBody = container; }

    /**
     * Caching applies only to subclasses whose class name ends with one of the three nested names
     * or contains "HistoryPages$"; every other page always waits for the network.
     */
    private boolean cacheDisplay() {
        String name = getClass().getName();
        return name.endsWith("AssetPages$Ledger") || name.endsWith("AssetPages$Wallet") || name.endsWith("FundsPages$Orders") || name.contains("HistoryPages$");
    }

    protected MainActivity host() { return (MainActivity) getActivity(); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        ui = new Ui(getActivity());
        body = ui.col();
        body.setFocusableInTouchMode(true);
        body.setPadding(ui.d(nativeStyle() ? 0 : 20), 0, ui.d(nativeStyle() ? 0 : 20), 0);
        body.setBackgroundColor(0xFF111111);
        LinearLayout header = nativeStyle() ? NativeMessageUi.header(host(), ui, title()) : ui.pageHeader(title(), () -> getFragmentManager().popBackStack());
        if (nativeStyle()) ui.touch(header.getChildAt(0), 0xFF111111, 12);
        ui.add(body, header, nativeStyle() ? 52 : 48); ui.gap(body, 12);
        scrollBody = ui.col(); scrollBody.setPadding(0, 0, 0, ui.d(24));
        state = ui.status(scrollBody, "");
        // The status line is only shown while it holds a message.
        state.setVisibility(View.GONE);
        state.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (state != null) state.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
            }
            @Override public void afterTextChanged(Editable editable) {}
        });
        state.setPadding(ui.d(16), 0, ui.d(16), 0);
        content = insetActionsColumn();
        ui.add(scrollBody, content, ViewGroup.LayoutParams.WRAP_CONTENT);
        scroller = new ScrollView(getActivity()) {
            @Override public boolean onInterceptTouchEvent(MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) restoringScroll = false;
                return super.onInterceptTouchEvent(event);
            }
        }; scroller.setBackgroundColor(0xFF111111); scroller.setFillViewport(true); scroller.setVerticalScrollBarEnabled(false); scroller.setClipToPadding(false);
        scroller.addView(scrollBody, new FrameLayout.LayoutParams(-1, -2));
        scroller.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        // Zero height with weight 1 lets the scroller fill whatever the header and gap leave.
        body.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1));
        SessionManager.Capture capture = host().runtime().sessions.capture();
        String owner = capture == null ? "" : capture.stamp.uid + ":" + capture.stamp.generation;
        // Fields live on the fragment instance, so they survive view recreation; a different owner
        // discards a position saved for another session.
        if (!owner.equals(scrollOwner)) { savedScrollY = 0; scrollOwner = owner; }
        restoringScroll = savedScrollY > 0;
        // Restoring waits until the content is tall enough to reach the saved offset. For example,
        // with savedScrollY 800 and a 1200 px viewport, it scrolls once the content is at least
        // 2000 px tall, then stops watching. A touch-down in the scroller cancels it first.
        scrollBody.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (!restoringScroll || scroller == null) return;
            if (bottom - top >= savedScrollY + scroller.getHeight()) { scroller.scrollTo(0, savedScrollY); restoringScroll = false; }
        });
        // Without a session, load is skipped and only the re-login message is shown.
        if (capture != null) load(); else state.setText("请重新登录后查看本人记录");
        return body;
    }

    protected int generation;
    protected boolean requesting;

    protected void read(String surface, String action, Map<String, String> values, DataHandler handler) {
        MainActivity activity = host();
        if (!isAdded() || activity == null || state == null) return;
        SessionManager.Capture capture = activity.runtime().sessions.capture();
        if (capture == null) { requesting = false; state.setText("请重新登录后查看本人记录"); return; }
        String scope = capture.stamp.uid + ":" + capture.stamp.generation;
        if (!scope.equals(displayOwner)) { displayCopies.clear(); displayOwner = scope; }
        // Sorting the parameters makes the key independent of insertion order, for example
        // "s/a{id=7, page=1}" either way.
        String copyKey = surface + "/" + action + new TreeMap<>(values);
        DisplayCopy cached = cacheDisplay() ? displayCopies.get(copyKey) : null;
        // A hit younger than 120 seconds is rendered immediately from a fresh parse; the network
        // request below still runs and overwrites it.
        if (cached != null && SystemClock.elapsedRealtime() - cached.at < 120_000L) {
            try { handler.accept(new JSONObject(cached.json)); } catch (Exception exception) { displayCopies.remove(copyKey); }
        }
        final LinearLayout sentBody = scrollBody, sentContent = content;
        // Clearing the status text hides it through the watcher; bumping generation invalidates
        // any reply still in flight.
        int request = ++generation; requesting = true; state.setText(""); clearRetry();
        try { activity.runtime().api.post(surface, action, values, result -> {
            // The reply is dropped if the fragment was detached or re-hosted, a newer read
            // started, the view was rebuilt or rebound, or the captured session is no longer
            // current.
            if (!isAdded() || host() != activity || request != generation || sentBody == null || scrollBody != sentBody
                    || content != sentContent
                    || !activity.runtime().sessions.current(capture)) return;
            requesting = false;
            if (result.status != LegacyApiClient.Status.SUCCESS || result.data == null) { state.setText(ReadErrorText.message(result.message)); retry(() -> read(surface, action, values, handler)); return; }
            try {
                handler.accept(result.data);
                // Only payloads under 262144 characters of JSON text are cached. Eviction removes
                // the oldest inserted key until at most 8 remain; re-putting an existing key keeps
                // its original position.
                if (cacheDisplay() && result.data.toString().length() < 262144) {
                    displayCopies.put(copyKey, new DisplayCopy(result.data));
                    while (displayCopies.size() > 8) displayCopies.remove(displayCopies.keySet().iterator().next());
                }
                // The handler may itself start another read; in that case the newer request's
                // status is left alone.
                if (request == generation) state.setText("");
            } catch (Exception render) { state.setText("暂时无法刷新完整内容，请重试。"); retry(() -> read(surface, action, values, handler)); }
        }); }
        catch (IllegalStateException missing) { requesting = false; state.setText("请重新登录后查看本人记录"); }
        catch (IllegalArgumentException missingSurface) { requesting = false; state.setText("当前服务尚未接通，请稍后重新读取"); retry(() -> read(surface, action, values, handler)); }
    }

    /**
     * Full-width TextViews get at least 16 dp side margins and EditTexts are styled as they are
     * added. Parameters of other types are converted to LinearLayout ones first.
     */
    private LinearLayout insetActionsColumn() {
        LinearLayout column = new LinearLayout(getActivity()) {
            @Override public void addView(View child, int index, ViewGroup.LayoutParams requested) {
                LinearLayout.LayoutParams params = requested instanceof LinearLayout.LayoutParams
                        ? (LinearLayout.LayoutParams) requested : new LinearLayout.LayoutParams(requested);
                if (child instanceof TextView && params.width == -1) {
                    params.leftMargin = Math.max(params.leftMargin, ui.d(16));
                    params.rightMargin = Math.max(params.rightMargin, ui.d(16));
                }
                if (child instanceof EditText) ui.styleField((EditText) child);
                super.addView(child, index, params);
            }
        };
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    protected void clearRetry() { if (retry != null) {
        if (retry.getParent() instanceof ViewGroup) ((ViewGroup) retry.getParent()).removeView(retry);
        retry = null; } }

    protected void retry(Runnable again) {
        if (!isAdded() || scrollBody == null) return;
        // Taps are ignored while a request is outstanding, so repeated taps do not stack requests.
        clearRetry(); retry = ui.button("重试", false, () -> { if (!requesting) again.run(); });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, ui.d(48));
        params.topMargin = ui.d(8); if (nativeStyle()) { params.leftMargin = ui.d(16); params.rightMargin = ui.d(16); }
        scrollBody.addView(retry, params);
    }

    protected void clear() { content.removeAllViews(); clearRetry(); }

    /**
     * Native style adds an inset rounded card followed by a 12 dp gap. The other style adds a flat
     * row, then a divider between 16 dp gaps.
     */
    protected LinearLayout card() {
        LinearLayout row;
        if (nativeStyle()) {
            row = ui.col(); row.setPadding(ui.d(16), ui.d(10), ui.d(16), ui.d(10));
            row.setBackground(ui.bg(0xFF181818, 10, false));
            LinearLayout.LayoutParams list = new LinearLayout.LayoutParams(-1, -2);
            list.leftMargin = list.rightMargin = ui.d(16);
            content.addView(row, list); ui.gap(content, 12);
        } else {
            row = ui.col(); row.setPadding(0, ui.d(8), 0, ui.d(8));
            row.setBackgroundColor(0xFF111111); ui.add(content, row, -2);
            ui.gap(content, 16); ui.line(content); ui.gap(content, 16);
        }
        return row;
    }

    protected void fact(LinearLayout parent, String label, String value) { ui.add(parent, ui.factRow(label, value), -2); }
    protected void hint(String value) { TextView view = ui.text(value, 12, 0xFF909090, false); view.setPadding(0, ui.d(4), 0, ui.d(8)); ui.add(content, view, -2); ui.gap(content, 8); }
    protected void nav(LinearLayout parent, String title, String subtitle, String target, Bundle bundle) {
        // Navigation runs only while the fragment is added and resumed, so taps during a
        // transition do nothing.
        LinearLayout row = ui.item(title, subtitle, null, () -> { MainActivity activity = host(); if (isAdded() && isResumed() && activity != null) activity.openDetail(target, bundle); });
        // Rows placed directly in content get 16 dp side padding; rows inside a card rely on the
        // card's own padding.
        int inset = parent == content ? ui.d(16) : 0; row.setPadding(inset, ui.d(7), inset, ui.d(7)); ui.add(parent, row, -2);
    }
    protected void empty(String value) { LinearLayout box = card(); ui.add(box, ui.text(value, 15, 0xFF909090, false), -2); }
    protected Bundle scope() { return getArguments() == null ? new Bundle() : getArguments(); }
    /**
     * Arguments alternate key, value; an odd count reads one past the end on the last key. A
     * repeated key keeps its first position but takes the later value.
     */
    protected static Map<String, String> fields(String... pairs) { Map<String, String> out = new LinkedHashMap<>(); for (int i = 0; i < pairs.length; i += 2) out.put(pairs[i], pairs[i + 1]); return out; }
    protected static Bundle args(String key, String value) { Bundle out = new Bundle(); out.putString(key, value); return out; }
    protected static String text(JSONObject source, String key) { Object value = source.opt(key); return value == null || value == JSONObject.NULL ? "未返回" : String.valueOf(value); }
    /**
     * A missing or JSON-null value gives the not-returned text, and an unparsable one gives the
     * format-check text instead of throwing.
     */
    protected static String decimal(JSONObject source, String key) { Object value = source.opt(key); if (value == null || value == JSONObject.NULL) return "未返回"; try { return DisplayNumbers.plain(DecimalAmount.parse(String.valueOf(value)).plain()); } catch (Exception invalid) { return "格式待核对"; } }
    /**
     * Unknown codes made only of letters, digits, underscores or hyphens show the generic pending
     * text; any other text is shown unchanged, and empty gets the no-status text.
     */
    protected static String status(String value) { switch (value) { case "active": return "有效"; case "canceled": case "cancelled": return "已取消"; case "closed": return "已关闭"; case "completed": case "done": case "succeeded": return "已完成"; case "pending": return "待处理"; case "refunded": return "已退款"; case "rejected": return "未通过"; case "draft": return "草稿"; case "approved": return "已通过"; case "failed": return "未完成"; case "expired": return "已过期"; case "pending_pay": return "待付款"; case "pending_review": return "待审核"; case "paid": return "已标记付款"; case "delivered": return "已交付"; case "processing": return "处理中"; default: return value.isEmpty() ? "暂无状态" : value.matches("[a-zA-Z0-9_-]+") ? "待确认" : value; } }

    /**
     * Saves the offset before the view can be destroyed so the next onCreateView can restore it.
     */
    @Override public void onPause() { if (scroller != null) savedScrollY = scroller.getScrollY(); NativeMessageUi.dismissKeyboard(host()); super.onPause(); }
    /**
     * Bumping generation and nulling scrollBody make every in-flight reply fail the checks in
     * read; scroller is nulled so the layout listener stops restoring.
     */
    @Override public void onDestroyView() { generation++; requesting = false; retry = null; scroller = null; scrollBody = null; super.onDestroyView(); }
}
