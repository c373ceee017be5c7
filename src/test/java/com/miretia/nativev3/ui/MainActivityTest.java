/*
 * Covers the main activity's routing: the sign-in page when there is no session, the four home
 * tabs, the unread dots on the full message list, detail routes with back, signing in through the
 * form, session expiry noticed on resume, and back order from the registration page. page() reads
 * the fragment in container 12609, and screen() reads the rendered text.
 */
package com.miretia.nativev3.ui;

import static com.miretia.nativev3.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;
import com.miretia.nativev3.ui.details.AlmanacPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class MainActivityTest {
	private static Object page(MainActivity activity) { return activity.getFragmentManager().findFragmentById(12609); }

	private static String screen(MainActivity activity) { return text(activity.getWindow().getDecorView()); }

	@Test
	public void startsOnSignInWithoutSession() throws Exception {
		MainActivity activity = start(null);
		assertTrue(page(activity) instanceof AuthFragment);
		assertTrue(screen(activity).contains("账号登录\n"));
	}

	@Test
	public void homeTabsShowTheirRootPages() throws Exception {
		MainActivity activity = start("1001");
		assertTrue(page(activity) instanceof RootFragment);
		assertTrue(screen(activity).endsWith("消息\n通讯录\n发现\n我的\n"));
		// Each pair is a tab label and a line that only that tab's page shows. The inner loop
		// checks that no other tab's line is visible at the same time.
		String[][] tabs = {{"通讯录", "新的好友"}, {"发现", "每日签到"}, {"我的", "我的账号"}, {"消息", "全部 ›"}};
		for (String[] tab : tabs) {
			tap(activity.getWindow().getDecorView(), tab[0]);
			assertTrue(tab[0], screen(activity).contains(tab[1] + "\n"));
			// Other tabs are skipped by reference comparison, which works because the rows are the
			// same array objects.
			for (String[] other : tabs) if (other != tab) assertFalse(screen(activity).contains(other[1] + "\n"));
		}
	}

	/**
	 * Recursively counts visible views tagged commerce-unread under view.
	 */
	private static long dots(View view) {
		long own = "commerce-unread".equals(view.getTag()) && view.getVisibility() == View.VISIBLE ? 1 : 0;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) own += dots(((ViewGroup) view).getChildAt(i));
		return own;
	}

	@Test
	public void messagesNoticesLeadToTheFullListWhereMarkingSeenClearsItsDots() throws Exception {
		TestServer.INSTANCE.on("api_new_im.php get_roster", "{\"success\":true,\"data\":{\"sessions\":["
				+ "{\"type\":\"private\",\"id\":1003,\"name\":\"小林\",\"last_msg\":\"在吗\",\"last_time\":\"2026-01-02 09:00:00\"},"
				+ "{\"type\":\"group\",\"id\":77,\"name\":\"读书会\",\"last_msg\":\"周末见\",\"last_time\":\"2026-01-03 10:00:00\"}]}}");
		MainActivity activity = start("1001");
		untilShown(activity, "读书会");
		// The home message list shows no dots; the two dots appear only on the full list, one per
		// session.
		assertEquals(0, dots(activity.getWindow().getDecorView()));
		tap(activity.getWindow().getDecorView(), "全部 ›");
		untilShown(activity, "标为已查看");
		untilShown(activity, "读书会");
		assertEquals(2, dots(activity.getWindow().getDecorView()));
		tap(activity.getWindow().getDecorView(), "标为已查看");
		assertEquals(0, dots(activity.getWindow().getDecorView()));
		assertTrue(screen(activity).contains("已查看\n"));
	}

	@Test
	public void openDetailStacksTheRoutePageAndBackPopsIt() throws Exception {
		MainActivity activity = start("1001");
		activity.openDetail("almanac", new Bundle());
		settle();
		assertTrue(page(activity) instanceof AlmanacPage);
		assertTrue(screen(activity).contains("今日黄历\n"));
		activity.onBackPressed();
		settle();
		assertTrue(page(activity) instanceof RootFragment);
		// An unknown route opens no page and instead shows an unavailable dialog.
		activity.openDetail("no-such-route", new Bundle());
		assertEquals("页面暂不可用", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void signInThroughTheForm() throws Exception {
		MainActivity activity = start(null);
		View root = activity.getWindow().getDecorView();
		((EditText) find(root, "请输入账号", true)).setText("alice");
		((EditText) find(root, "请输入密码", true)).setText("secret1");
		ArrayList<View> consent = new ArrayList<>();
		// The consent control is found by its content description rather than by its text.
		root.findViewsWithText(consent, "我已阅读并同意用户协议和隐私政策", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		consent.get(0).performClick();
		// The first login fails with the server's message and stays on sign-in. The second,
		// registered next, succeeds.
		TestServer.INSTANCE.on("api_app.php login", "{\"success\":false,\"msg\":\"账号或密码错误\"}");
		tap(root, "登录");
		assertTrue(waitFor(() -> screen(activity).contains("账号或密码错误\n")));
		assertTrue(page(activity) instanceof AuthFragment);
		TestServer.INSTANCE.on("api_app.php login", "{\"success\":true,\"data\":{\"token\":\"1001|t0k\",\"user\":{\"id\":1001}}}");
		tap(root, "登录");
		assertTrue(waitFor(() -> page(activity) instanceof RootFragment));
		// The token from the login reply is what later requests use.
		assertEquals("1001|t0k", activity.runtime().sessions.capture().tokenForRequest());
		synchronized (TestServer.INSTANCE) {
			// Both attempts sent the typed credentials.
			assertEquals(2, TestServer.INSTANCE.requests.stream()
					.filter(sent -> "alice".equals(sent.get("username")) && "secret1".equals(sent.get("password"))).count());
		}
	}

	@Test
	public void sessionEndedWhileAwayShowsTheExpiryPageOnReturn() throws Exception {
		TestApplication.signIn(runtime(), "1001");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// The session is cleared while the activity is paused. The page is not swapped until
		// resume, after which the expiry page is shown.
		controller.pause();
		activity.runtime().sessions.clearIfCurrent(activity.runtime().sessions.capture());
		settle();
		assertTrue(page(activity) instanceof RootFragment);
		controller.resume();
		settle();
		assertTrue(page(activity) instanceof SessionExpiredFragment);
		tap(activity.getWindow().getDecorView(), "重新登录");
		assertTrue(page(activity) instanceof AuthFragment);
		// Choosing to sign in again clears the expired-session flag.
		assertFalse(activity.runtime().sessions.expiredSession());
	}

	@Test
	public void backGoesToTheGuardingPageFirst() throws Exception {
		MainActivity activity = start(null);
		// Back from registration returns to the sign-in page without finishing. A second back
		// finishes the activity.
		tap(activity.getWindow().getDecorView(), "注册账号");
		assertTrue(screen(activity).contains("创建账号\n"));
		activity.onBackPressed();
		settle();
		assertTrue(screen(activity).contains("账号登录\n"));
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
