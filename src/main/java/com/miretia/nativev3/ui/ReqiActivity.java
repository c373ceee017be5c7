/*
 * Hosts a full-screen WebView that loads a bundled web app from a per-user virtual HTTPS origin
 * and lets that page call native features through a JSON message channel. onCreate derives the
 * origin from the session uid, and after a short delay initializeWeb configures the WebView,
 * routes requests for that origin to bundledResponse and registers a listener that hands each
 * message to dispatch. dispatch maps an action name to an activity or Bridge method. Most of these
 * re-check the page on the UI thread, do network or file work on a three-thread pool, and answer
 * through respond, which calls a page-defined JavaScript function. The activity finishes whenever
 * the session captured at creation stops being current.
 */
package com.miretia.nativev3.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.miretia.nativev3.BuildConfig;
import com.miretia.nativev3.FoundationApplication;
import com.miretia.nativev3.R;
import com.miretia.nativev3.session.SessionManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReqiActivity extends Activity implements SessionManager.Listener {
    /**
     * Session registry from the application runtime; owner is the session captured in onCreate,
     * and current() compares against it so work started for one session stops once another takes
     * over.
     */
    private SessionManager sessions;
    private SessionManager.Capture owner;
    /**
     * Set first in onDestroy; volatile so worker threads and posted callbacks see it without
     * locking.
     */
    private volatile boolean destroyed;
    private String ORIGIN;
    private WebView web;
    private FrameLayout frame;
    private TextView loading;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Main-thread flags for the current load: load and onPageStarted clear both, failPage sets
     * pageFailed, and onPageFinished marks the page ready only when no failure was reported for
     * that load.
     */
    private boolean pageReady;
    private boolean pageFailed;
    /**
     * Posted 30 seconds after each load starts; if the page has not finished by then it shows the
     * retry overlay. Each reschedule removes the previous post first, so at most one is pending.
     */
    private final Runnable timeout = () -> {
        if (!destroyed && !pageReady) {
            failPage("连接用时较长，点击重试");
        }
    };
    /**
     * Shared by HTTP requests, downloads, file chunks and the save copy; at most three tasks run
     * at once and the rest queue. onDestroy calls shutdownNow, which interrupts running tasks.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(3);
    /**
     * Active asset downloads keyed by the page's callback id, so cancelDownload can disconnect
     * them; cancelled holds ids cancelled before their connection was registered.
     */
    private final ConcurrentHashMap<String, HttpsURLConnection> downloads = new ConcurrentHashMap<>();
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
    /**
     * Pending file-chooser callback from the page. It is answered with null whenever it is
     * replaced, when the chooser cannot start, or when the activity is destroyed.
     */
    private ValueCallback<Uri[]> chooser;
    /**
     * Incoming file transfers keyed by a random UUID; fileStart caps them at three. savingMedia
     * and savingCallback hold the single transfer whose save dialog is open, so a second
     * fileFinish is refused until onActivityResult clears them.
     */
    private final ConcurrentHashMap<String, MediaTransfer> mediaTransfers = new ConcurrentHashMap<>();
    private MediaTransfer savingMedia;
    private String savingCallback;

    /**
     * True while the activity is alive and the session captured in onCreate is still the current
     * one; false before sessions is set.
     */
    private boolean current() {
        return !destroyed
            && sessions != null
            && sessions.current(owner);
    }

    /**
     * Adds to current() that the WebView exists and that its current URL passes ReqiPolicy.page
     * for ORIGIN. Native actions are therefore refused once the page has navigated elsewhere or
     * the view has been torn down.
     */
    private boolean trusted() {
        return current()
            && web != null
            && ReqiPolicy.page(web.getUrl(), ORIGIN);
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        sessions = ((FoundationApplication) getApplication()).runtime().sessions;
        // A null capture means there is no usable session, and the activity closes before any UI
        // is built.
        owner = sessions.capture();
        if (owner == null) {
            finish();
            return;
        }
        // Registered early so changed() can close the screen; onDestroy removes it.
        sessions.addListener(this);
        // The SHA-256 hex of the uid is 64 characters long. Keeping the first 24 gives a host
        // label that matches the [a-f0-9]{24} pattern that bundledResponse checks. If hashing
        // throws, the activity closes.
        try {
            // Per-user origin derived from the session uid
            ORIGIN = "https://reqi-"
                    + hash(owner.stamp.uid.getBytes(StandardCharsets.UTF_8))
                            .substring(0, 24)
                    + ".appassets.androidplatform.net";
        } catch (Exception ignored) {
            finish();
            return;
        }
        // Bars, root, WebView and overlay all share the same dark colour.
        getWindow().setStatusBarColor(0xFF111214);
        getWindow().setNavigationBarColor(0xFF111214);
        // ADJUST_RESIZE asks the window to shrink for the keyboard; on API 30 and later the inset
        // listener below also pads for the IME.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        Ui ui = new Ui(this);
        LinearLayout root = ui.col();
        root.setBackgroundColor(0xFF111214);
        // Pads the whole layout by the system bars, display cutout and keyboard so the header and
        // page stay inside the visible area. API 30 and later use the typed Insets API, and older
        // releases use the system-window insets. Returning the insets unconsumed leaves them
        // visible to children.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets value = insets.getInsets(
                        WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout()
                        | WindowInsets.Type.ime());
                v.setPadding(
                    value.left,
                    value.top,
                    value.right,
                    value.bottom);
            } else {
                v.setPadding(
                    insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        LinearLayout top = ui.row();
        TextView back = ui.text("‹ 返回", 16, 0xFFD6D6D6, false);
        back.setGravity(Gravity.CENTER);
        // Back goes through onBackPressed so the page can handle it first; close below finishes
        // directly.
        back.setOnClickListener(v -> onBackPressed());
        top.addView(back, new LinearLayout.LayoutParams(ui.d(72), ui.d(48)));
        TextView title = ui.text("热企", 17, 0xFFD6D6D6, true);
        title.setGravity(Gravity.CENTER);
        top.addView(title, new LinearLayout.LayoutParams(0, ui.d(48), 1));
        TextView close = ui.text("关闭", 15, 0xFFD6D6D6, false);
        close.setContentDescription("关闭热企，返回热爱");
        close.setGravity(Gravity.CENTER);
        close.setOnClickListener(v -> finish());
        top.addView(close, new LinearLayout.LayoutParams(ui.d(72), ui.d(48)));
        root.addView(top);
        frame = new FrameLayout(this);
        // The frame gets all remaining height through zero height with weight 1.
        root.addView(frame, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        // Requested after setContentView so the inset listener runs on the attached root.
        root.requestApplyInsets();
        // Full-screen overlay above the WebView that shows errors. Tapping it rebuilds the WebView
        // if none exists, for example after a renderer crash; otherwise it reloads index.html.
        loading = ui.text("", 16, 0xFFD6D6D6, false);
        loading.setVisibility(View.GONE);
        loading.setGravity(Gravity.CENTER);
        loading.setBackgroundColor(0xFF111214);
        loading.setOnClickListener(v -> {
            if (web == null) {
                initializeWeb();
            } else {
                load();
            }
        });
        frame.addView(loading, new FrameLayout.LayoutParams(-1, -1));
        // WebView creation waits 200 ms and is skipped if the activity is closing or the session
        // changed in the meantime.
        root.postDelayed(() -> {
            if (!destroyed
                    && !isFinishing()
                    && current()) {
                initializeWeb();
            }
        }, 200);
    }

    private void initializeWeb() {
        try {
            web = new WebView(this);
            web.setTag(R.id.appearance_owned_web, true);
            web.setBackgroundColor(0xFF111214);
            // Inserted at index 0 so the loading overlay, already in the frame, stays drawn above
            // it.
            frame.addView(web, 0, new FrameLayout.LayoutParams(-1, -1));
            // The page's only channel to native code is the web message listener, so without that
            // WebView feature the page is not loaded at all.
            if (!WebViewFeature.isFeatureSupported(
                    WebViewFeature.WEB_MESSAGE_LISTENER)) {
                failPage("请更新系统 WebView 后重新打开热企");
                return;
            }
            WebSettings s = web.getSettings();
        // JavaScript and DOM storage serve the bundled app. File access is off, mixed content is
        // refused, zoom and text scaling are fixed, and multiple windows are disabled.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setSupportMultipleWindows(false);
        s.setSupportZoom(false);
        s.setTextZoom(100);
        s.setSaveFormData(false);
        web.setHorizontalScrollBarEnabled(false);
        web.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        // Registration already limits messages to ORIGIN, and each message is checked again. It
        // must come from this WebView and its main frame, while the session is current, with a
        // source URL that ReqiPolicy.page accepts. The page sees the channel as the ReqiHost
        // object.
        WebViewCompat.addWebMessageListener(
                web,
                "ReqiHost",
                Collections.singleton(ORIGIN),
                (view, message, source, mainFrame, reply) -> {
                    if (view == web
                        && mainFrame
                        && current()
                        && ReqiPolicy.page(source.toString(), ORIGIN)) {
                        dispatch(message.getData());
                    }
                });
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(
                    WebView view,
                    WebResourceRequest request) {
                // Every request goes through bundledResponse. It returns null for other hosts,
                // which lets WebView load them normally.
                return assetResponse(request);
            }

            @Override public boolean shouldOverrideUrlLoading(
                    WebView view,
                    WebResourceRequest request) {
                // Returning true cancels navigation to any URL that ReqiPolicy.page rejects, so
                // the main frame stays on ORIGIN; the rejected URL is not opened anywhere else.
                return !ReqiPolicy.page(request.getUrl().toString(), ORIGIN);
            }

            @Override public void onPageStarted(
                    WebView view,
                    String url,
                    Bitmap icon) {
                // Only loads of the origin restart the 30-second timer and clear the failure
                // state.
                if (ReqiPolicy.page(url, ORIGIN)) {
                    pageReady = false;
                    pageFailed = false;
                    loading.setVisibility(View.GONE);
                    main.removeCallbacks(timeout);
                    main.postDelayed(timeout, 30_000);
                }
            }

            @Override public void onPageFinished(WebView view, String url) {
                // onPageFinished still fires after a load error; the pageFailed check keeps the
                // overlay visible in that case. OwnedWebAppearance.apply runs only for pages of
                // the origin that finished cleanly.
                if (view == web && trusted() && !pageFailed) {
                    pageReady = true;
                    OwnedWebAppearance.apply(view, true);
                    main.removeCallbacks(timeout);
                    loading.setVisibility(View.GONE);
                }
            }

            @Override public void onReceivedError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceError error) {
                // Subresource failures are ignored; only a failed main document shows the retry
                // overlay, here and in onReceivedHttpError.
                if (request.isForMainFrame()) {
                    failPage("页面载入失败，点击重试");
                }
            }

            @Override public void onReceivedHttpError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceResponse response) {
                if (request.isForMainFrame()) {
                    failPage("页面暂不可用，点击重试");
                }
            }

            @Override public void onReceivedSslError(
                    WebView view,
                    SslErrorHandler handler,
                    SslError error) {
                // Certificate errors always cancel the request rather than proceed.
                handler.cancel();
                failPage("安全连接失败，请稍后重试");
            }

            @Override public boolean onRenderProcessGone(
                    WebView view,
                    RenderProcessGoneDetail detail) {
                // After a renderer crash the view is unusable, so it is detached and destroyed and
                // web becomes null, which makes trusted() false until the overlay tap rebuilds it.
                // Returning true tells WebView the app handled the crash, so the process is not
                // killed.
                if (view == web) {
                    web = null;
                    frame.removeView(view);
                    view.destroy();
                    failPage("页面已暂停，请关闭后重新进入");
                }
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Returning false cancels the chooser in WebView. An older pending callback is
                // answered with null before the new one is stored. The result arrives in
                // onActivityResult under request code 700.
                if (!trusted()) return false;
                if (chooser != null) chooser.onReceiveValue(null);
                chooser = callback;
                try {
                    startActivityForResult(params.createIntent(), 700);
                    return true;
                } catch (ActivityNotFoundException ignored) {
                    chooser = null;
                    callback.onReceiveValue(null);
                    return false;
                }
            }
        });
        Context appContext = getApplicationContext();
        // ServiceWorkerController is a process-wide singleton, so its client captures only the
        // application context and serves the same bundled assets to service worker fetches.
        ServiceWorkerController.getInstance().setServiceWorkerClient(
                new ServiceWorkerClient() {
                    @Override
                    public WebResourceResponse shouldInterceptRequest(
                            WebResourceRequest request
                    ) {
                        return bundledResponse(appContext, request);
                    }
                });
        // Downloads the page starts are passed to external, which opens the URL elsewhere or
        // rejects it.
        web.setDownloadListener((url, agent, disposition, mime, length) -> external(url));
            load();
        } catch (RuntimeException ignored) {
            // A RuntimeException while creating or configuring the WebView shows a message instead
            // of crashing the activity.
            failPage("系统网页组件暂不可用，请稍后重试");
        }
    }

    /**
     * Callable from any thread: the update is posted to the main handler and dropped once the
     * activity is destroyed. Setting pageFailed stops a later onPageFinished from hiding the
     * overlay.
     */
    private void failPage(String message) {
        main.post(() -> {
            if (!destroyed && loading != null) {
                pageFailed = true;
                main.removeCallbacks(timeout);
                loading.setText(message);
                loading.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Resets the load state, arms the 30-second timeout and loads index.html from ORIGIN. Does
     * nothing without a WebView or when the session is no longer current.
     */
    private void load() {
        if (web == null || !current()) return;
        pageReady = false;
        pageFailed = false;
        loading.setText("");
        loading.setVisibility(View.GONE);
        main.removeCallbacks(timeout);
        main.postDelayed(timeout, 30_000);
        web.loadUrl(ORIGIN + "/index.html");
    }

    private void dispatch(String message) {
        // Messages longer than 18 * 1024 * 1024 = 18,874,368 characters are dropped before
        // parsing. A missing args array, too few arguments or an unknown action does nothing,
        // because every exception here is swallowed.
        if (message == null || message.length() > 18 * 1024 * 1024) return;
        try {
            JSONObject obj = new JSONObject(message);
            String action = obj.getString("action");
            JSONArray a = obj.optJSONArray("args");
            if (a == null) return;
            // Bridge holds no state of its own; all shared state lives in the activity fields, so
            // a fresh instance per message is enough.
            Bridge b = new Bridge();
            switch (action) {
                case "request":
                    b.request(
                        a.getString(0),
                        a.getString(1),
                        a.getString(2),
                        a.getString(3),
                        a.getString(4));
                    break;
                // openPartnerApp and openExternal are activity methods, called directly rather
                // than through Bridge.
                case "openPartnerApp":
                    openPartnerApp(a.getString(0), a.getString(1));
                    break;
                case "downloadAsset":
                    b.downloadAsset(
                        a.getString(0),
                        a.getString(1),
                        a.getString(2));
                    break;
                case "openPrototype":
                    b.openPrototype(
                            a.getString(0),
                            a.getString(1),
                            a.getString(2));
                    break;
                case "fileStart":
                    b.fileStart(
                            a.getString(0),
                            a.getString(1),
                            a.getString(2));
                    break;
                case "fileChunk":
                    b.fileChunk(
                            a.getString(0),
                            a.getString(1),
                            a.getString(2));
                    break;
                case "fileFinish":
                    b.fileFinish(a.getString(0), a.getString(1));
                    break;
                case "copy":
                    b.copy(a.getString(0));
                    break;
                case "share":
                    b.share(a.getString(0));
                    break;
                case "openExternal":
                    external(a.getString(0));
                    break;
                case "cancelDownload":
                    b.cancelDownload(a.getString(0));
                    break;
                default:
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Answers the page's chooser with the picked URIs, or with null if the session has
        // changed, then clears the callback so it is used once.
        if (request == 700) {
            if (chooser != null) {
                chooser.onReceiveValue(current()
                        ? WebChromeClient.FileChooserParams.parseResult(result, data)
                        : null);
                chooser = null;
            }
        }
        // Result of the save dialog opened by fileFinish. The pending transfer is detached first
        // so a new save can start. Cancelling, a missing URI or a changed session deletes the temp
        // file and tells the page.
        if (request == 705) {
            MediaTransfer media = savingMedia;
            if (media == null) {
                return;
            }
            String cb = savingCallback;
            savingMedia = null;
            savingCallback = null;
            if (!current() || result != RESULT_OK || data == null || data.getData() == null) {
                media.file.delete();
                mediaTransfers.remove(media.key);
                respond(cb, 0, "", "已取消保存");
                return;
            }
            Uri target = data.getData();
            // Copies the received temp file to the chosen document on a worker thread in 32 KiB
            // blocks. Whatever the outcome, the temp file is deleted and its transfer entry
            // removed.
            workers.execute(() -> {
                try (
                    InputStream in = new java.io.FileInputStream(media.file);
                    OutputStream out = getContentResolver().openOutputStream(target)
                ) {
                    // openOutputStream can return null; that case is handled like a write failure.
                    if (out == null) {
                        throw new IOException();
                    }
                    byte[] buffer = new byte[32768];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    respond(cb, 200, "{\"saved\":true}", "");
                } catch (Exception ignored) {
                    respond(cb, 0, "", "保存失败，请重试");
                } finally {
                    media.file.delete();
                    mediaTransfers.remove(media.key);
                }
            });
        }
    }

    /**
     * Asks the page whether it handled back by calling window.__reaiNativeBack. The result arrives
     * JSON-encoded, so only a boolean true, the string "true", keeps the activity open. Any other
     * value, including false from a missing hook, closes it.
     */
    @Override public void onBackPressed() {
        if (web != null && trusted()) {
            web.evaluateJavascript(
                    "window.__reaiNativeBack ? "
                            + "window.__reaiNativeBack() : false",
                    value -> {
                        // Ignored if the session changed while the script ran, since changed()
                        // closes the activity in that case.
                        if (!current()) {
                            return;
                        }
                        if (!"true".equals(value)) {
                            finish();
                        }
                    });
        } else {
            finish();
        }
    }

    @Override protected void onPause() {
        if (web != null) {
            web.onPause();
        }
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        // Closes on return if the session changed while the activity was in the background.
        if (sessions != null && !current()) {
            finish();
            return;
        }
        if (web != null) {
            web.onResume();
        }
    }

    /**
     * SessionManager.Listener callback; closes the activity as soon as the captured session stops
     * being current.
     */
    @Override public void changed() {
        if (!current()) {
            finish();
        }
    }

    @Override protected void onDestroy() {
        // destroyed is set first so that posted callbacks and worker replies running during
        // teardown return early. Removing all main-thread callbacks also drops the timeout.
        destroyed = true;
        main.removeCallbacksAndMessages(null);
        if (sessions != null) {
            sessions.removeListener(this);
        }
        if (chooser != null) {
            chooser.onReceiveValue(null);
            chooser = null;
        }
        // Disconnecting open downloads makes their blocked reads fail. shutdownNow then interrupts
        // the pool, and the temp files of unfinished transfers are deleted.
        for (HttpsURLConnection c : downloads.values()) {
            c.disconnect();
        }
        downloads.clear();
        workers.shutdownNow();
        for (MediaTransfer media : mediaTransfers.values()) {
            media.file.delete();
        }
        mediaTransfers.clear();
        // The message listener is removed before the WebView is destroyed, so no message reaches
        // dispatch during teardown.
        if (web != null) {
            WebViewCompat.removeWebMessageListener(
                    web,
                    "ReqiHost");
            web.stopLoading();
            frame.removeView(web);
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }

    /**
     * Runs on the UI thread and acts only for the origin's page. URLs that
     * TemplePlacementLink.standaloneDownload accepts open in a browsable activity of another app,
     * resolved first and then launched explicitly. URLs that ReqiLinkActivity.safe accepts open in
     * ReqiLinkActivity, and anything else shows a toast.
     */
    private void external(String url) {
        runOnUiThread(() -> {
            if (!trusted()) {
                return;
            }
            if (TemplePlacementLink.standaloneDownload(url)) {
                try {
                    Intent exact = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            .addCategory(Intent.CATEGORY_BROWSABLE);
                    ResolveInfo handler = getPackageManager()
                            .resolveActivity(
                                    exact,
                                    PackageManager.MATCH_DEFAULT_ONLY);
                    // The resolved handler must exist, be exported and belong to another package;
                    // otherwise the code falls into the same toast as a missing handler.
                    if (handler == null
                            || handler.activityInfo == null
                            || !handler.activityInfo.exported
                            || getPackageName().equals(
                                    handler.activityInfo.packageName)) {
                        throw new ActivityNotFoundException();
                    }
                    // Setting the class sends the launch to exactly the resolved activity, with no
                    // chooser.
                    startActivity(exact.setClassName(
                            handler.activityInfo.packageName,
                            handler.activityInfo.name));
                } catch (ActivityNotFoundException ignored) {
                    Toast.makeText(
                            this,
                            "当前设备无法打开圣佛阁下载",
                            Toast.LENGTH_SHORT)
                            .show();
                }
            } else if (ReqiLinkActivity.safe(url)) {
                startActivity(new Intent(this, ReqiLinkActivity.class)
                        .putExtra("url", url));
            } else {
                Toast.makeText(
                        this,
                        "暂不支持此链接",
                        Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }

    /**
     * Only one app id is supported, and the launch names a fixed package and activity. A
     * recognised id always gets status 200 with opened, not_installed or unavailable; any other id
     * gets 400.
     */
    private void openPartnerApp(String callback, String app) {
        if (!trusted()) {
            return;
        }
        if (!"shengfoge".equals(app)) {
            respond(callback, 400, "", "应用不受支持");
            return;
        }
        Intent launch = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(
                        "org.shengfoge.explore",
                        "com.godot.game.GodotApp")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(launch);
            respond(
                    callback,
                    200,
                    "{\"status\":\"opened\"}",
                    "");
        } catch (ActivityNotFoundException ignored) {
            respond(
                    callback,
                    200,
                    "{\"status\":\"not_installed\"}",
                    "");
        } catch (SecurityException ignored) {
            respond(
                    callback,
                    200,
                    "{\"status\":\"unavailable\"}",
                    "");
        }
    }

    private WebResourceResponse assetResponse(WebResourceRequest r) {
        return bundledResponse(getApplicationContext(), r);
    }

    // Serves the bundled "reqi" assets for the per-user virtual origin
    private static WebResourceResponse bundledResponse(
            Context appContext,
            WebResourceRequest r
    ) {
        // Returns null unless the request is HTTPS to a reqi-<24 hex>.appassets host, so WebView
        // handles everything else normally. The host check is a pattern, so every per-user origin
        // is served the same assets.
        Uri u = r.getUrl();
        String h = u.getHost();
        if (h == null
                || !h.matches("reqi-[a-f0-9]{24}\\.appassets\\.androidplatform\\.net")
                || !"https".equals(u.getScheme())) {
            return null;
        }
        // A null path or / maps to /index.html. Non-GET requests and paths containing .. or a
        // backslash get an empty 403, and a missing asset gets an empty 404.
        String path = u.getPath();
        if (path == null || path.equals("/")) {
            path = "/index.html";
        }
        if (!"GET".equals(r.getMethod())
                || path.contains("..")
                || path.contains("\\")) {
            return new WebResourceResponse(
                "text/plain",
                "UTF-8",
                403,
                "Forbidden",
                null,
                new ByteArrayInputStream(new byte[0]));
        }
        try {
            InputStream in = appContext.getAssets().open("reqi" + path);
            String ext = MimeTypeMap.getFileExtensionFromUrl(path);
            String type = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(ext);
            // The .js and .woff2 types are set explicitly, and an unknown extension falls back to
            // application/octet-stream.
            if (path.endsWith(".js")) type = "application/javascript";
            if (path.endsWith(".woff2")) type = "font/woff2";
            if (type == null) type = "application/octet-stream";
            // index.html is read whole, up to 1 MiB, so the bridge script tag can be inserted
            // after every <head> tag. A larger file makes read throw, which ends in the 404 below.
            if (path.equals("/index.html")) {
                // Inject the host bridge script into the page head
                String html = new String(
                        read(in, 1024 * 1024),
                        StandardCharsets.UTF_8)
                        .replace(
                                "<head>",
                                "<head><script src='/embedded-host.js'></script>");
                in = new ByteArrayInputStream(
                        html.getBytes(StandardCharsets.UTF_8));
            }
            // no-store asks WebView not to cache any served asset.
            return new WebResourceResponse(
                type,
                "UTF-8",
                200,
                "OK",
                Collections.singletonMap("Cache-Control", "no-store"),
                in);
        } catch (IOException ignored) {
            return new WebResourceResponse(
                "text/plain",
                "UTF-8",
                404,
                "Not Found",
                null,
                new ByteArrayInputStream(new byte[0]));
        }
    }

    /**
     * new URL throws on malformed input. ReqiPolicy.api then decides whether the URL is allowed,
     * and a rejected URL fails with an IOException.
     */
    private static URL allowed(String raw) throws Exception {
        URL u = new URL(raw);
        if (!ReqiPolicy.api(raw)) {
            throw new IOException("Production HTTPS origin required");
        }
        return u;
    }
    /**
     * Lowercase hex of the SHA-256 digest, two characters per byte, so always 64 characters. The &
     * 255 stops negative bytes from being sign-extended; byte -1 becomes ff.
     */
    private static String hash(byte[] data) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(data);
        StringBuilder sb = new StringBuilder();
        for (byte x : d) sb.append(String.format("%02x", x & 255));
        return sb.toString();
    }
    /**
     * Reads the stream fully and closes it, failing before the total would pass limit. With limit
     * 1,048,576, 1,040,000 bytes already read and a further 32,768-byte block, the sum 1,072,768
     * is too large and an IOException is thrown.
     */
    private static byte[] read(InputStream in, int limit) throws IOException {
        try (in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] b = new byte[32768];
            int n;
            while ((n = in.read(b)) != -1) {
                if (out.size() + n > limit) throw new IOException("Response too large");
                out.write(b, 0, n);
            }
            return out.toByteArray();
        }
    }
    /**
     * Delivers a result to the page from any thread by calling window.__reaiNativeResponse(cb,
     * status, body, err) when the page defines it. JSONObject.quote turns each string into a
     * quoted, escaped JavaScript literal. Status 0 with a non-empty err marks a failure. Nothing
     * is delivered once trusted() fails.
     */
    private void respond(String cb, int status, String body, String err) {
        runOnUiThread(() -> {
            if (!trusted()) return;
            web.evaluateJavascript(
                "window.__reaiNativeResponse && window.__reaiNativeResponse("
                    + JSONObject.quote(cb) + "," + status + "," +
                    JSONObject.quote(body) + "," + JSONObject.quote(err) + ")",
                null
            );
        });
    }
    /**
     * Reports progress through window.__reaiDownloadProgress. The percentage uses integer
     * division, so 512 of 2048 bytes gives 25.
     */
    private void progress(String cb, long current, long total) {
        runOnUiThread(() -> {
            if (!trusted()) return;
            web.evaluateJavascript(
                "window.__reaiDownloadProgress && window.__reaiDownloadProgress("
                    + JSONObject.quote(cb) + "," + (100 * current / total) + "," +
                    current + "," + total + ")",
                null
            );
        });
    }

    /**
     * Creates an HTTPS connection to a URL that allowed accepts, without connecting yet. It uses
     * 15 s connect and 45 s read timeouts and disables redirects. Headers come from a JSON object,
     * where null or empty means none, and only names that ReqiPolicy.header accepts are set.
     */
    private HttpsURLConnection connection(String raw, String headersJson)
            throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) allowed(raw).openConnection();
        c.setConnectTimeout(15_000);
        c.setReadTimeout(45_000);
        c.setInstanceFollowRedirects(false);
        if (headersJson == null || headersJson.isEmpty()) headersJson = "{}";
        JSONObject headers = new JSONObject(headersJson);
        for (Iterator<String> it = headers.keys(); it.hasNext();) {
            String k = it.next();
            if (ReqiPolicy.header(k)) {
                c.setRequestProperty(k, headers.getString(k));
            }
        }
        return c;
    }

    /**
     * A file being received from the page. key is the UUID that also names the cache file, and
     * name and mime set the save dialog's title and type.
     */
    private static final class MediaTransfer {
        final String key;
        final String name;
        final String mime;
        final java.io.File file;
        MediaTransfer(
            String key,
            String name,
            String mime,
            java.io.File file
        ) {
            this.key = key;
            this.name = name;
            this.mime = mime;
            this.file = file;
        }
    }

    /**
     * Native operations the page reaches through dispatch. Methods that produce results take a
     * callback id cb and answer through respond. Most first switch to the UI thread to run
     * trusted(), then do slow work on the pool.
     */
    public final class Bridge {
        /**
         * Builds a JSON string of platform, version name, version code and package id from
         * BuildConfig.
         */
        public String getVersion() {
            return "{\"platform\":\"android\",\"version\":" +
                JSONObject.quote(BuildConfig.VERSION_NAME) + ",\"versionCode\":" + BuildConfig.VERSION_CODE +
                ",\"packageName\":" +
                JSONObject.quote(BuildConfig.APPLICATION_ID) + "}";
        }

        public void request(
            String cb,
            String raw,
            String method,
            String body,
            String headersJson
        ) {
            // The page check runs on the UI thread; the request itself runs on the pool.
            runOnUiThread(() -> {
                if (!trusted()) {
                    return;
                }
                workers.submit(() -> {
                HttpsURLConnection c = null;
                try {
                    c = connection(raw, headersJson);
                    // Only GET, POST, PUT, DELETE and PATCH are allowed, and the match is
                    // case-sensitive. The check runs before anything is sent.
                    if (!Arrays.asList("GET", "POST", "PUT", "DELETE", "PATCH")
                            .contains(method)) {
                        throw new IOException("Unsupported method");
                    }
                    c.setRequestMethod(method);
                    // A body is sent only for non-GET methods and only when it is non-empty. If
                    // the page's headers set no content type, JSON is assumed.
                    if (body != null && !body.isEmpty() && !method.equals("GET")) {
                        c.setDoOutput(true);
                        if (c.getRequestProperty("Content-Type") == null) {
                            c.setRequestProperty(
                                    "Content-Type",
                                    "application/json; charset=utf-8");
                        }
                        try (OutputStream out = c.getOutputStream()) {
                            out.write(body.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    // Error statuses read the error stream, which can be null and then gives an
                    // empty body. The status passes through unchanged, so the page sees HTTP
                    // errors as ordinary responses. Bodies over 16 MiB fail the request.
                    int status = c.getResponseCode();
                    InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
                    respond(
                            cb,
                            status,
                            in == null
                                    ? ""
                                    : new String(
                                            read(in, 16 * 1024 * 1024),
                                            StandardCharsets.UTF_8),
                            "");
                } catch (Exception e) {
                    // Failures report status 0 and only the exception's class name, such as
                    // SocketTimeoutException.
                    respond(
                            cb,
                            0,
                            "",
                            "Network request failed: " +
                                    e.getClass().getSimpleName());
                } finally {
                    if (c != null) {
                        c.disconnect();
                    }
                }
                });
            });
        }

        public void downloadAsset(
            String cb,
            String raw,
            String headersJson
        ) {
            runOnUiThread(() -> {
                if (!trusted()) {
                    return;
                }
                workers.submit(() -> {
                HttpsURLConnection c = null;
                try {
                    c = connection(raw, headersJson);
                    // Registering before the cancel check means a cancel that arrived earlier is
                    // found in cancelled, and one arriving later finds this connection in
                    // downloads and disconnects it.
                    downloads.put(cb, c);
                    if (cancelled.remove(cb)) {
                        throw new IOException("Cancelled");
                    }
                    int status = c.getResponseCode();
                    // Only 200 counts as success. The body, up to 64 MiB, is returned as base64
                    // without line breaks next to the content type or application/octet-stream.
                    // Base64 turns every 3 bytes into 4 characters, so 67,108,864 bytes become
                    // 89,478,488 characters.
                    if (status != 200) {
                        throw new IOException("HTTP " + status);
                    }
                    JSONObject payload = new JSONObject();
                    payload.put(
                            "base64",
                            android.util.Base64.encodeToString(
                                read(
                                    c.getInputStream(),
                                    64 * 1024 * 1024
                                ),
                                android.util.Base64.NO_WRAP));
                    payload.put(
                            "mime",
                            c.getContentType() == null
                                    ? "application/octet-stream"
                                    : c.getContentType());
                    respond(
                            cb,
                            status,
                            payload.toString(),
                            "");
                } catch (Exception e) {
                    respond(
                            cb,
                            0,
                            "",
                            "Media download failed: " +
                                    e.getClass().getSimpleName());
                } finally {
                    if (c != null) {
                        // The two-argument remove drops the entry only while it still maps to this
                        // connection, so a later download under the same id keeps its entry.
                        downloads.remove(cb, c);
                        c.disconnect();
                    }
                }
                });
            });
        }

        public void openExternal(String raw) {
            runOnUiThread(() -> {
                if (trusted()) {
                    external(raw);
                }
            });
        }

        public void download(String raw) {
            openExternal(raw);
        }

        /**
         * Works from any thread with no page check. The id is remembered for a download that has
         * not registered yet, and an active connection is disconnected so its blocked read fails
         * and the page gets a failure reply.
         */
        public void cancelDownload(String id) {
            cancelled.add(id);
            HttpsURLConnection c = downloads.get(id);
            if (c != null) {
                c.disconnect();
            }
        }

        /**
         * Puts the text on the clipboard as plain text, labelled with the screen title.
         */
        public void copy(String text) {
            runOnUiThread(() -> {
                if (trusted()) {
                    ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                            .setPrimaryClip(
                                ClipData.newPlainText("热企", text)
                            );
                }
            });
        }

        /**
         * Opens ReqiPrototypeActivity with the HTML and storage key as extras. HTML over 128 *
         * 1024 = 131,072 characters and keys that are not 32 lowercase hex characters are refused
         * with an error reply.
         */
        public void openPrototype(
            String cb,
            String html,
            String storage
        ) {
            runOnUiThread(() -> {
                if (!trusted()) return;
                if (html == null || html.length() > 128 * 1024) {
                    respond(cb, 0, "", "原型过大，请保存后预览");
                    return;
                }
                if (storage == null || !storage.matches("[a-f0-9]{32}")) {
                    respond(cb, 0, "", "预览文件标识无效，请重新打开");
                    return;
                }
                try {
                    startActivity(new Intent(ReqiActivity.this, ReqiPrototypeActivity.class)
                        .putExtra("html", html)
                        .putExtra("storageKey", storage));
                    respond(cb, 200, "{}", "");
                } catch (Exception ignored) {
                    respond(cb, 0, "", "无法打开原型预览");
                }
            });
        }

        /**
         * First step of receiving a file: validates the name and MIME type, creates an empty cache
         * file named by a fresh UUID, and replies with that key. Names must be 1 to 180 characters
         * with no path separators, control characters or :*?"<>|. The MIME type must look like
         * type/subtype, and fewer than three transfers may be open.
         */
        public void fileStart(
            String cb,
            String name,
            String mime
        ) {
            runOnUiThread(() -> {
                if (!trusted()) {
                    respond(cb, 0, "", "来源不可用");
                    return;
                }
                workers.execute(() -> {
                    try {
                        if (name == null
                                || name.isEmpty()
                                || name.length() > 180
                                || name.indexOf('/') >= 0
                                || name.indexOf('\\') >= 0
                                || name.chars().anyMatch(c -> c < 32 || c == 127)
                                || name.matches(".*[:*?\"<>|].*")
                                || mime == null
                                || !mime.matches("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+")
                                || mediaTransfers.size() >= 3) {
                            throw new IOException();
                        }
                        String key = java.util.UUID.randomUUID().toString();
                        java.io.File dir = new java.io.File(
                                getCacheDir(),
                                "received-media");
                        // If the directory is still missing, createNewFile throws, and that ends
                        // in the error reply.
                        dir.mkdirs();
                        java.io.File file = new java.io.File(dir, key);
                        if (!file.createNewFile()) {
                            throw new IOException();
                        }
                        mediaTransfers.put(key, new MediaTransfer(
                                key,
                                name,
                                mime,
                                file));
                        respond(
                                cb,
                                200,
                                "{\"key\":"
                                        + JSONObject.quote(key)
                                        + "}",
                                "");
                    } catch (Exception ignored) {
                        respond(cb, 0, "", "无法准备接收文件");
                    }
                });
            });
        }

        /**
         * Appends one chunk to the transfer's file. A chunk is at most 50,000 base64 characters,
         * about 37,500 bytes. The file may not exceed 2048 * 1024 * 1024 = 2,147,483,648 bytes,
         * and the long cast keeps that product from overflowing int.
         */
        public void fileChunk(
            String cb,
            String key,
            String base64
        ) {
            runOnUiThread(() -> {
                if (!trusted()) {
                    respond(cb, 0, "", "来源不可用");
                    return;
                }
                workers.execute(() -> {
                    try {
                        MediaTransfer media = mediaTransfers.get(key);
                        if (media == null || base64 == null || base64.length() > 50_000) {
                            throw new IOException();
                        }
                        byte[] bytes = android.util.Base64.decode(
                                base64,
                                android.util.Base64.DEFAULT);
                        if (media.file.length() + bytes.length > (long) 2048 * 1024 * 1024) {
                            throw new IOException();
                        }
                        try (OutputStream out = new java.io.FileOutputStream(media.file, true)) {
                            out.write(bytes);
                        }
                        respond(cb, 200, "{}", "");
                    } catch (Exception ignored) {
                        respond(cb, 0, "", "文件接收失败");
                    }
                });
            });
        }

        /**
         * Opens the system save dialog for a received transfer using its MIME type and name; the
         * reply comes later from onActivityResult. An unknown key or an already open save gets the
         * same error reply.
         */
        public void fileFinish(String cb, String key) {
            runOnUiThread(() -> {
                if (!trusted()) return;
                MediaTransfer media = mediaTransfers.get(key);
                if (media == null || savingMedia != null) {
                    respond(cb, 0, "", "请完成当前保存操作");
                    return;
                }
                savingMedia = media;
                savingCallback = cb;
                Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType(media.mime)
                        .putExtra(Intent.EXTRA_TITLE, media.name);
                try {
                    startActivityForResult(create, 705);
                } catch (Exception ignored) {
                    savingMedia = null;
                    savingCallback = null;
                    respond(cb, 0, "", "无法打开保存位置");
                }
            });
        }

        /**
         * Opens the system share chooser with the text as plain text.
         */
        public void share(String text) {
            runOnUiThread(() -> {
                if (trusted()) {
                    startActivity(Intent.createChooser(
                        new Intent(Intent.ACTION_SEND)
                            .setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, text),
                        "分享"
                    ));
                }
            });
        }

    }
}
