/*
 * Tests the RtcSessionController taken from the runtime of an activity started as 1001, with the
 * test application online. The tests check three things: connect reaches the server only after
 * enableAfterVerification, peer checks refuse every unconfirmed peer, and incoming invites end
 * only for an ended event matching both room id and epoch.
 */
package com.miretia.nativev3.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The call controller's rules short of WebRTC's native library, on the runtime's own controller. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class RtcSessionControllerTest {
	private RtcSessionController rtc;

	@Before
	public void start() throws Exception {
		TestApplication.online(RuntimeEnvironment.getApplication());
		rtc = Screens.start("1001").runtime().rtc;
	}

	private boolean signalAsked() {
		// Holds the shared TestServer instance's lock while streaming its request log for any
		// rtc-v3 path.
		synchronized (TestServer.INSTANCE) {
			return TestServer.INSTANCE.requests.stream().anyMatch(fields -> fields.get("_path").startsWith("rtc-v3"));
		}
	}

	@Test
	public void controlConnectsOnlyOnceVerifiedAndNeverRedialsAfterLoss() throws Exception {
		rtc.connect();
		assertEquals("实时语音视频服务尚未接通", rtc.state());
		// Without verification, no rtc-v3 request reaches the server within half a second of
		// connect.
		assertFalse(Screens.untilLater(this::signalAsked, 500));
		rtc.enableAfterVerification();
		rtc.connect();
		// After verification connect reaches the server. The connection is then lost, and the
		// state reports that media stopped with no redial.
		assertTrue(Screens.untilLater(() -> signalAsked() && "连接中断，媒体已停止；不会自动重拨".equals(rtc.state())));
		assertFalse(rtc.active());
	}

	@Test
	public void privateCallNeedsAConfirmedPeer() throws Exception {
		rtc.enableAfterVerification();
		// The ids are another member, the caller's own uid, zero, a leading zero, twenty digits
		// and exponent notation. Each answer is set before peerAvailability returns, and each is
		// unknown for that same peer.
		for (String peer : new String[] {"1002", "1001", "0", "01", "12345678901234567890", "1e3"}) {
			PeerAvailability[] answer = new PeerAvailability[1];
			rtc.peerAvailability(peer, value -> answer[0] = value);
			assertTrue(peer, !answer[0].known && peer.equals(answer[0].peer) && !rtc.callable(answer[0]));
		}
		// A second start attempt is refused the same way.
		for (int attempt = 0; attempt < 2; attempt++) {
			rtc.start("audio", "1002", 0, Collections.emptyList());
			assertEquals("未确认对方在线，可以先发送文字和图片", rtc.error());
			assertFalse(rtc.active());
		}
	}

	@Test
	public void incomingInviteEndsOnlyForItsOwnRoomAndEpoch() throws Exception {
		List<String> seen = new ArrayList<>();
		rtc.observe(new RtcSessionController.Observer() {
			@Override public void changed() { }
			@Override public void incoming() { seen.add(rtc.state()); }
		});
		String epoch = "0123456789abcdef0123456789abcdef";
		JSONObject room = new JSONObject().put("id", "r1").put("epoch", epoch).put("revision", 1).put("mode", "audio")
				.put("owner_uid", "1002").put("members", new JSONArray().put(new JSONObject().put("uid", "1002")).put(new JSONObject().put("uid", "1001")));
		// Copies room through toString, so only the copy carries the stale epoch. That copy is
		// rejected as invalid room data.
		rtc.event(new JSONObject().put("type", "incoming").put("room", new JSONObject(room.toString()).put("epoch", "stale")));
		assertEquals("来电房间资料无效", rtc.error());
		assertFalse(rtc.active());
		rtc.event(new JSONObject().put("type", "incoming").put("room", room));
		assertEquals(List.of("收到实时语音邀请"), seen);
		assertTrue(rtc.active() && !rtc.mediaActive());
		// An ended event for the right room with a different epoch leaves the incoming room in
		// place.
		rtc.event(new JSONObject().put("type", "ended").put("room_id", "r1").put("epoch", "fedcba9876543210fedcba9876543210"));
		assertEquals("r1", rtc.incomingRoom().optString("id"));
		rtc.event(new JSONObject().put("type", "ended").put("room_id", "r1").put("epoch", epoch));
		assertNull(rtc.incomingRoom());
		assertEquals("通话已结束", rtc.state());
	}
}
