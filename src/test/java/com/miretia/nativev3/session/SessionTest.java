/*
 * Drives sessions through the UI and through fresh SessionManager instances on the application's
 * stored preferences. restored() stands for a new start reading whatever the running manager
 * saved. The tests cover logout, a server-ended session, replacement by a newer sign-in, refusal
 * of malformed tokens, and dropping an unreadable stored copy.
 */
package com.miretia.nativev3.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.miretia.nativev3.ScreenDriver;
import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.crypto.SecretBox;
import com.miretia.nativev3.ui.AuthFragment;
import com.miretia.nativev3.ui.SessionExpiredFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class SessionTest {
	private static SessionManager restored() {
		// Each call reads storage anew, so it shows exactly what would be restored after a
		// restart.
		return new SessionManager(RuntimeEnvironment.getApplication(), new SecretBox("com.miretia.reai3"));
	}

	@Test
	public void logsOutToTheSignInPage() throws Exception {
		ScreenDriver screen = ScreenDriver.start("1001");
		// Logout first asks for confirmation; the second tap confirms it.
		screen.open("logout", null).tap("确认退出本机登录");
		screen.tap("退出");
		assertNull(screen.runtime.sessions.capture());
		assertTrue(Screens.page(screen.activity) instanceof AuthFragment);
		// After logout the sign-in page stands alone, with no back stack entries left.
		assertEquals(0, screen.activity.getFragmentManager().getBackStackEntryCount());
		assertNull("nothing is restored on the next start", restored().capture());
		// A user logout is not reported as an expired session, unlike the server-ended case below.
		assertFalse(screen.runtime.sessions.expiredSession());
	}

	@Test
	public void aSessionEndedByTheServerShowsTheExpiryNotice() throws Exception {
		ScreenDriver screen = ScreenDriver.start("1001");
		// Clearing with the current capture ends the session; settle lets the UI switch to the
		// expiry notice.
		screen.runtime.sessions.clearIfCurrent(screen.runtime.sessions.capture());
		Screens.settle();
		assertTrue(Screens.page(screen.activity) instanceof SessionExpiredFragment);
		assertTrue(screen.runtime.sessions.expiredSession());
	}

	@Test
	public void aSignInIsRestoredAndOnlyItsOwnCapturesCanEndIt() throws Exception {
		SessionManager sessions = Screens.runtime().sessions;
		sessions.install("1001|first");
		SessionManager.Capture old = sessions.capture();
		sessions.install("1001|second");
		assertFalse("a new sign-in of the same account ends the old one's captures", sessions.current(old));
		sessions.clearIfCurrent(old);
		assertEquals("1001", sessions.capture().stamp.uid);
		// Storage holds the newer token.
		assertEquals("1001|second", restored().capture().tokenForRequest());
		// Each malformed token throws and leaves 1001|second installed, as the next assertion
		// checks.
		for (String bad : new String[]{"01|x", "1001|", "1001|a b", "1001|a|b", "abc"}) {
			try { sessions.install(bad); fail(bad); } catch (IllegalArgumentException expected) { }
		}
		assertEquals("1001|second", sessions.capture().tokenForRequest());
		RuntimeEnvironment.getApplication().getSharedPreferences("native_v3_session", Context.MODE_PRIVATE)
				.edit().putString("encrypted", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA==").commit();
		SessionManager corrupt = restored();
		assertNull(corrupt.capture());
		assertTrue(corrupt.secureRestoreFailed());
		// The first failed restore cleared storage, so later restores find nothing and report no
		// failure.
		assertNull("the unreadable copy is cleared", restored().capture());
		assertFalse(restored().secureRestoreFailed());
	}
}
