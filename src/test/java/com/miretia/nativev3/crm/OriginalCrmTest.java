/*
 * Drives the original-crm detail page of MainActivity under Robolectric, with TestServer answers
 * keyed as "crm-api.php <action>". Each test calls crm() first, which enables the pages, starts as
 * account 1001, opens the page and settles the looper before any tap. One test walks sync, opening
 * and copying the login link, and password reset. The other leaves the sync unanswered and checks
 * that the pending operation blocks new ones. It then calls OriginalCrmContract directly for its
 * uid and password checks.
 */
package com.miretia.nativev3.crm;

import static com.miretia.nativev3.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.View;

import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;
import com.miretia.nativev3.ui.MainActivity;
import com.miretia.nativev3.ui.details.OriginalCrmPages;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The merchant back-office account: sync with the merchant subscription and reset its password. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class OriginalCrmTest {
	/**
	 * Canned status reply returned to the page; the same data is later given to
	 * OriginalCrmContract.status with uid 1002 and must be refused.
	 */
	private static final String STATUS = "{\"success\":true,\"data\":{\"membership\":{\"active\":true,\"expires_at\":\"2026-12-31\"},"
			+ "\"account\":{\"username\":\"miretia_1001\",\"login_url\":\"https://www.merchant.example/shop/\",\"status\":\"active\"},"
			+ "\"synced_at\":\"2026-01-02 10:00\"}}";

	/**
	 * enableAfterVerification runs before the activity starts and before openDetail; settle() lets
	 * the page finish building before the caller taps.
	 */
	private static MainActivity crm() throws Exception {
		OriginalCrmPages.enableAfterVerification();
		MainActivity activity = start("1001");
		activity.openDetail("original-crm", new Bundle());
		settle();
		return activity;
	}

	@Test
	public void syncAccountAndResetPassword() throws Exception {
		TestServer.INSTANCE.on("crm-api.php status", STATUS);
		TestServer.INSTANCE.on("crm-api.php reset_password", "{\"success\":true,\"data\":{\"initial_password\":\"Abcd1234\"}}");
		MainActivity activity = crm();
		View root = activity.getWindow().getDecorView();
		tap(root, "核对并同步本人商户账号");
		// The sync asks for confirmation first; confirm() accepts it, and only then is the account
		// row awaited.
		confirm();
		assertTrue(waitFor(() -> text(root).contains("系统账户\nmiretia_1001\n")));
		// The login address is the one the server confirmed: shown, opened and copied.
		assertTrue(text(root).contains("登录地址\n" + OriginalCrmContract.LOGIN + "\n"));
		tap(root, "打开商户登录页");
		// Robolectric records the started intent instead of launching it, so its data string is
		// the address handed to the browser.
		assertEquals(OriginalCrmContract.LOGIN, shadowOf(activity).getNextStartedActivity().getDataString());
		tap(root, "复制登录地址");
		assertEquals(OriginalCrmContract.LOGIN, activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
		tap(root, "重置系统密码");
		confirm();
		assertTrue(waitFor(() -> find(root, "Abcd1234", false) != null));
		// After a completed reset the sync button is still offered, unlike the blocked state the
		// other test checks.
		assertNotNull(find(root, "核对并同步本人商户账号", false));
	}

	@Test
	public void unconfirmedOperationBlocksNewOnesUntilChecked() throws Exception {
		MainActivity activity = crm();
		View root = activity.getWindow().getDecorView();
		tap(root, "核对并同步本人商户账号");
		// This test registers no crm-api.php stub, so the sync request stays unanswered.
		confirm(); // no answer: the outcome is unknown
		assertTrue(waitFor(() -> find(root, "提交本人反馈核对", false) != null));
		assertNull(find(root, "核对并同步本人商户账号", false));
		// Leaving and reopening the page shows that the pending mark outlives the page instance
		// that made it.
		activity.onBackPressed();
		activity.openDetail("original-crm", new Bundle());
		assertTrue(waitFor(() -> text(root).contains("存在本人待核商户操作（status）")));
		assertNull(find(root, "核对并同步本人商户账号", false));
		// An answer for another account's back office is not taken as this one's.
		assertThrows(org.json.JSONException.class,
				() -> OriginalCrmContract.status(new JSONObject(STATUS).getJSONObject("data"), "1002"));
		// A six-character new password and a repeat that differs are both refused; the matching
		// nine-character pair below must not throw.
		assertThrows(IllegalArgumentException.class, () -> OriginalCrmContract.password("old", "short1", "short1"));
		assertThrows(IllegalArgumentException.class, () -> OriginalCrmContract.password("old", "Longer123", "Longer124"));
		OriginalCrmContract.password("old", "Longer123", "Longer123");
	}
}
