/*
 * Covers three entries of InviteCodeFragment against stubbed invitation replies. The personal page
 * shows the user's code in upper case and copies that form. The input page takes a scan result
 * through onActivityResult and resolves the code found in the link. The rules page saves a chosen
 * join mode together with the group's version. ok wraps fields into a success reply for owner
 * 1001, and sent collects recorded requests by action.
 */
package com.miretia.nativev3.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class, qualifiers = "h2000dp")
public class InviteCodeEntriesTest {
	private static final TestServer SERVER = TestServer.INSTANCE;
	/**
	 * Group reply in approval mode at version "3" with managing allowed; the version is echoed in
	 * the save request.
	 */
	private static final String GROUP = "{\"success\":true,\"data\":{\"owner_uid\":\"1001\",\"kind\":\"group\",\"group_id\":77,\"name\":\"读书会\","
			+ "\"code\":\"G-BOOK7\",\"join_mode\":\"approval\",\"version\":\"3\",\"can_manage\":true}}";

	/**
	 * For example, ok("\"found\":false") gives
	 * {"success":true,"data":{"owner_uid":"1001","found":false}}.
	 */
	private static String ok(String json) { return "{\"success\":true,\"data\":{\"owner_uid\":\"1001\"," + json + "}}"; }

	/**
	 * Keeps each recorded request whose action field matches, and returns an empty list when there
	 * is none.
	 */
	private static List<Map<String, String>> sent(String action) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> fields : SERVER.requests) if (action.equals(fields.get("action"))) out.add(fields);
		return out;
	}

	@Test
	public void personalCodeIsShownAndCopied() throws Exception {
		SERVER.on("api_invitation_v1.php mine", ok("\"code\":\"p-me1001\",\"name\":\"我的邀请\""));
		MainActivity activity = Screens.start("1001");
		activity.show(InviteCodeFragment.personal(), true);
		// The server sent "p-me1001", so the page shows the code in upper case.
		Screens.untilShown(activity, "P-ME1001");
		Screens.tap(activity.getWindow().getDecorView(), "复制邀请码");
		// The clipboard gets the upper-case form, not the text the server returned.
		assertEquals("P-ME1001", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void scannedCodeIsLookedUp() throws Exception {
		SERVER.on("api_invitation_v1.php resolve", ok("\"kind\":\"personal\",\"user_id\":2002,\"name\":\"小林\""));
		MainActivity activity = Screens.start("1001");
		activity.show(InviteCodeFragment.input(""), true);
		Screens.untilShown(activity, "扫一扫");
		// Feeds the page a scan result as request code 7424 with a SCAN_RESULT extra. The page
		// resolves only the code part of the link, as the resolve request below shows.
		Screens.page(activity).onActivityResult(7424, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "miretia://invite/P-LIN2002"));
		Screens.untilShown(activity, "查看个人资料");
		assertEquals("P-LIN2002", SERVER.request("resolve").get("code"));
	}

	@Test
	public void joinModeIsSaved() throws Exception {
		SERVER.on("api_invitation_v1.php group", GROUP);
		// A receipt with found false means no earlier request is pending, so the page starts
		// fresh.
		SERVER.on("api_invitation_v1.php receipt", ok("\"found\":false"));
		SERVER.on("api_invitation_v1.php set_mode", ok("\"join_mode\":\"free\""));
		MainActivity activity = Screens.start("1001");
		activity.show(InviteCodeFragment.rules(77), true);
		Screens.untilShown(activity, "自由加入");
		Screens.tap(activity.getWindow().getDecorView(), "自由加入");
		Screens.tap(activity.getWindow().getDecorView(), "保存");
		Screens.until(() -> SERVER.request("set_mode") != null);
		Map<String, String> saved = SERVER.request("set_mode");
		// Checks the group id, the version taken from GROUP, and the chosen mode in one string.
		assertEquals("77|3|free", saved.get("group_id") + "|" + saved.get("version") + "|" + saved.get("join_mode"));
	}

}
