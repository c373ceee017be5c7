/*
 * Opens one https page, given in the "url" intent extra, in a WebView under a back control and a
 * status line. Both the entry URL and every navigation must pass safe. The page's own back history
 * is used before the activity closes.
 */
package com.miretia.nativev3.ui;

import android.app.Activity;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Gravity;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * web is null before setup, after the renderer has died and after destroy. entry is kept so the
 * retry can reload it.
 */
public final class ReqiLinkActivity extends Activity {private WebView web;private TextView status;private String entry;
static boolean safe(String url){try{Uri u=Uri.parse(url);return "https".equals(u.getScheme())&&u.getHost()!=null&&u.getUserInfo()==null&&(u.getPort()==-1||u.getPort()==443);}catch(Exception e){return false;}}
/**
 * The activity closes if the entry URL fails the check. Returning true from
 * shouldOverrideUrlLoading blocks any navigation that fails the same check. SSL errors are always
 * cancelled. After the renderer dies, web is nulled so that the lifecycle methods and the retry
 * skip the destroyed view, and returning true keeps the app running.
 */
@Override public void onCreate(Bundle state){super.onCreate(state);entry=getIntent().getStringExtra("url");if(!safe(entry)){finish();return;}Ui b=new Ui(this);LinearLayout root=b.col();root.setFitsSystemWindows(true);root.setBackgroundColor(0xff111214);LinearLayout top=b.row();TextView back=b.text("‹ 返回热企",16,0xffd6d6d6,false);back.setGravity(Gravity.CENTER);back.setOnClickListener(v->finish());top.addView(back,new LinearLayout.LayoutParams(b.d(120),b.d(48)));status=b.readState("",13,0xff909090,false);top.addView(status,new LinearLayout.LayoutParams(0,b.d(48),1));root.addView(top);web=new WebView(this);WebSettings settings=web.getSettings();settings.setJavaScriptEnabled(true);settings.setDomStorageEnabled(true);settings.setAllowFileAccess(false);settings.setAllowContentAccess(false);settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);settings.setSupportMultipleWindows(false);settings.setMediaPlaybackRequiresUserGesture(true);CookieManager.getInstance().setAcceptThirdPartyCookies(web,false);web.setWebChromeClient(new WebChromeClient());web.setWebViewClient(new WebViewClient(){public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest request){return !safe(request.getUrl().toString());}public void onPageFinished(WebView view,String url){status.setText("热企资料");}public void onReceivedError(WebView view,WebResourceRequest request,WebResourceError error){if(request.isForMainFrame()){status.setText("加载失败，点击重试");status.setOnClickListener(v->{if(web!=null)web.loadUrl(entry);});}}public void onReceivedSslError(WebView view,SslErrorHandler handler,SslError error){handler.cancel();status.setText("安全连接失败");}public boolean onRenderProcessGone(WebView view,RenderProcessGoneDetail detail){if(web==view){web=null;root.removeView(view);view.destroy();status.setText("页面已暂停，请返回重试");}return true;}});root.addView(web,new LinearLayout.LayoutParams(-1,0,1));setContentView(root);web.loadUrl(entry);}
/**
 * Back steps through the page history first and closes the activity only when there is none.
 */
@Override public void onBackPressed(){if(web!=null&&web.canGoBack())web.goBack();else super.onBackPressed();}
/**
 * The WebView is paused before the activity's own pause and resumed after it, and a lost view is
 * skipped.
 */
@Override protected void onPause(){if(web!=null)web.onPause();super.onPause();}@Override protected void onResume(){super.onResume();if(web!=null)web.onResume();}
/**
 * Loading is stopped before destroy, and web is nulled so that any later callbacks skip the view.
 */
@Override protected void onDestroy(){if(web!=null){web.stopLoading();web.destroy();web=null;}super.onDestroy();}}
