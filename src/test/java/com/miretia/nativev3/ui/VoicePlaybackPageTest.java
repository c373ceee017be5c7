/*
 * Checks the hand-off of a received voice message to its player page by ticket. The player must
 * ask only for the message's state, must stay idle and never fetch the audio while that state is
 * unproven, and must refuse the same ticket when the page is returned to.
 */
package com.miretia.nativev3.ui;

import static com.miretia.nativev3.Screens.*;
import static org.junit.Assert.*;

import android.view.View;

import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;
import com.miretia.nativev3.domain.OwnMessageHistory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A voice message handed from a chat to its player page by ticket. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class VoicePlaybackPageTest {
	@Test
	public void anUnprovenVoiceIsNeverFetchedAndItsTicketOpensThePageOnce() throws Exception {
		MainActivity activity = start("1001");
		activity.runtime().api.enableMessageStatesAfterVerification();
		View root = activity.getWindow().getDecorView();
		// Builds a cached incoming voice message 9001 from user 1002, with a duration of 5
		// seconds. The 5 seconds shows up later in the idle player text.
		OwnMessageHistory.Message voice = OwnMessageHistory.cachedMedia(new JSONObject("{\"id\":\"9001\",\"conv_id\":\"p_1002\",\"sender_id\":\"1002\","
				+ "\"receiver_id\":\"1001\",\"msg_type\":\"voice\",\"content\":\"https://media.sample-host.example/uploads/v/a1.m4a\",\"thumb\":null,"
				+ "\"duration\":5,\"size\":\"2048\",\"status_raw\":\"normal\",\"created_at\":\"2025-01-01 10:00:00\",\"is_mine\":false,\"public_author\":null}"),
				"1001", "private", "1002");
		// Opens the player with the current session, the private conversation with 1002 and a
		// 64-character ticket made of 32 repetitions of "ab".
		assertTrue(VoiceMessageNavigation.open(activity, activity.runtime().sessions.capture(), voice, "private", 1002, "ab".repeat(32)));
		settle();
		assertTrue(activity.getFragmentManager().findFragmentById(12609) instanceof VoicePlaybackPage);
		assertTrue(waitFor(() -> TestServer.INSTANCE.request("own_im_states") != null));
		// The state request must carry exactly the one message id, as a JSON array.
		assertEquals("[\"9001\"]", TestServer.INSTANCE.request("own_im_states").get("message_ids"));
		// Unproven (no answer): the player stays idle and the voice is never fetched.
		assertTrue(waitFor(() -> text(root).equals("语音\n  )))   5″\n")));
		// Streams the request list while holding the server's monitor.
		synchronized (TestServer.INSTANCE) {
			assertTrue(TestServer.INSTANCE.requests.stream().noneMatch(sent -> sent.get("_path").startsWith("uploads/")));
		}
		// Showing another page and then pressing back brings the player back, and with its ticket
		// already used it must only ask the user to reopen the voice from the chat.
		activity.show(new KtvWorksPage(), true);
		settle();
		activity.onBackPressed();
		settle();
		assertEquals("语音\n请返回会话重新打开\n", text(root));
	}
}
