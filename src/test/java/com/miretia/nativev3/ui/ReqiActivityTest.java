/*
 * Robolectric tests of the 热企 screens: ReqiActivity's tie to the session, the ReqiPolicy rules for
 * pages, API calls and headers, and the WebView activities for outside links and prototype
 * previews. The start helper builds each activity from an intent aimed at it. The web helper finds
 * the WebView in its view tree, so the loads recorded by its shadow can be checked. An activity
 * that refuses its input is detected by isFinishing right after setup.
 */
package com.miretia.nativev3.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class ReqiActivityTest {
	/**
	 * Sets the intent's target to type before building, so callers only add extras.
	 */
	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
	}

	/**
	 * Depth-first search that returns the first WebView under view, or null when there is none.
	 */
	private static WebView web(View view) {
		if (view instanceof WebView) return (WebView) view;
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = web(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	/** 热企 opens only for a signed-in user and closes when that session ends. */
	@Test
	public void reqiFollowsSession() throws Exception {
		// With nobody signed in, the activity finishes during setup.
		assertTrue(start(ReqiActivity.class, new Intent()).isFinishing());
		Screens.start("1001");
		ReqiActivity reqi = start(ReqiActivity.class, new Intent());
		assertFalse(reqi.isFinishing());
		assertTrue(Screens.text(reqi.getWindow().getDecorView()).contains("热企"));
		// Clearing the sessions and then settling the looper lets the open activity react to the
		// ended session by finishing.
		Screens.runtime().sessions.clear();
		Screens.settle();
		assertTrue(reqi.isFinishing());
	}

	/** Pages stay on the user's own origin; API calls go only to the fixed host and paths; only three headers pass. */
	@Test
	public void reqiPolicy() {
		String base = "https://reqi-0123.appassets.androidplatform.net";
		// An explicit :443 counts as the base origin. Plain http, another host, user info or port
		// 8443 do not.
		assertTrue(ReqiPolicy.page(base + "/index.html", base) && ReqiPolicy.page(base + ":443/a", base));
		assertFalse(ReqiPolicy.page("http://reqi-0123.appassets.androidplatform.net/", base) || ReqiPolicy.page("https://other.example/", base)
				|| ReqiPolicy.page("https://u@reqi-0123.appassets.androidplatform.net/", base) || ReqiPolicy.page(base + ":8443/", base));
		// Accepted API calls are https to the one service host, either under /api/v1/ or to the
		// release manifest. A dot-dot segment, another path, plain http or another host are
		// refused.
		assertTrue(ReqiPolicy.api("https://app-service.example/api/v1/apps") && ReqiPolicy.api("https://app-service.example/reqi-release-manifest.json"));
		assertFalse(ReqiPolicy.api("https://app-service.example/api/v1/../admin") || ReqiPolicy.api("https://app-service.example/admin")
				|| ReqiPolicy.api("http://app-service.example/api/v1/x") || ReqiPolicy.api("https://evil.example/api/v1/x"));
		// authorization and Accept are let through; Cookie and a null name are not.
		assertTrue(ReqiPolicy.header("authorization") && ReqiPolicy.header("Accept"));
		assertFalse(ReqiPolicy.header("Cookie") || ReqiPolicy.header(null));
	}

	/** An outside link opens only over https on the standard port. */
	@Test
	public void linkOpensOnlySafeAddress() {
		ReqiLinkActivity link = start(ReqiLinkActivity.class, new Intent().putExtra("url", "https://partner.example/about"));
		assertEquals("https://partner.example/about", shadowOf(web(link.getWindow().getDecorView())).getLastLoadedUrl());
		// Plain http, a non-standard port, user info and a javascript: URL each make the link
		// activity finish instead of loading.
		for (String unsafe : new String[]{"http://partner.example/", "https://partner.example:8080/", "https://me@partner.example/", "javascript:alert(1)"})
			assertTrue(unsafe, start(ReqiLinkActivity.class, new Intent().putExtra("url", unsafe)).isFinishing());
	}

	/** The retry that a failed load leaves does nothing once the renderer is gone. */
	@Test
	public void retryAfterTheRendererIsGoneKeepsTheActivity() {
		ReqiLinkActivity link = start(ReqiLinkActivity.class, new Intent().putExtra("url", "https://partner.example/about"));
		View root = link.getWindow().getDecorView();
		WebView web = web(root);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// The proxy request reports true only for isForMainFrame, so the error counts as a
		// main-frame failure, which is what leaves the retry control. The error object itself is
		// null.
		client.onReceivedError(web, (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> "isForMainFrame".equals(method.getName())), null);
		View retry = Screens.find(root, "加载失败，点击重试", false);
		// The renderer is reported gone only after the retry control exists, so the click
		// exercises retry on a WebView whose renderer has ended.
		client.onRenderProcessGone(web, null);
		retry.performClick();
		// Instead of reloading, the click shows the paused message and leaves the activity open.
		assertTrue(Screens.text(root).contains("页面已暂停，请返回重试"));
	}

	/** A prototype is shown offline on its own origin under a policy that blocks network use; a bad key is refused. */
	@Test
	public void prototypePreviewIsSealed() {
		// A 32-character lowercase hex storage key is accepted, while "../x" below is refused.
		String key = "0123456789abcdef0123456789abcdef";
		ReqiPrototypeActivity preview = start(ReqiPrototypeActivity.class, new Intent().putExtra("html", "<p>原型</p>").putExtra("storageKey", key));
		WebView web = web(preview.getWindow().getDecorView());
		// The HTML is loaded under an origin built from the storage key, giving each key its own
		// origin.
		assertEquals("https://p-" + key + ".prototype.invalid/", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
		String data = shadowOf(web).getLastLoadDataWithBaseURL().data;
		// The loaded document puts a policy with connect-src 'none' ahead of the prototype HTML,
		// and the WebView's settings block network loads as well.
		assertTrue(data.contains("connect-src 'none'") && data.endsWith("<p>原型</p>") && web.getSettings().getBlockNetworkLoads());
		assertTrue(start(ReqiPrototypeActivity.class, new Intent().putExtra("html", "<p/>").putExtra("storageKey", "../x")).isFinishing());
	}
}
