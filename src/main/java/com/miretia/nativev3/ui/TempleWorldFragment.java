/*
 * Shows a web page in a WebView under a header, with optional buttons to print a placement code
 * and to open a standalone app. The WebView client cancels navigation to any URL hall() rejects,
 * cancels every TLS error and tears the view down if its renderer dies. A microphone request from
 * the page arrives in onPermissionRequest. When the app lacks the record permission and the page
 * is resumed, the request is parked in waiting while the system dialog asks. The dialog result
 * answers it at once or moves it to granted until onResume. answer leaves the decision to
 * TempleMicrophonePolicy. published tells it whether this page load was already granted.
 */
package com.miretia.nativev3.ui;

import android.Manifest;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 圣佛阁: the hosted hall page, opened at a printed placement when one is given. Only pages of the
 * hall origin load. The microphone is handed to the hall page once per page load, and only as
 * TempleMicrophonePolicy allows.
 */
public final class TempleWorldFragment extends Fragment {
    /**
     * Request code that onRequestPermissionsResult checks for the record permission.
     */
    private static final int PERMISSION = 7361;
    private WebView web;
    private TextView state;
    /**
     * waiting holds the page's request while the system dialog is open; granted holds one whose
     * dialog result came while the fragment was not resumed.
     */
    private PermissionRequest waiting, granted;
    /**
     * Set once a grant is given in the current page load, reset in onPageStarted, and passed to
     * the policy.
     */
    private boolean published;

    static TempleWorldFragment forPlacement(int slot) {
        TempleWorldFragment page = new TempleWorldFragment();
        Bundle args = new Bundle();
        args.putInt("slot", slot);
        page.setArguments(args);
        return page;
    }

    /**
     * Missing arguments give slot 0.
     */
    private int slot() { return getArguments() == null ? 0 : getArguments().getInt("slot"); }

    /**
     * Only https with that exact host, the default port (-1 when none is written, or 443
     * explicitly) and no user info pass; e.g. an http URL or port 8443 fails.
     */
    private static boolean hall(Uri uri) {
        return "https".equals(uri.getScheme()) && "hall.example".equals(uri.getHost())
                && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getUserInfo() == null;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        Ui ui = new Ui(getActivity());
        LinearLayout root = ui.col();
        root.setBackgroundColor(0xff111111);
        ui.add(root, ui.pageHeader("圣佛阁", () -> getFragmentManager().popBackStack()), 48);
        LinearLayout actions = ui.row();
        // The print button exists only for a valid slot.
        if (TemplePlacementLink.validSlot(slot())) {
            actions.addView(ui.button("打印排位码 " + TemplePlacementLink.code(slot()), false,
                    () -> { if (isAdded()) TemplePlacementPrint.open(getActivity(), slot()); }),
                    new LinearLayout.LayoutParams(0, ui.d(44), 1));
        }
        Intent standalone = new Intent().setClassName(TemplePlacementLink.STANDALONE_PACKAGE, TemplePlacementLink.STANDALONE_ACTIVITY);
        // The button appears only when the activity resolves; the tap still catches failures,
        // since the app can go away or refuse access after this check.
        if (getActivity().getPackageManager().resolveActivity(standalone, 0) != null) {
            actions.addView(ui.button("打开探索版", false, () -> {
                try { if (isAdded()) startActivity(standalone); }
                catch (ActivityNotFoundException | SecurityException missing) { state.setText("探索版暂不能打开"); }
            }), new LinearLayout.LayoutParams(0, ui.d(44), 1));
        }
        if (actions.getChildCount() > 0) ui.add(root, actions, 44);
        state = ui.status(root, "");
        web = new WebView(getActivity());
        WebSettings settings = web.getSettings();
        // JavaScript and DOM storage are on for the page, while file and content access, mixed
        // content and extra windows stay off.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the load, so a URL that is not a hall page is dropped
                // rather than opened anywhere else.
                return !hall(request.getUrl());
            }

            @Override public void onPageStarted(WebView view, String url, android.graphics.Bitmap icon) {
                // Each page load must ask for the microphone again.
                published = false;
                state.setText("");
            }

            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling refuses the page on any certificate error instead of proceeding.
                handler.cancel();
                state.setText("安全连接失败，请稍后重试");
            }

            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Only the current WebView is removed and destroyed; returning true reports the
                // crash as handled so the app process keeps running.
                if (view == web) { root.removeView(view); view.destroy(); web = null; state.setText("页面已暂停，请返回后重新进入"); }
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest request) {
                // A newer request replaces an unanswered parked one, which is denied so the page
                // is not left waiting forever.
                if (waiting != null) waiting.deny();
                waiting = null;
                // Not resumed, or permission already held: the request goes straight to answer,
                // where the policy decides.
                if (isResumed() && getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    waiting = request;
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION);
                    return;
                }
                answer(request);
            }

            @Override public void onPermissionRequestCanceled(PermissionRequest request) {
                // A request the page withdrew is forgotten so it is never answered later.
                if (request == waiting) waiting = null;
            }
        });
        root.addView(web, new LinearLayout.LayoutParams(-1, 0, 1));
        web.loadUrl(TemplePlacementLink.embeddedPage(slot()));
        return root;
    }

    private void answer(PermissionRequest request) {
        // The permission is checked again at answer time, since the user may have refused it in
        // the dialog.
        boolean allowed = isAdded() && getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
        if (TempleMicrophonePolicy.allowed(isResumed(), allowed, published,
                String.valueOf(request.getOrigin()), request.getResources())) {
            published = true;
            request.grant(request.getResources());
        } else {
            request.deny();
        }
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        PermissionRequest request = waiting;
        waiting = null;
        // waiting is cleared before the code check, so a parked request is never answered twice.
        if (code != PERMISSION || request == null) return;
        // The permission dialog pauses the page, so the answer waits for it to resume.
        if (isResumed()) answer(request);
        else granted = request;
    }

    @Override public void onPause() {
        // Pauses the WebView together with the fragment; onResume undoes this.
        if (web != null) web.onPause();
        super.onPause();
    }

    @Override public void onResume() {
        super.onResume();
        if (web != null) web.onResume();
        // A request deferred by onRequestPermissionsResult is answered now that the page is
        // resumed again.
        PermissionRequest request = granted;
        granted = null;
        if (request != null) answer(request);
    }

    @Override public void onDestroyView() {
        // Both pending requests are denied so the page gets an answer before its WebView is
        // destroyed.
        if (waiting != null) waiting.deny();
        if (granted != null) granted.deny();
        waiting = granted = null;
        if (web != null) { web.stopLoading(); web.destroy(); web = null; }
        state = null;
        super.onDestroyView();
    }
}
