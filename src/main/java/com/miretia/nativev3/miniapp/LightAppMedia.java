/*
 * Fetches TV and film catalogs and program details for a light app from a media endpoint, checks
 * the answer, and opens a program player for a chosen episode. request() checks the app's
 * permission and inputs, then posts a form with the session token. It hands a checked data object
 * to deliver(), which passes it back on the UI thread only while the session and activity are
 * still live. play() builds on request(), picks an episode URL, checks it with safeUrl() and opens
 * the player through show(). The generation counter, bumped by play() and close(), makes answers
 * to superseded play calls be dropped.
 */
package com.miretia.nativev3.miniapp;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.widget.VideoView;

import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.NativeProgramPlayerActivity;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LightAppMedia {
    public interface Result { void done(JSONObject response, String error); }
    private final NativeRuntime runtime;
    /**
     * Redirects and automatic retries are off, so a request is sent once and never followed to
     * another host; the whole call is capped at 30 s.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
            .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false)
            .connectTimeout(10, TimeUnit.SECONDS).callTimeout(30, TimeUnit.SECONDS).build();
    private Dialog dialog;
    private VideoView video;
    private int generation;

    public LightAppMedia(NativeRuntime runtime) { this.runtime = runtime; }

    public void request(Activity activity, LightApp app, SessionManager.Capture capture, JSONObject request, Result callback) {
        String action = request.optString("action");
        boolean tv = action.startsWith("tv_");
        // tv_ actions need media.tv and the movie actions need media.films; actions outside the
        // list get the same refusal.
        if (!Arrays.asList("tv_catalog","tv_play","movies_catalog","movie_play").contains(action) || !app.permissions.contains(tv ? "media.tv" : "media.films")) {
            callback.done(null, "此轻应用没有该目录权限"); return;
        }
        FormBody.Builder body = new FormBody.Builder().add("action", action);
        if (action.equals("movies_catalog")) {
            // The page is clamped to 1–10000; for example, 0 becomes 1 and 20000 becomes 10000.
            body.add("page", Integer.toString(Math.max(1, Math.min(10000, request.optInt("page", 1)))));
            String keyword = request.optString("keyword", "");
            if (keyword.length() > 80) { callback.done(null, "关键词过长"); return; }
            body.add("keyword", keyword);
        }
        if (action.equals("tv_play") || action.equals("movie_play")) {
            // For tv_play the value comes from channel, falling back to id when channel is absent;
            // movie_play reads id.
            String target = request.optString(action.equals("tv_play") ? "channel" : "id", request.optString("id"));
            if (target.isEmpty() || target.length() > 160) { callback.done(null, "节目编号无效"); return; }
            body.add(action.equals("tv_play") ? "channel" : "id", target);
        }
        Request http_request = new Request.Builder().url("https://api.example/api_native_media_read_v31.php")
                .header("Authorization", "Bearer " + capture.tokenForRequest()).post(body.build()).build();
        http.newCall(http_request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException error) { deliver(activity, capture, callback, null, "网络暂不可用，请重试"); }
            @Override public void onResponse(Call call, Response response) {
                try (Response closing = response) {
                    if (closing.body() == null) throw new IOException();
                    Buffer buffer = new Buffer(); BufferedSource source = closing.body().source(); long total = 0; long chunk;
                    // 响应体限制为 2 MiB
                    while ((chunk = source.read(buffer, 8192)) != -1) { total += chunk; if (total > 2 * 1024 * 1024) throw new IOException(); }
                    JSONObject envelope = new JSONObject(buffer.readUtf8());
                    // When success is false, the server's msg goes to the caller, with a default
                    // text if msg is absent.
                    if (!envelope.optBoolean("success")) { deliver(activity, capture, callback, null, envelope.optString("msg", "暂无观看权限")); return; }
                    if (closing.code() < 200 || closing.code() >= 300) throw new IOException();
                    JSONObject data = envelope.getJSONObject("data");
                    // The data must carry this schema, belong to the capture's uid and be marked
                    // read_only. asset_operation_performed must be present and false, because a
                    // missing flag defaults to true and is rejected.
                    if (!"miretia-native-media-read-v1".equals(data.optString("schema")) || !capture.stamp.uid.equals(data.optString("owner_uid")) || !data.optBoolean("read_only") || data.optBoolean("asset_operation_performed", true)) throw new SecurityException();
                    deliver(activity, capture, callback, data, "");
                } catch (Exception error) { deliver(activity, capture, callback, null, "媒体服务返回不完整，请重试"); }
            }
        });
    }

    private void deliver(Activity activity, SessionManager.Capture capture, Result callback, JSONObject data, String error) {
        activity.runOnUiThread(() -> {
            // When the session has changed or the activity is finishing or destroyed, the callback
            // is skipped rather than called with an error, so a caller may never hear back.
            if (runtime.sessions.current(capture) && !activity.isFinishing() && !activity.isDestroyed()) callback.done(data, error);
        });
    }

    /** 只复制返回给轻应用的公共目录字段。 */
    public static JSONObject publicData(JSONObject source) throws JSONException {
        JSONObject result = new JSONObject();
        // Only the listed fields are copied, so other fields in the server data never reach the
        // light app.
        for (String field : Arrays.asList("name","page","page_count","has_access","original_purchase_verified")) if (source.has(field)) result.put(field, source.get(field));
        JSONArray items = source.optJSONArray("items");
        if (items != null) {
            JSONArray copy = new JSONArray();
            // Copies at most the first 100 items, each reduced to id, name, category and remarks;
            // entries that are not objects are dropped.
            for (int i=0; i<Math.min(100, items.length()); i++) {
                JSONObject item = items.optJSONObject(i); if (item == null) continue;
                JSONObject next = new JSONObject();
                for (String field : Arrays.asList("id","name","category","remarks")) if (item.has(field)) next.put(field, item.get(field));
                copy.put(next);
            }
            result.put("items", copy);
        }
        JSONArray episodes = source.optJSONArray("episodes");
        if (episodes != null) {
            JSONArray copy = new JSONArray();
            // Each episode keeps only its name and its position i in the source array, so skipped
            // entries do not shift the index that play() later takes as episodeIndex; stream URLs
            // are left out.
            for (int i=0; i<Math.min(1000, episodes.length()); i++) { JSONObject item = episodes.optJSONObject(i); if (item != null) copy.put(new JSONObject().put("name", item.optString("name")).put("index", i)); }
            result.put("episodes", copy);
        }
        return result;
    }

    public void play(Activity activity, LightApp app, SessionManager.Capture capture, JSONObject request, BooleanSupplier current, Result callback) {
        // Taken before any check, so even a play call refused early invalidates answers still
        // pending for earlier calls.
        int my = ++generation;
        if (runtime.rtc.active()) { callback.done(null, "通话或直播期间请先停止媒体播放"); return; }
        String target = request.optString("kind"); if (!target.equals("tv") && !target.equals("movie")) { callback.done(null, "节目类型无效"); return; }
        try { request(activity, app, capture, new JSONObject().put("action", target.equals("tv") ? "tv_play" : "movie_play").put(target.equals("tv") ? "channel" : "id", request.optString("id")), (data,error) -> {
            // Drops the answer if another play() or close() has run since, or if the caller
            // reports it no longer wants it.
            if (my != generation || !current.getAsBoolean()) return;
            if (data == null) { callback.done(null, error); return; }
            JSONArray episodes = data.optJSONArray("episodes"); int index = request.optInt("episodeIndex", 0);
            // Films also need original_purchase_verified, while TV channels do not; an index out
            // of range, such as 3 with three episodes, is refused.
            if (episodes == null || index < 0 || index >= episodes.length() || (!target.equals("tv") && !data.optBoolean("original_purchase_verified"))) { callback.done(null, "当前节目暂不可观看"); return; }
            JSONObject episode = episodes.optJSONObject(index); String url = episode == null ? "" : episode.optString("url"); if (!safeUrl(url)) { callback.done(null, "节目线路暂不可用"); return; }
            show(activity, data.optString("name"), url, callback);
        }); } catch (JSONException error) { callback.done(null, "节目参数无效"); }
    }

    /**
     * Requires https on the default port or 443, no user info or fragment, and a dotted host name
     * that is not only digits and dots, does not end in .local and is not localhost. A dotted IPv4
     * host or port 8443 is therefore refused, and any parse error counts as a failure.
     */
    private static boolean safeUrl(String value) { try { Uri uri=Uri.parse(value); String host=uri.getHost(); return value.length()<8192 && "https".equals(uri.getScheme()) && uri.getUserInfo()==null && uri.getFragment()==null && (uri.getPort()==-1 || uri.getPort()==443) && host!=null && host.contains(".") && !host.matches("[0-9.]+") && !host.endsWith(".local") && !host.equals("localhost"); } catch (Exception error) { return false; } }

    private void show(Activity activity, String name, String url, Result callback) {
        // Closing first bumps generation and shuts any open player, so only one program plays at a
        // time.
        close();
        try {
            // Passes a newly taken session capture, not the one the request used.
            NativeProgramPlayerActivity.open(activity, runtime.sessions.capture(), name, url);
            callback.done(new JSONObject(), "");
        } catch (RuntimeException error) {
            callback.done(null, "节目播放器暂不可用，请返回重试");
        }
    }

    public void close() {
        // Bumping generation makes any pending play() answer stale, so it is dropped.
        generation++;
        NativeProgramPlayerActivity.closeCurrent();
        Dialog old = dialog; dialog = null; if (old != null) old.dismiss();
        VideoView media = video; video = null; if (media != null) media.stopPlayback();
    }
}
