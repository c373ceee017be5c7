/*
 * Shows a paged catalogue of public songs with hot and latest tabs in a fragment, lets the
 * signed-in account toggle likes, and plays one work's audio at a time. A toggle first saves a
 * per-work marker to local storage, and that marker blocks further toggles until a server response
 * or an explicit reconcile confirms the like state. Each asynchronous callback is checked against
 * an epoch counter and the session captured in load, so responses that arrive after a refetch,
 * pause, session change or view teardown are dropped. Playback downloads the audio into a cache
 * file and unlinks it while keeping a stream open, then plays from that descriptor. stopAudio
 * releases every playback resource, and it runs on each refetch, pause, incoming call, focus loss
 * and headphone unplug.
 */
package com.miretia.nativev3.ui.details;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;

import com.miretia.nativev3.im.OwnedTransportClose;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.rtc.RtcSessionController;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.support.SupportTextDraftStore;
import com.miretia.nativev3.ui.PageTheme;

import com.miretia.nativev3.ui.Ui;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/** Public original-song catalogue with liking and bounded media playback. */
public final class OriginalWorksPages {
    private OriginalWorksPages() {}

    /**
     * Any of four route keys yields a new Feed, and args is ignored; any other key returns null.
     */
    public static Fragment create(String key, Bundle args) {
        return Arrays.asList("community-works", "legacy-pages-community-feed",
                "pages/community/feed", "/pages/community/feed").contains(key)
                ? new Feed() : null;
    }

    public static final class Feed extends DetailScreen implements SessionManager.Listener,
            RtcSessionController.Observer {
        /**
         * Only "hot" or "latest" is ever assigned, and the server must echo the same value back
         * before a page is rendered.
         */
        private String tab = "hot";
        private int page = 1;
        private SessionManager sessions;
        private SessionManager.Capture owner;
        private RtcSessionController rtc;
        private boolean active;
        /**
         * Bumped by each fetch, pause, session change and view teardown, so a callback that
         * captured an older value no longer passes current().
         */
        private int epoch;
        /**
         * True while a toggle request is in flight; it blocks a second toggle and a reconcile
         * until the response or a reset clears it.
         */
        private boolean liking;
        private final Handler main = new Handler(Looper.getMainLooper());
        private Call call;
        /**
         * A client built for each play() call and shut down in stopAudio, so no connections or
         * dispatcher threads outlive one download.
         */
        private OkHttpClient transport;
        /**
         * When set, play derives its client from this one instead of from a fresh builder, and
         * still overrides cache, cookies, auth, retries, redirects and timeouts.
         */
        private OkHttpClient fixtureTransport;
        private MediaPlayer player;
        /**
         * The open stream of the already-unlinked temporary audio file; the player reads through
         * its descriptor, so it must stay open until stopAudio closes it.
         */
        private FileInputStream audio;
        private AudioManager audioManager;
        private android.app.AlertDialog confirmation;
        private boolean noisyRegistered;
        /**
         * Every focus-loss code (permanent, transient, and transient with ducking) is negative, so
         * any loss stops playback instead of ducking.
         */
        private final AudioManager.OnAudioFocusChangeListener focus = change -> {
            if (change < 0) stopAudio();
        };
        /**
         * Stops playback when the audio output route is about to switch to the speaker, for
         * example when headphones are unplugged.
         */
        private final BroadcastReceiver noisy = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) stopAudio();
            }
        };

        @Override protected String title() { return "作品"; }

        /**
         * The session capture must happen before fetch, because current() compares every later
         * callback against this owner.
         */
        @Override protected void load() {
            sessions = host().runtime().sessions;
            owner = sessions.capture();
            sessions.addListener(this);
            rtc = host().runtime().rtc;
            rtc.observe(this);
            active = true;
            fetch();
        }

        /**
         * Example: fetch moves epoch to 3 and captures 3; if onPause then moves it to 4, the page
         * response tagged 3 fails here and is ignored.
         */
        private boolean current(int expected) {
            return active && expected == epoch && isAdded() && sessions != null && sessions.current(owner);
        }

        /**
         * Stopping audio and clearing liking first means no download, player or toggle from the
         * previous list survives into the new one.
         */
        private void fetch() {
            liking = false;
            stopAudio();
            int expected = ++epoch;
            clear(); state.setText("正在读取作品…");
            read("api_original_read_v31.php", "original_works_read", fields("tab", tab, "page", Integer.toString(page)), data -> {
                // A response for another account, tab or page number is dropped silently, because
                // the user may have switched tabs or pages while it was in flight.
                if (!current(expected) || !owner.stamp.uid.equals(data.optString("owner_uid"))
                        || !tab.equals(data.optString("tab")) || page != data.optInt("page")) return;
                clear();
                LinearLayout tools = card();
                ui.add(tools, ui.button("热门", false, () -> select("hot")), 48);
                ui.add(tools, ui.button("最新", false, () -> select("latest")), 48);
                JSONArray list = data.getJSONArray("list");
                // A page with more than 24 items is rejected as a whole instead of being rendered
                // truncated.
                if (list.length() > 24) throw new IllegalArgumentException("Unbounded works");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    // A single item that is not a singer's song rejects the whole page, so nothing
                    // outside that scope is ever shown.
                    if (!"singer".equals(item.optString("source")) || !"song".equals(item.optString("type"))) {
                        throw new IllegalArgumentException("Outside original song scope");
                    }
                    LinearLayout row = card();
                    ui.add(row, ui.text(item.getString("title"), 18, Ui.INK, true), -2);
                    fact(row, "创作者", item.getString("author_name"));
                    fact(row, "点赞", Integer.toString(item.getInt("likes")) + (item.optBoolean("is_liked") ? " · 已赞" : ""));
                    String media = item.getString("media_url");
                    String lyrics = item.getString("lyrics");
                    // Lyrics are read before the dialog is built, so a missing lyrics field fails
                    // the page instead of failing a later tap; empty lyrics show a placeholder
                    // message.
                    ui.add(row, ui.button("查看歌词", false, () -> new android.app.AlertDialog.Builder(getActivity())
                            .setTitle(item.optString("title"))
                            .setMessage(lyrics.isEmpty() ? "原作品未提供歌词" : lyrics)
                            .setPositiveButton("关闭", null).show()), 48);
                    String id = item.getString("id");
                    // The button label follows is_liked, but the same toggle request is sent
                    // either way; the server decides the direction.
                    ui.add(row, ui.button(item.optBoolean("is_liked") ? "取消点赞" : "点赞", false,
                            () -> like(id, expected)), 48);
                    ui.add(row, ui.button("核对点赞状态", false, () -> reconcileLike(id, expected)), 48);
                    // Only media URLs that pass mediaAllowed get a play button; the rest show a
                    // notice instead.
                    if (mediaAllowed(media)) {
                        ui.add(row, ui.button("播放 / 停止", false, () -> play(media, expected)), 48);
                    } else {
                        ui.add(row, ui.text("原媒体地址暂不能安全播放", 13, Ui.MUTED, false), -2);
                    }
                }
                // The tab buttons and the pager row are still built on an empty page, so the user
                // can switch tabs or go back.
                if (list.length() == 0) empty("暂无可展示的公开歌曲作品");
                LinearLayout pagerRow = card();
                // Previous is offered only when page is above 1, so page never drops below 1; Next
                // depends only on the server's has_more flag.
                if (page > 1) ui.add(pagerRow, ui.button("上一页", false, () -> { page--; fetch(); }), 48);
                if (data.getBoolean("has_more")) ui.add(pagerRow, ui.button("下一页", false, () -> { page++; fetch(); }), 48);
            });
        }

        private void select(String next) {
            // Choosing the tab that is already shown on page 1 does nothing; from latest page 3,
            // choosing latest resets to page 1 and refetches.
            if (next.equals(tab) && page == 1) return;
            tab = next;
            page = 1;
            fetch();
        }

        private SupportTextDraftStore journal(String id) {
            // The id must be 1 to 19 digits with no leading zero, which keeps it decimal and short
            // before it becomes part of a storage name such as works_like_42, scoped to the owner
            // uid.
            if (!id.matches("[1-9][0-9]{0,18}")) throw new IllegalArgumentException("Invalid work id");
            return new SupportTextDraftStore(host().runtime().storageContext(), owner.stamp.uid,
                    "works_like_" + id);
        }

        /**
         * The pending-marker check runs twice, once before the dialog opens and again on confirm,
         * because another toggle can finish while the dialog is showing.
         */
        private void like(String id, int expected) {
            if (!current(expected) || liking) return;
            try {
                SupportTextDraftStore store = journal(id);
                // A pending marker blocks another toggle until the earlier outcome is reconciled.
                if (store.load().length() != 0) {
                    state.setText("上次点赞结果尚未确认，请先点核对点赞状态；不会自动再次切换");
                    return;
                }
                confirmation = new android.app.AlertDialog.Builder(getActivity())
                        .setTitle("切换本作品点赞状态？")
                        .setMessage("仅切换当前账号对这首公开作品的点赞。网络结果不明时先核对，避免重复切换。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确认", (dialog, which) -> {
                            if (!current(expected) || liking) return;
                            try {
                                if (store.load().length() != 0) { state.setText("请先核对上次点赞状态"); return; }
                                // The marker is written and then read back before any request is
                                // sent; if it does not read back, nothing is sent and the user is
                                // asked to reconcile.
                                String marker = UUID.randomUUID().toString();
                                store.save(new JSONObject().put("owner", owner.stamp.uid).put("work_id", id)
                                        .put("operation", "toggle_like").put("marker", marker)
                                        .put("state", "unknown"));
                                if (!marker.equals(store.load().optString("marker"))) throw new IOException("Marker not durable");
                                liking = true;
                                // The callback checks current() before resetting liking, so a
                                // stale response leaves it alone; onPause and fetch reset liking
                                // themselves.
                                host().runtime().api.post("api_original_read_v31.php", "original_works_toggle",
                                        fields("work_id", id), result -> {
                                            if (!current(expected)) return;
                                            liking = false;
                                            try {
                                                // Any failed, foreign or incomplete result leaves
                                                // the marker stored, so later toggles stay blocked
                                                // until reconcileLike confirms the state.
                                                if (result.status != LegacyApiClient.Status.SUCCESS || result.data == null
                                                        || !owner.stamp.uid.equals(result.data.optString("owner_uid"))
                                                        || !id.equals(result.data.optString("work_id"))
                                                        || !result.data.has("liked") || !result.data.has("likes")) {
                                                    state.setText("本次点赞结果未确认，请核对点赞状态；不会自动重发");
                                                    return;
                                                }
                                                // The marker is cleared only if it is still the one
                                                // this toggle wrote, so a newer marker is never
                                                // erased.
                                                if (marker.equals(store.load().optString("marker"))) store.clear();
                                                fetch();
                                            } catch (Exception fail) {
                                                state.setText("本机结果记录待核，请核对点赞状态");
                                            }
                                        });
                            } catch (Exception begin) {
                                liking = false;
                                state.setText("本次未能确认，请核对点赞状态后再操作");
                            }
                        })
                        .create();
                confirmation.show();
                PageTheme.dialog(confirmation);
            } catch (Exception ignored) {
                state.setText("本机点赞记录暂不可用，未发起切换");
            }
        }

        /**
         * Asks the server for the current like state and clears the stored marker once that state
         * is confirmed; the marker is read before the request so only that marker gets cleared.
         */
        private void reconcileLike(String id, int expected) {
            if (!current(expected) || liking) return;
            try {
                SupportTextDraftStore store = journal(id);
                String marker = store.load().optString("marker");
                read("api_original_read_v31.php", "original_work_like_state", fields("work_id", id), result -> {
                    if (!current(expected) || !owner.stamp.uid.equals(result.optString("owner_uid"))
                            || !id.equals(result.optString("work_id"))) return;
                    // A work that is no longer in the public song scope keeps its marker, so
                    // toggles for it stay blocked.
                    if (!result.optBoolean("found")) {
                        state.setText("作品已不在原公开歌曲范围，上次结果保留待核");
                        return;
                    }
                    // A result without liked and likes is rejected before the marker is touched.
                    if (!result.has("liked") || !result.has("likes")) throw new IllegalArgumentException("Missing like state");
                    if (marker.equals(store.load().optString("marker"))) store.clear();
                    confirmation = new android.app.AlertDialog.Builder(getActivity())
                            .setTitle("当前点赞状态")
                            .setMessage(result.getBoolean("liked") ? "当前账号已点赞，可再次明确选择取消点赞。"
                                    : "当前账号未点赞，可再次明确选择点赞。")
                            .setPositiveButton("知道了", (dialog, which) -> fetch()).create();
                    confirmation.show();
                    PageTheme.dialog(confirmation);
                });
            } catch (Exception ignored) {
                state.setText("点赞状态暂不能完整核对，请稍后重试");
            }
        }

        private void play(String media, int expected) {
            if (!current(expected)) return;
            // The same button starts and stops playback: if a download or player exists, it is
            // stopped and nothing new starts.
            if (player != null || call != null) {
                stopAudio(); state.setText("播放已停止"); return;
            }
            // No download starts while a call is active, and onPrepared checks this again because
            // a call can begin while the audio loads.
            if (host().runtime().rtc.active()) { state.setText("通话期间暂停作品播放"); return; }
            File cache = getActivity().getCacheDir();
            state.setText("正在读取原作品音频…");
            OkHttpClient base = fixtureTransport;
            // With no cache, cookies, authenticators, retries or redirects, the request stays on
            // the URL that mediaAllowed approved; it times out after 10 s connecting, 15 s between
            // reads, or 40 s overall.
            transport = (base == null
                    ? new OkHttpClient.Builder() : base.newBuilder())
                    .cache(null).cookieJar(CookieJar.NO_COOKIES)
                    .authenticator(Authenticator.NONE).proxyAuthenticator(Authenticator.NONE)
                    .retryOnConnectionFailure(false).followRedirects(false).followSslRedirects(false)
                    .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
                    .readTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                    .callTimeout(40, java.util.concurrent.TimeUnit.SECONDS).build();
            Call selected = transport.newCall(new Request.Builder().url(media)
                    .header("Cache-Control", "no-store").get().build());
            call = selected;
            selected.enqueue(new Callback() {
                @Override public void onFailure(Call ignored, IOException error) {
                    // The call == selected check keeps a failure of an older, cancelled download
                    // from stopping a newer one.
                    main.post(() -> { if (current(expected) && call == selected) {
                        stopAudio(); state.setText("原音频暂未能完整读取，请手动重试"); }});
                }
                @Override public void onResponse(Call pending, Response response) {
                    File temporary = null;
                    FileInputStream local = null;
                    try (Response ignoredResponse = response) {
                        if (response.code() != 200 || response.body() == null) throw new IOException("Unavailable");
                        ResponseBody body = response.body();
                        String type = body.contentType() == null ? "" : body.contentType().type();
                        if (!"audio".equals(type) || body.contentLength() > 32L * 1024 * 1024) {
                            throw new IOException("Audio scope");
                        }
                        temporary = File.createTempFile("public-work-", ".audio", cache);
                        try (InputStream input = body.byteStream(); FileOutputStream output = new FileOutputStream(temporary)) {
                            byte[] buffer = new byte[16 * 1024];
                            long written = 0;
                            int count;
                            while ((count = input.read(buffer)) != -1) {
                                written += count;
                                // Example: 2048 full 16 KiB reads total exactly 33,554,432 bytes
                                // and pass, while one more byte fails; a cancel from stopAudio
                                // also ends the copy.
                                if (written > 32L * 1024 * 1024 || pending.isCanceled()) {
                                    throw new IOException("Bounded audio");
                                }
                                output.write(buffer, 0, count);
                            }
                            // An empty body is rejected, so the player is never given a
                            // zero-length source.
                            if (written == 0) throw new IOException("Empty");
                        }
                        // The file is opened before it is deleted, so the bytes stay reachable
                        // through this stream while no name remains on disk.
                        local = new FileInputStream(temporary);
                        // Playback reads through the open descriptor once the file is unlinked.
                        if (!temporary.delete()) throw new IOException("Unlink failed");
                        final FileInputStream source = local;
                        // Clearing local hands ownership to the posted task, so the finally block
                        // does not close the stream the player will use.
                        local = null;
                        main.post(() -> {
                            // If the page moved on, or another play replaced this call, the
                            // handed-off stream is closed here instead of playing.
                            if (current(expected) && call == selected) { call = null; audio = source;
                                start(expected);
                            } else try { source.close(); } catch (IOException ignored) {}
                        });
                    } catch (Exception error) {
                        main.post(() -> { if (current(expected) && call == selected) {
                            stopAudio(); state.setText("原音频不可用、过大或格式未兼容，请稍后重试"); }});
                    } finally {
                        if (local != null) try { local.close(); } catch (IOException ignored) {}
                        // The file is deleted on every failure path; on success it is already
                        // unlinked and this delete just returns false.
                        if (temporary != null) temporary.delete();
                    }
                }
            });
        }

        private void start(int expected) {
            if (!current(expected) || audio == null) return;
            audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            // A missing audio service or a refused transient focus request stops everything before
            // a player is created.
            if (audioManager == null || audioManager.requestAudioFocus(focus,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) { stopAudio(); state.setText("当前音频输出不可用"); return; }
            player = new MediaPlayer();
            try {
                IntentFilter becomingNoisy = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
                // From API 33 the receiver is registered with the not-exported flag; older
                // releases lack that flag and use the plain overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    getActivity().registerReceiver(noisy, becomingNoisy, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    getActivity().registerReceiver(noisy, becomingNoisy);
                }
                noisyRegistered = true;
                player.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                // The player reads from the descriptor of the unlinked file, so audio stays open
                // until stopAudio releases the player and then closes the stream.
                player.setDataSource(audio.getFD());
                player.setOnPreparedListener(ready -> {
                    // Preparation is asynchronous, so the epoch, player identity and call state
                    // are checked again before sound starts.
                    if (!current(expected) || player != ready || host().runtime().rtc.active()) { stopAudio(); return; }
                    ready.start(); state.setText("正在播放原作品");
                });
                player.setOnCompletionListener(done -> { if (player == done) { stopAudio(); state.setText("播放结束"); }});
                // Returning true marks the error as handled, which keeps MediaPlayer from also
                // calling the completion listener.
                player.setOnErrorListener((failed, what, extra) -> {
                    if (player == failed) { stopAudio(); state.setText("当前设备不能播放此原音频"); }
                    return true;
                });
                player.prepareAsync();
            } catch (Exception error) { stopAudio(); state.setText("当前设备不能播放此原音频"); }
        }

        /**
         * Each field is nulled before its resource is released, so a repeated or reentrant call
         * finds nothing left to release; calling it any number of times is harmless.
         */
        private void stopAudio() {
            Call currentCall = call; call = null;
            if (currentCall != null) currentCall.cancel();
            MediaPlayer currentPlayer = player; player = null;
            if (currentPlayer != null) currentPlayer.release();
            FileInputStream currentAudio = audio; audio = null;
            if (currentAudio != null) try { currentAudio.close(); } catch (IOException ignored) {}
            OkHttpClient currentTransport = transport; transport = null;
            if (currentTransport != null) new OwnedTransportClose(currentTransport.dispatcher(),
                    currentTransport.connectionPool()).run();
            AudioManager manager = audioManager; audioManager = null;
            if (manager != null) manager.abandonAudioFocus(focus);
            // The receiver is unregistered only while one is registered and an activity exists;
            // the flag is cleared even when unregistering throws.
            if (noisyRegistered && getActivity() != null) {
                try { getActivity().unregisterReceiver(noisy); }
                catch (Exception ignored) {}
                noisyRegistered = false;
            }
        }

        /**
         * Nulls the field before dismissing, so the same dialog is never dismissed twice.
         */
        private void dismissConfirmation() {
            android.app.AlertDialog dialog = confirmation;
            confirmation = null;
            if (dialog != null) dialog.dismiss();
        }

        /**
         * state is checked for null because a call can arrive while no view exists.
         */
        @Override public void incoming() {
            stopAudio();
            if (state != null) state.setText("来电已停止作品播放");
        }

        /**
         * Another account or a sign-out invalidates every pending callback and dialog; the page
         * stays inactive because onResume refetches only for the captured owner.
         */
        @Override public void changed() {
            if (sessions != null && !sessions.current(owner)) {
                active = false; epoch++; generation++; dismissConfirmation(); stopAudio();
                clear(); state.setText("登录已变化，请重新进入作品页");
            }
        }

        @Override public void onPause() {
            // liking is reset here because a stale toggle callback returns before clearing it, and
            // otherwise likes would stay blocked after resume.
            active = false; liking = false; epoch++; generation++;
            dismissConfirmation(); stopAudio();
            super.onPause();
        }

        @Override public void onResume() {
            super.onResume();
            // Refetches only for the same owner and only after a pause set active false, so the
            // first resume after load does not fetch twice.
            if (sessions != null && sessions.current(owner) && !active) { active = true; fetch(); }
        }

        @Override public void onDestroyView() {
            active = false; epoch++; dismissConfirmation(); stopAudio();
            // The controller captured at load is used, so detaching does not depend on host().
            if (rtc != null) rtc.detach(this);
            rtc = null;
            if (sessions != null) sessions.removeListener(this);
            // With sessions null, current() is false, so any callback still in flight after
            // teardown does nothing.
            sessions = null; owner = null;
            super.onDestroyView();
        }
    }

    /**
     * Accepts only https on one fixed host and default port, with no user info, query or fragment,
     * and a raw path under /uploads/ containing neither ".." nor "%", which also excludes encoded
     * forms. An explicit port, a %2e%2e segment, or any parse failure (including null) returns
     * false.
     */
    public static boolean mediaAllowed(String value) {
        try {
            java.net.URI uri = new java.net.URI(value);
            return "https".equals(uri.getScheme()) && "media.example".equals(uri.getHost())
                    && uri.getPort() == -1 && uri.getRawUserInfo() == null
                    && uri.getRawQuery() == null && uri.getRawFragment() == null
                    && uri.getRawPath().startsWith("/uploads/")
                    && !uri.getRawPath().contains("..") && !uri.getRawPath().contains("%");
        } catch (Exception ignored) { return false; }
    }
}
