/*
 * Shows either a paged, searchable film catalog or a TV channel list, chosen by a "television"
 * argument, for the signed-in owner, then opens a title's episode list and starts playback. Every
 * read goes through request, which posts a form to one endpoint, checks the reply and hands its
 * data object to a callback that redraws the page. An epoch counter shared with the lifecycle
 * callbacks decides which replies still count: each new read, pause, view teardown and owner
 * change increments it, and replies carrying an older stamp are dropped. onPause records whether a
 * read was in flight so that onResume can replay it through resumeRead.
 */
package com.miretia.nativev3.ui.details;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.net.ReadTransport;
import com.miretia.nativev3.rtc.RtcSessionController;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.MediaPoster;
import com.miretia.nativev3.ui.NativeProgramPlayerActivity;

import com.miretia.nativev3.ui.Ui;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for session changes through SessionManager.Listener and for incoming calls through
 * RtcSessionController.Observer, so both can stop or interrupt the page.
 */
public final class NativeMediaCatalogPage extends DetailScreen implements SessionManager.Listener, RtcSessionController.Observer {
    private SessionManager sessions;
    private SessionManager.Capture owner;
    private OkHttpClient http;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Holds the calls of the current read; it is a concurrent set because network callbacks remove
     * entries off the main thread while main-thread code iterates and clears it.
     */
    private final Set<Call> readCalls = ConcurrentHashMap.newKeySet();
    private Call pending;
    private boolean loaded;
    private boolean registered;
    private boolean active;
    private boolean foreground;
    private boolean needsReload;
    private boolean reading;
    private Runnable resumeRead;
    /**
     * One daemon thread runs cancellation and client shutdown, so lifecycle callbacks on the main
     * thread only queue that work, and the thread never keeps the process alive.
     */
    private final static ExecutorService NETWORK_CLEANUP = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "miretia-media-network-cleanup");
        thread.setDaemon(true);
        return thread;
    });
    private static void cancelNetwork(Call call) {
        if (call != null) NETWORK_CLEANUP.execute(call::cancel);
    }
    /**
     * The nested finally blocks mean eviction still runs if cancelAll throws, and the dispatcher's
     * executor is still shut down if eviction throws.
     */
    private static void closeNetwork(OkHttpClient client) {
        if (client != null) NETWORK_CLEANUP.execute(() -> {
            try { client.dispatcher().cancelAll(); }
            finally {
                try { client.connectionPool().evictAll(); }
                finally { client.dispatcher().executorService().shutdown(); }
            }
        });
    }
    /**
     * Generation counter: a reply is accepted only while the value it captured at send time is
     * still the current one.
     */
    private int epoch;
    private String catalogOwner = "";
    /**
     * Last catalog reply, kept as a copy and reused as the placeholder only while catalogOwner
     * matches the current owner's uid.
     */
    private JSONObject catalogData;
    /**
     * Page is 1-based; pages comes from page_count and is never below 1.
     */
    private int page = 1;
    private int pages = 1;
    private String keyword = "";
    private static final String ENDPOINT = "https://media.example/api_native_media_read_v31.php";
    private static final String DISCLAIMER = "由互联网第三方提供服务，非热爱官方服务";
    public static NativeMediaCatalogPage create(boolean television) {
        NativeMediaCatalogPage page = new NativeMediaCatalogPage();
        Bundle bundle = new Bundle();
        bundle.putBoolean("television", television);
        page.setArguments(bundle);
        return page;
    }
    private boolean television() { return scope().getBoolean("television", false); }
    @Override protected String title() { return television() ? "电视直播" : "热爱影视"; }
    /**
     * Registration and client creation happen only on the first call; later calls reuse them. The
     * client gets its own dispatcher and connection pool, so closing it in onDestroyView leaves
     * the shared socket client alone. Redirects and automatic retries are off, with limits of 10 s
     * to connect, 25 s per read and 30 s per call.
     */
    @Override protected void load() {
        if (!registered) {
            sessions = host().runtime().sessions;
            owner = sessions.capture();
            sessions.addListener(this);
            registered = true;
            http = host().runtime().api.socketClient().newBuilder()
                    .dispatcher(new okhttp3.Dispatcher())
                    .connectionPool(new okhttp3.ConnectionPool()).followRedirects(false).followSslRedirects(false)
                    .retryOnConnectionFailure(false)
                    .connectTimeout(10, TimeUnit.SECONDS).readTimeout(25, TimeUnit.SECONDS)
                    .callTimeout(30, TimeUnit.SECONDS).build();
        }
        // These flags must be set before catalog runs, because request refuses to send unless the
        // page is active and in the foreground.
        active = true; foreground = true; loaded = true; needsReload = false;
        host().runtime().rtc.observe(this);
        catalog();
    }
    /**
     * Example: a reply stamped 3 that arrives after onPause has raised epoch to 4 fails here and
     * is ignored.
     */
    private boolean current(int expectedEpoch) {
        return active && foreground && expectedEpoch == epoch && isAdded() && getActivity() != null
                && sessions != null && sessions.current(owner);
    }
    /**
     * Each call first cancels the previous read, so at most one read is live. Example: with epoch
     * 5 a read takes stamp 6; a second read before the reply takes stamp 7, and the first reply
     * then fails current(6).
     */
    private void request(String action, FormBody.Builder form, Data callback) {
        if (!active || !foreground || sessions == null || !sessions.current(owner)) { state.setText("请重新登录后查看本人媒体权限"); return; }
        for (Call call : readCalls) cancelNetwork(call);
        readCalls.clear();
        cancelNetwork(pending);
        int stamp = ++epoch;
        reading = true;
        FormBody body = form.build();
        // Rebuilds the same form so the read can be repeated on retry or resume
        resumeRead = () -> {
            // body was built before "action" was appended, so the copy lacks it and the replayed
            // request adds it once, not twice.
            FormBody.Builder copy = new FormBody.Builder();
            for (int i = 0; i < body.size(); i++) copy.add(body.name(i), body.value(i));
            request(action, copy, callback);
        };
        clearRetry(); state.setText("");
        // The token is read when the request is built, so a replay sends whatever token the owner
        // holds at that moment.
        Request request = new Request.Builder().url(ENDPOINT)
                .header("Authorization", "Bearer " + owner.tokenForRequest()).header("Cache-Control", "no-store")
                .post(form.add("action", action).build()).build();
        ReadTransport.enqueue(http, request, readCalls, true, () -> current(stamp), new Callback() {
            @Override public void onFailure(Call call, IOException error) {
                // Callbacks run on a network thread; only the set is touched here, and all view
                // and state changes are posted to the main thread.
                readCalls.remove(call);
                main.post(() -> {
                if (!current(stamp)) return;
                pending = null; reading = false; state.setText("网络暂不可用，请重试"); retry(resumeRead);
                });
            }
            @Override public void onResponse(Call call, Response response) {
                readCalls.remove(call);
                // Responses larger than 2 MiB are treated as invalid
                JSONObject envelope; try (Response source = response) {
                    if (source.body() == null) throw new IOException();
                    okio.BufferedSource reader = source.body().source(); okio.Buffer raw = new okio.Buffer(); long total = 0;
                    // The body is read in 8192-byte chunks with a running total: 2,097,152 bytes
                    // pass, one more byte throws. Any read or parse failure leaves envelope null.
                    while (true) { long bytes = reader.read(raw, 8192); if (bytes == -1) break; total += bytes; if (total > 2097152) throw new IOException(); }
                    envelope = new JSONObject(raw.readUtf8());
                } catch (Exception error) { envelope = null; }
                JSONObject parsed = envelope;
                main.post(() -> {
                    // The stamp check comes first, so a stale reply never touches the UI; a
                    // missing envelope shows an error and offers a retry of the same read.
                    if (!current(stamp)) return; pending = null; reading = false; if (parsed == null) { state.setText("原媒体返回不完整，请稍后重试"); retry(resumeRead); return; }
                    // success must be the boolean true. The retry button is set up first, and the
                    // session is cleared only when error_code is AUTH_EXPIRED and this owner is
                    // still the current one.
                    if (!Boolean.TRUE.equals(parsed.opt("success"))) { state.setText(parsed.optString("msg", "服务暂不可用")); retry(resumeRead); if ("AUTH_EXPIRED".equals(parsed.optString("error_code"))) sessions.clearIfCurrent(owner); return; }
                    try {
                        JSONObject data = parsed.getJSONObject("data");
                        // Only read-only data belonging to the signed-in owner is accepted
                        if (!"miretia-native-media-read-v1".equals(data.getString("schema")) || !owner.stamp.uid.equals(data.getString("owner_uid")) || !Boolean.TRUE.equals(data.opt("read_only")) || !Boolean.FALSE.equals(data.opt("asset_operation_performed"))) throw new JSONException("scope");
                        state.setText("");
                        // An exception thrown inside the callback, such as the JSONExceptions from
                        // open, lands in the catch below and shows a message without a retry
                        // button.
                        callback.accept(data);
                    } catch (Exception error) { state.setText("节目暂不可用，请返回目录重试"); }
                });
            }
        });
    }
    private void catalog() {
        // The placeholder is drawn only on an empty page. A refresh from a drawn catalog keeps it
        // visible until the reply arrives, while an unknown or changed owner sees an empty list
        // marked pending.
        if (content.getChildCount() == 0) try {
            JSONObject cached = catalogData != null && owner != null && owner.stamp.uid.equals(catalogOwner) ? catalogData : new JSONObject().put("items", new JSONArray()).put("pending", true);
            drawCatalog(cached);
        } catch (Exception ignored) { }
        // TV reads send no page or keyword.
        FormBody.Builder form = new FormBody.Builder(); if (!television()) form.add("page", Integer.toString(page)).add("keyword", keyword);
        // Storing a copy keeps the cached catalog apart from the object drawCatalog receives.
        request(television() ? "tv_catalog" : "movies_catalog", form, data -> { catalogData = new JSONObject(data.toString()); catalogOwner = owner.stamp.uid; drawCatalog(data); });
    }
    private void drawCatalog(JSONObject data) throws Exception {
        clear(); state.setText("");
        LinearLayout notice = card(); ui.add(notice, ui.text("限时免费 · 全部用户可看", 18, Ui.INK, true), -2); ui.gap(notice, 6); ui.add(notice, ui.text(DISCLAIMER, 12, Ui.MUTED, false), -2);
        if (!television()) {
            LinearLayout search = ui.row(); EditText field = ui.field("搜索电影、电视剧、综艺", false, false); field.setText(keyword); field.setImeOptions(EditorInfo.IME_ACTION_SEARCH); search.addView(field, new LinearLayout.LayoutParams(0, ui.d(48), 1)); search.addView(ui.button("搜索", false, () -> search(field)), new LinearLayout.LayoutParams(ui.d(72), ui.d(48))); ui.add(content, search, 48);
            field.setOnEditorActionListener((view, action, event) -> { if (action == EditorInfo.IME_ACTION_SEARCH) { search(field); return true; } return false; }); ui.gap(content, 12);
        }
        LinearLayout head = ui.row(); head.addView(ui.text(television() ? "电视频道" : "影视精选", 18, Ui.INK, true), new LinearLayout.LayoutParams(0, ui.d(44), 1)); head.addView(ui.button("刷新", false, this::catalog)); ui.add(content, head, 44);
        // The pending check runs after the header is drawn, so the placeholder shows the notice,
        // search and refresh row but no grid items, pager or hint.
        LinearLayout grid = card(); JSONArray items = data.getJSONArray("items"); if (data.optBoolean("pending")) return;
        if (items.length() == 0) { ui.add(grid, ui.text("暂无可用内容，试试搜索或稍后刷新", 14, Ui.MUTED, false), -2); return; }
        int columns = television() ? 2 : 3; LinearLayout row = null;
        // At most 60 items are read. Skipped entries do not advance shown, so with 3 columns new
        // rows start at shown 0, 3 and 6 and leave no holes.
        for (int index = 0, shown = 0; index < Math.min(items.length(), 60); index++) {
            JSONObject item = items.getJSONObject(index); String id = item.getString("id"); String name = item.getString("name");
            if (name.isEmpty() || id.isEmpty() || television() && !item.optBoolean("available", true)) continue;
            if (shown % columns == 0) { row = ui.row(); row.setGravity(Gravity.TOP); ui.add(grid, row, -2); ui.gap(grid, 12); }
            shown++;
            LinearLayout cell = ui.col(); cell.setPadding(ui.d(5), ui.d(6), ui.d(5), ui.d(6));
            cell.setContentDescription(name + "，限时免费"); cell.setBackground(ui.bg(Ui.SURFACE, 8, false)); cell.setOnClickListener(view -> open(id));
            if (!television()) {
                MediaPoster poster = new MediaPoster(getActivity());
                // Example: if widthPixels / ui.d(1) is 360, available is (360 − 76) / 3 = 94 and
                // the poster height is 94 × 3 / 2 = 141; narrower screens still get at least 108.
                int available = (getResources().getDisplayMetrics().widthPixels / ui.d(1) - 76) / 3;
                // The poster is given the same liveness test as replies, minus the epoch.
                ui.add(cell, poster, Math.max(108, available * 3 / 2)); poster.load(item.optString("poster"), () -> active && foreground && isAdded() && sessions != null && sessions.current(owner)); ui.gap(cell, 8);
            }
            TextView title = ui.text(name, television() ? 16 : 13, Ui.INK, true); title.setMaxLines(2); title.setEllipsize(android.text.TextUtils.TruncateAt.END);
            ui.add(cell, title, television() ? 48 : 40);
            TextView badge = ui.text(television() ? "直播 · 限时免费" : item.optString("remarks"), 11, Ui.MUTED, false); badge.setSingleLine(true); badge.setEllipsize(android.text.TextUtils.TruncateAt.END); ui.add(cell, badge, 22);
            row.addView(cell, new LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        } if (row != null) while (row.getChildCount() < columns) row.addView(new android.view.View(getActivity()), new LinearLayout.LayoutParams(0, 1, 1));
        if (!television()) {
            // Previous and next buttons appear only when another page exists on that side.
            pages = Math.max(1, data.optInt("page_count", 1)); LinearLayout nav = ui.row(); if (page > 1) nav.addView(ui.button("上一页", false, () -> { page--; catalog(); }));
            nav.addView(ui.text("  " + page + " / " + pages + "  ", 13, Ui.MUTED, false)); if (page < pages) nav.addView(ui.button("下一页", false, () -> { page++; catalog(); })); ui.add(content, nav, 48);
        } hint(DISCLAIMER);
    }
    private void search(EditText field) {
        // A rejected keyword leaves keyword and page unchanged; an accepted one restarts at page
        // 1.
        String next = field.getText().toString().trim(); if (next.length() > 80) { state.setText("关键词最多80个字"); return; } keyword = next; page = 1; catalog();
    }
    
    private void open(String id) {
        // Films send "id" and TV sends "channel". Any validation failure below reaches request's
        // catch, and the page keeps its current view.
        request(television() ? "tv_play" : "movie_play", new FormBody.Builder().add(television() ? "channel" : "id", id), data -> {
            JSONArray episodes = data.getJSONArray("episodes");
            if (episodes.length() == 0) throw new JSONException("empty");
            // Films require free_play_enabled; TV channels skip this check.
            if (!data.optBoolean("free_play_enabled") && !television()) throw new JSONException("free policy missing");
            java.util.ArrayList<String> names = new java.util.ArrayList<>();
            java.util.ArrayList<String> urls = new java.util.ArrayList<>();
            // Reads at most 1000 episodes and drops any whose URL fails safeUrl; names and urls
            // grow together, so indexes stay paired.
            for (int i = 0; i < Math.min(episodes.length(), 1000); i++) {
                JSONObject episode = episodes.getJSONObject(i);
                String url = episode.getString("url");
                if (safeUrl(url)) {
                    names.add(episode.optString("name", "正片"));
                    urls.add(url);
                }
            }
            if (urls.isEmpty()) throw new JSONException("no playable episodes");
            String[] playNames = names.toArray(new String[0]);
            String[] playUrls = urls.toArray(new String[0]);
            String title = data.getString("name");
            clear();
            LinearLayout detail = card();
            ui.add(detail, ui.text(title, 22, Ui.INK, true), -2);
            ui.gap(detail, 8);
            ui.add(detail, ui.text("限时免费 · 无需购买", 13, Ui.ACCENT, false), -2);
            ui.gap(detail, 8);
            ui.add(detail, ui.button(television() ? "播放直播" : "立即播放", true, () -> launch(title, playNames, playUrls, 0)), 48);
            ui.add(detail, ui.button("返回目录", false, this::catalog), 44);
            hint(DISCLAIMER);
            LinearLayout list = card();
            ui.add(list, ui.text(television() ? "直播频道" : "选集 · " + playNames.length + " 集", 16, Ui.INK, true), -2);
            for (int index = 0; index < playNames.length; index++) {
                final int selected = index;
                ui.add(list, ui.item(playNames[index], "免费在线播放", "videocam", () -> launch(title, playNames, playUrls, selected)), -2);
                ui.line(list);
            }
            // TV opens straight into the first channel after its list is drawn.
            if (television()) launch(title, playNames, playUrls, 0);
        });
    }
    private void launch(String title, String[] names, String[] urls, int index) {
        // The current epoch is passed, so no stamp is compared: playback starts only while the page
        // is active, in the foreground, attached and under the same signed-in owner.
        if (!current(epoch)) return;
        // Playback is refused while a call is active.
        if (host().runtime().rtc.active()) { state.setText("请结束通话后播放"); return; }
        try { NativeProgramPlayerActivity.openPlaylist(host(), owner, title, names, urls, index, television(), 0); } catch (RuntimeException ignored) { state.setText("暂不能启动播放，请重试"); }
    }
    // Accepts only plain https URLs on a public named host
    private static boolean safeUrl(String value) {
        try {
            Uri uri = Uri.parse(value); String host = uri.getHost();
            // The URL must be shorter than 8192 characters and have no user info, no fragment, and
            // no port other than 443. The host must contain a dot, must not be written only in
            // digits and dots, and must not be localhost or end in .local.
            return value.length() < 8192 && "https".equals(uri.getScheme()) && uri.getUserInfo() == null && uri.getFragment() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443) && host != null && host.contains(".") && !host.matches("[0-9.]+") && !host.endsWith(".local") && !host.equals("localhost");
        } catch (Exception error) { return false; }
    }
    /**
     * Only shows a message; no state changes.
     */
    @Override public void incoming() { if (state != null) state.setText("来电已暂停节目播放"); }
    /**
     * When the owner is no longer current, clearing active stops new requests and resume replays,
     * and the epoch bump drops replies already on their way.
     */
    @Override public void changed() { if (sessions != null && !sessions.current(owner)) { active = false; epoch++; cancelNetwork(pending); if (state != null) state.setText("账号状态已变化，请重新进入媒体页面"); } }
    /**
     * needsReload remembers whether a read was cut off; the epoch bump makes replies arriving
     * after the pause fail their stamp check.
     */
    @Override public void onPause() { needsReload = reading; reading = false; foreground = false; epoch++; for (Call call : readCalls) cancelNetwork(call); readCalls.clear(); cancelNetwork(pending); pending = null; super.onPause(); }
    /**
     * Replays the interrupted read if there is one, otherwise reloads the catalog.
     */
    @Override public void onResume() { super.onResume(); foreground = true; if (loaded && needsReload && active) { needsReload = false; if (resumeRead != null) resumeRead.run(); else catalog(); } }
    /**
     * Tearing down in this order (cancel, bump the epoch, detach, unregister, close the client,
     * clear owner and sessions) makes late posted replies fail current before they reach the
     * nulled fields.
     */
    @Override public void onDestroyView() {
        for (Call call : readCalls) cancelNetwork(call);
        readCalls.clear();
        active = false; foreground = false; epoch++; cancelNetwork(pending); pending = null;
        if (getActivity() != null) host().runtime().rtc.detach(this);
        if (registered) { sessions.removeListener(this); registered = false; }
        OkHttpClient old = http; http = null; closeNetwork(old); owner = null; sessions = null; super.onDestroyView();
    } private interface Data { void accept(JSONObject value) throws Exception; }
}
