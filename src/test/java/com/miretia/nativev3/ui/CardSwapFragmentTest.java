/*
 * Drives the card-swap screen through one publish that the stub server first refuses and then
 * accepts, checking the amounts sent and that the swap journal has nothing pending for user 1001
 * after either answer. The test body and the server handler share the refuse flag, so flipping it
 * before the second attempt changes the reply. The retried publish has to carry a different
 * client_id from the refused one.
 */
package com.miretia.nativev3.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.miretia.nativev3.ScreenDriver;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;
import com.miretia.nativev3.trade.CardSwapJournal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class CardSwapFragmentTest {
	@Test
	public void swapOfferRefusedThenPublishedUnderOneJournaledCommand() throws Exception {
		ScreenDriver screen = ScreenDriver.start();
		// A one-element array lets the handler lambda read a value the test changes later, since
		// lambdas capture only effectively final locals.
		boolean[] refuse = {true};
		// The accepting reply echoes the client_id of the request it answers, so it always names
		// the command just sent.
		TestServer.INSTANCE.on("api_card_swap_v1.php publish", f -> refuse[0] ? "{\"success\":false,\"msg\":\"可用卡片不足\"}"
				: "{\"success\":true,\"data\":{\"owner_uid\":\"1001\",\"client_id\":\"" + f.get("client_id") + "\",\"operation\":\"publish\"}}");
		screen.open("card-swap", null);
		screen.tap("发起换卡");
		screen.shows("发布换卡需求");
		screen.type("拿出数量", "10.5");
		screen.type("想换到的数量", "5");
		screen.tap("发布换卡需求");
		screen.confirm();
		screen.shows("可用卡片不足");
		Map<String, String> first = ScreenDriver.sent("publish");
		assertEquals("10.5", first.get("give_amount"));
		assertEquals("5", first.get("want_amount"));
		// The two card codes picked by the form must differ.
		assertNotEquals(first.get("give_code"), first.get("want_code"));
		// a refused command leaves nothing pending
		assertNull(new CardSwapJournal(screen.activity).pending("1001"));

		// Switched before the retry so the next publish gets the success reply; the positive
		// button then dismisses the refusal dialog and returns to the form.
		refuse[0] = false;
		screen.dialogButton(android.app.AlertDialog.BUTTON_POSITIVE);
		screen.type("拿出数量", "10.5");
		screen.type("想换到的数量", "5");
		screen.tap("发布换卡需求");
		screen.confirm();
		screen.shows("换卡需求已发布");
		// A refused command's client_id is not reused when the user submits the same form again.
		assertNotEquals(first.get("client_id"), ScreenDriver.sent("publish").get("client_id"));
		assertNull(new CardSwapJournal(screen.activity).pending("1001"));
	}
}
