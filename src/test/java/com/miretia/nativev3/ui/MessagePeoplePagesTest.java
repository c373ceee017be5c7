/*
 * Tests two people lists on the message side. The contacts test serves four names and checks their
 * order, then types initials into the search box and expects only the matching contact to remain.
 * The advisors test holds the server's answer on a latch while the page is paused and resumed. It
 * then releases the latch and expects the advisor to be shown.
 */
package com.miretia.nativev3.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.EditText;

import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class, qualifiers = "h1500dp")
public class MessagePeoplePagesTest {
	@Test
	public void searchFindsContactByInitials() throws Exception {
		TestServer.INSTANCE.on("api_new_im.php list_contacts", "{\"success\":true,\"data\":{\"friends\":["
				+ "{\"id\":1,\"type\":\"private\",\"name\":\"张三\"},{\"id\":2,\"type\":\"private\",\"name\":\"李四\"},"
				+ "{\"id\":3,\"type\":\"private\",\"name\":\"007\"},{\"id\":4,\"type\":\"private\",\"name\":\"Bob\"}],\"groups\":[]}}");
		MainActivity activity = Screens.start("1001");
		activity.openDetail("message-contacts", new Bundle());
		Screens.until(() -> Screens.text(activity.getWindow().getDecorView()).contains("张三"));
		// Sections by pinyin initial, "#" after Z.
		String all = Screens.text(activity.getWindow().getDecorView());
		// Expected order: the Latin name first, then the two names under their initials L and Z,
		// and the name starting with a digit last.
		assertTrue(all.indexOf("Bob") < all.indexOf("李四") && all.indexOf("李四") < all.indexOf("张三") && all.indexOf("张三") < all.indexOf("007"));
		((EditText) Screens.find(activity.getWindow().getDecorView(), "搜索联系人", true)).setText("zs");
		// Waits for the non-matching contact to drop out before reading the filtered text.
		assertTrue(Screens.untilLater(() -> !Screens.text(activity.getWindow().getDecorView()).contains("李四")));
		String found = Screens.text(activity.getWindow().getDecorView());
		assertTrue(found.contains("张三"));
		// Neither the Latin name nor the digit name matches "zs".
		assertFalse(found.contains("Bob") || found.contains("007"));
	}

	@Test
	public void advisorsAnsweredAfterAPauseAreReadAgainOnResume() throws Exception {
		CountDownLatch paused = new CountDownLatch(1);
		// The handler blocks until the latch opens, so the advisor request is still pending when
		// the page pauses.
		TestServer.INSTANCE.on("api_customer_service.php get_list", fields -> {
			paused.await();
			return "{\"success\":true,\"data\":{\"list\":[{\"user_id\":\"2001\",\"name\":\"王顾问\"}]}}";
		});
		MainActivity activity = Screens.start("1001");
		activity.openDetail("message-advisors", new Bundle());
		Screens.settle();
		Fragment page = Screens.page(activity);
		// The lifecycle methods are called directly, so the page pauses and resumes while its
		// first load is still pending.
		page.onPause();
		page.onResume();
		// Opening the latch after resume frees every waiting request; the advisor must then appear
		// on the resumed page.
		paused.countDown();
		Screens.until(() -> Screens.text(activity.getWindow().getDecorView()).contains("王顾问"));
	}
}
