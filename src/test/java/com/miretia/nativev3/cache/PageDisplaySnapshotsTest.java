/*
 * Tests PageDisplaySnapshots, which keeps a per-account first page so a list can still show it
 * when a refresh fails. The first test works through the UI: it loads the orders page, shows that
 * page again next to the failure notice once the server stops answering, and hides it after the
 * user signs in as another account. The second test calls the store directly with an owner capture
 * and a revision. It checks that the store refuses a page remembered under an out-of-date
 * revision, a page without the display fields for its key, an unknown key and an expired entry.
 */
package com.miretia.nativev3.cache;

import static com.miretia.nativev3.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class PageDisplaySnapshotsTest {
	/**
	 * One order holds both display fields and a receiver contact object, and the second test
	 * expects the kept copy to leave the receiver out.
	 */
	private static final String ORDERS = "{\"items\":[{\"id\":\"55\",\"status\":\"paid\",\"quantity\":1,\"cash\":\"9\","
			+ "\"receiver\":{\"phone\":\"13800000000\"},\"snapshot\":{\"title\":\"玫瑰精华\"}}],\"has_more\":false}";

	@Test
	public void buyerOrderPreviewStaysWithItsAccount() throws Exception {
		MainActivity activity = start("1001");
		View root = activity.getWindow().getDecorView();
		TestServer.INSTANCE.on("api_mall_v1.php orders", "{\"success\":true,\"data\":" + ORDERS + "}");
		activity.openDetail("mall-orders", new Bundle());
		// waitFor polls until the asynchronous read renders the row as title, multiplication sign
		// and quantity.
		assertTrue(waitFor(() -> text(root).contains("玫瑰精华 ×1\n")));
		activity.onBackPressed();
		// The list is offline now: the remembered first page is shown with the failure.
		TestServer.INSTANCE.on("api_mall_v1.php orders", fields -> null);
		activity.openDetail("mall-orders", new Bundle());
		// The refresh-failed notice and the remembered row for 1001 are both on screen at the same
		// time.
		assertTrue(waitFor(() -> text(root).contains("暂时无法刷新，请稍后重试\n")));
		assertTrue(text(root).contains("玫瑰精华 ×1\n"));
		TestApplication.signIn(activity.runtime(), "1002");
		// settle() lets the account switch finish before the page is reopened.
		settle();
		activity.openDetail("mall-orders", new Bundle());
		assertTrue(waitFor(() -> text(root).contains("暂时无法刷新，请稍后重试\n")));
		// Account 1002 sees the failure notice but nothing remembered from 1001.
		assertFalse(text(root).contains("玫瑰精华"));
	}

	@Test
	public void snapshotsExpireAndRefuseStaleOrForeignWrites() throws Exception {
		start("1001");
		PageDisplaySnapshots snapshots = runtime().readPreviews;
		SessionManager.Capture owner = runtime().sessions.capture();
		// The revision is read first, as a read would capture it when dispatched, so the write
		// that follows makes it out of date.
		long revision = snapshots.revision();
		snapshots.invalidateMall(); // a write landed while this read was in flight
		snapshots.remember(owner, "mall.orders", new JSONObject(ORDERS), revision);
		// Remembering under the out-of-date revision stored nothing.
		assertNull(snapshots.peek(owner, "mall.orders"));
		snapshots.remember(owner, "mall.orders", new JSONObject(ORDERS), snapshots.revision());
		JSONObject kept = snapshots.peek(owner, "mall.orders");
		assertEquals("玫瑰精华", kept.getJSONArray("items").getJSONObject(0).getJSONObject("snapshot").getString("title"));
		// The kept copy still holds the title but not the receiver field.
		assertFalse(kept.getJSONArray("items").getJSONObject(0).has("receiver"));
		// A catalog page without the display fields is not kept.
		snapshots.remember(owner, "mall.catalog", new JSONObject(ORDERS), snapshots.revision());
		assertNull(snapshots.peek(owner, "mall.catalog"));
		// An unknown key throws instead of returning null.
		assertThrows(IllegalArgumentException.class, () -> snapshots.peek(owner, "wallet"));
		// Advancing the main looper by 31 seconds is enough for the kept orders page to expire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertNull(snapshots.peek(owner, "mall.orders"));
	}
}
