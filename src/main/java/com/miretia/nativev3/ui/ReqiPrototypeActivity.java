/*
 * Shows an HTML prototype passed in the launching intent inside a restricted WebView, under a back
 * button. The intent must carry the markup, at most 131072 characters, and a storage key of
 * exactly 32 lowercase hex characters, or the activity finishes at once. The key becomes the host
 * of the base URL, so each preview gets its own web origin and its own DOM storage. A
 * Content-Security-Policy tag is put ahead of the markup. The WebViewClient allows only fragment
 * links on that base and answers every non-data request with an empty 403.
 */
package com.miretia.nativev3.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;

public final class ReqiPrototypeActivity extends Activity {
  private WebView preview;

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    getWindow().setStatusBarColor(0xFF111214); getWindow().setNavigationBarColor(0xFF111214);
    String source = getIntent().getStringExtra("html");
    if (source == null || source.length() > 131072) { finish(); return; }
    String storageKey = getIntent().getStringExtra("storageKey");
    if (storageKey == null || !storageKey.matches("[a-f0-9]{32}")) { finish(); return; }
    String base = "https://p-" + storageKey + ".prototype.invalid/";
    LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(0xFF111214); root.setFitsSystemWindows(true);
    Button back = new Button(this); back.setText("返回 · 应用原型预览"); back.setTextColor(0xFF70CBFF);
    back.setBackgroundColor(0xFF111214); back.setOnClickListener(v -> finish());
    // The 52dp height is scaled by screen density, so at density 2.0 the button is 104 pixels
    // tall.
    root.addView(back, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (getResources().getDisplayMetrics().density * 52.0f)));
    preview = new WebView(this); preview.setBackgroundColor(0xFF111214);
    preview.getSettings().setJavaScriptEnabled(true); preview.getSettings().setDomStorageEnabled(true);
    preview.getSettings().setAllowFileAccess(false); preview.getSettings().setAllowContentAccess(false);
    preview.getSettings().setBlockNetworkLoads(true); preview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    preview.getSettings().setSupportZoom(false); preview.getSettings().setBuiltInZoomControls(false); preview.getSettings().setDisplayZoomControls(false);
    preview.setWebChromeClient(new WebChromeClient());
    preview.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true cancels the navigation, so only in-page anchors such as base + "#step2"
        // load.
        return !request.getUrl().toString().startsWith(base + "#");
      }
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // 仅放行 data URL；其余请求一律以 403 拒绝。
        if ("data".equals(request.getUrl().getScheme())) return null;
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Offline preview",
            null, new ByteArrayInputStream(new byte[0]));
      }
    });
    // Height 0 with weight 1 gives the WebView all space left below the button.
    root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
    setContentView(root);
    // The policy is prepended so its meta tag comes before any of the prototype's own content.
    String csp = "<!doctype html><meta http-equiv=\"Content-Security-Policy\" content=\"default-src 'none'; script-src 'unsafe-inline'; style-src 'unsafe-inline'; img-src data:; connect-src 'none'; form-action 'none'; base-uri 'none'\">";
    preview.loadDataWithBaseURL(base, csp + source, "text/html", "UTF-8", null);
  }

  @Override protected void onDestroy() {
    // preview is still null when onCreate finished early on bad extras.
    if (preview != null) { preview.stopLoading(); preview.destroy(); }
    super.onDestroy();
  }
}
