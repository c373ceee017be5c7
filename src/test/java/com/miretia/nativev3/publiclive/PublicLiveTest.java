/*
 * Drives the customer-call reception settings screen against the shared TestServer and checks the
 * business draft store directly. In the first test the policy read reports calls off, and the
 * configure stub echoes whatever enabled value the client posts. The switch is tapped, the
 * recorded write is inspected, and then a configure reply naming another shop must leave the
 * switch disabled. The second test saves and loads BusinessConfigDraft entries keyed by owner and
 * scope, copies a stored value under another owner, and checks the request-key format.
 */
package com.miretia.nativev3.publiclive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.widget.Switch;

import com.miretia.nativev3.ScreenDriver;
import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class PublicLiveTest {
	/**
	 * One shared server for the whole class; its recorded requests are filtered after the taps, so
	 * findFirst picks the earliest configure write.
	 */
	private static final TestServer server = TestServer.INSTANCE;

	@Test
	public void letsCustomersCallTheShop() throws Exception {
		ScreenDriver screen = ScreenDriver.start("1001");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		// The single %s is pasted in raw, so "false" or "true" becomes a JSON boolean, not a
		// string.
		String policy = "{\"success\":true,\"data\":{\"shop_id\":\"55\",\"shop_type\":\"store\",\"allow_customer_calls\":%s,\"friendship_changed\":false}}";
		server.on("public-live/v33/reception/policy", String.format(policy, "false"));
		// Echoing the posted enabled field makes every save reply agree with the request, so a tap
		// that sends "true" gets back allow_customer_calls:true.
		server.on("public-live/v33/reception/configure", fields -> String.format(policy, fields.get("enabled")));
		Bundle shop = new Bundle();
		shop.putString("shop_id", "55");
		shop.putString("shop_type", "store");
		screen.open("native-workbench-call-settings", shop);
		// Found by label text; the cast holds only if the view carrying that label is a Switch.
		Switch calls = (Switch) Screens.find(screen.activity.getWindow().getDecorView(), "允许客户呼叫", false);
		// The wait comes before the checked-state assertion so that the policy read, which reports
		// calls off, has been applied first.
		screen.until(calls::isEnabled);
		assertFalse(calls.isChecked());
		screen.tap("允许客户呼叫");
		// Both conditions are needed: enabled again means the save finished, and checked means the
		// echoed true was applied.
		screen.until(() -> calls.isEnabled() && calls.isChecked());
		Map<String, String> write = server.requests.stream().filter(r -> r.get("_path").endsWith("reception/configure")).findFirst().get();
		assertEquals("true", write.get("enabled"));
		assertEquals("55", write.get("shop_id"));
		// Only shop_id holds the quoted "55" in the template, so this reply claims shop 56 with
		// calls on.
		server.on("public-live/v33/reception/configure", String.format(policy, "true").replace("\"55\"", "\"56\""));
		screen.tap("允许客户呼叫");
		// The wait is on the saving text disappearing, not on enabled, because the switch is
		// expected to stay disabled here.
		screen.until(() -> !screen.text().contains("正在保存…"));
		assertFalse("a reply for another shop leaves the switch locked until a reread", calls.isEnabled());
	}

	@Test
	public void businessDraftsOpenOnlyUnderTheirOwnerAndOperation() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		new BusinessConfigDraft(context, "1001", "team-set").save(new JSONObject().put("request_key", "pl_1"));
		assertEquals("pl_1", new BusinessConfigDraft(context, "1001", "team-set").load().getString("request_key"));
		// A different owner with the same scope gets an empty object, not an error.
		assertEquals(0, new BusinessConfigDraft(context, "1002", "team-set").load().length());
		// Entries in this file are keyed "owner:scope", as the copied key on the next line shows.
		android.content.SharedPreferences drafts = context.getSharedPreferences("native_v33_business_drafts", Context.MODE_PRIVATE);
		// commit writes synchronously, so the load right after sees the copied entry.
		drafts.edit().putString("1002:team-set", drafts.getString("1001:team-set", "")).commit();
		// The stored value is copied unchanged under owner 1002, and load must throw, so a value
		// only opens under the owner and scope it was saved with.
		try { new BusinessConfigDraft(context, "1002", "team-set").load(); fail("a moved entry opened"); } catch (Exception expected) { }
		// A colon is refused at construction because the stored key joins owner and scope with
		// one, and "a:b" would make keys ambiguous.
		try { new BusinessConfigDraft(context, "1001", "a:b"); fail("scope with a colon"); } catch (IllegalArgumentException expected) { }
		// The key is "pl_" followed by exactly 32 lowercase hex digits.
		assertTrue(PublicLiveRepository.key().matches("pl_[0-9a-f]{32}"));
	}
}
