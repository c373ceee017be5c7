/*
 * Checks the account security pages. Logout ends the local session. Recovery words appear on a
 * secure window only after the correct password is sent, and they are hidden again on request.
 * Before the recovery service is enabled the password is never sent and the field is cleared.
 */
package com.miretia.nativev3.ui.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;
import com.miretia.nativev3.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class, qualifiers = "h2000dp")
public class SecurityPagesTest {
	@Test
	public void logoutEndsSession() throws Exception {
		MainActivity activity = Screens.start("1001");
		activity.openDetail("logout", new Bundle());
		Screens.untilShown(activity, "确认退出本机登录");
		Screens.tap(activity.getWindow().getDecorView(), "确认退出本机登录");
		Screens.answer("退出");
		// Once the logout is confirmed, no session can be captured.
		assertNull(Screens.runtime().sessions.capture());
	}

	/** Twelve words are shown on a screen kept out of screenshots, only after the password is checked. */
	@Test
	public void recoveryWordsShownAfterPassword() throws Exception {
		TestServer.INSTANCE.on("api_account_v3.php security_overview", "{\"success\":true,\"data\":{\"has_recovery_words\":true,\"password_required\":true}}");
		// Words are returned only for the password "secret-pw". Any other password gets a null
		// reply instead of the word list.
		TestServer.INSTANCE.on("api_account_v3.php recovery_words", fields -> "secret-pw".equals(fields.get("password"))
				? "{\"success\":true,\"data\":{\"scope\":\"account_recovery\",\"persist\":false,\"words\":[\"apple\",\"bird\",\"cat\",\"dog\",\"eel\",\"fox\",\"goat\",\"hen\",\"ibis\",\"jay\",\"kiwi\",\"lark\"]}}" : null);
		MainActivity activity = Screens.start("1001");
		Screens.runtime().api.enableAccountV3AfterVerification();
		activity.openDetail("mnemonic", new Bundle());
		View root = activity.getWindow().getDecorView();
		Screens.untilShown(activity, "验证并显示");
		// FLAG_SECURE is already set before any word is shown, which keeps the window out of
		// screenshots.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
		((EditText) Screens.find(root, "本人当前登录密码", true)).setText("secret-pw");
		// The privacy consent box must be ticked before the verify button sends the password.
		Screens.tap(root, "我确认环境私密，并同意本次显示恢复助记词");
		Screens.tap(root, "验证并显示");
		// The words are shown numbered, so the last of the twelve appears as "12. lark".
		Screens.untilShown(activity, "12. lark");
		Screens.tap(root, "已妥善保管，立即隐藏");
		Screens.untilShown(activity, "验证并显示");
		assertTrue(!Screens.text(root).contains("lark"));
	}

	/** Until the recovery service is verified the password never leaves the device. */
	@Test
	public void passwordNotSentBeforeVerification() throws Exception {
		TestServer.INSTANCE.on("api_account_v3.php security_overview", "{\"success\":true,\"data\":{\"has_recovery_words\":true,\"password_required\":true}}");
		MainActivity activity = Screens.start("1001");
		// Only account reads are enabled here, not the account v3 API that the recovery_words call
		// above relies on.
		Screens.runtime().api.enableAccountReadsAfterVerification();
		activity.openDetail("mnemonic", new Bundle());
		View root = activity.getWindow().getDecorView();
		Screens.untilShown(activity, "验证并显示");
		((EditText) Screens.find(root, "本人当前登录密码", true)).setText("secret-pw");
		Screens.tap(root, "我确认环境私密，并同意本次显示恢复助记词");
		Screens.tap(root, "验证并显示");
		Screens.untilShown(activity, "助记词密码验证服务暂不可用");
		// The stub table records no recovery_words request, so the password never left the device.
		assertNull(TestServer.INSTANCE.request("recovery_words"));
		assertEquals("", ((EditText) Screens.find(root, "本人当前登录密码", true)).getText().toString());
	}
}
