package com.miretia.nativev3.ui;

import static com.miretia.nativev3.HistoryPages.page;
import static com.miretia.nativev3.HistoryPages.row;

import com.miretia.nativev3.RtcServer;
import com.miretia.nativev3.ScreenDriver;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** A private chat's call tiles, which follow the peer's availability on the call service. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class ChatCallTileTest {
	/** The launcher's activity holds the call service's control connection, so 1002 online makes 语音通话 usable. */
	@Test
	public void anOnlinePeerCanBeCalledFromTheAttachmentSheet() throws Exception {
		try (RtcServer server = online()) {
			callable(ScreenDriver.start("1001"));
		}
	}

	/** Signing in while the launcher is in front drops the service's holders, and the launcher holds it again. */
	@Test
	public void anOnlinePeerCanBeCalledAfterSigningInInTheApp() throws Exception {
		try (RtcServer server = online()) {
			ScreenDriver screen = ScreenDriver.start(null);
			TestApplication.signIn(screen.runtime, "1001");
			callable(screen);
		}
	}

	private static RtcServer online() throws Exception {
		TestServer.INSTANCE.on("api_social_v3.php im_history", page("1001", "1002", row("101", "1002", "1001", "1002", "打个电话？")));
		RtcServer server = new RtcServer("1001");
		server.on("peer_presence", command -> new JSONObject().put("type", "peer_presence").put("peer_uid", command.get("peer_uid"))
				.put("service_epoch", command.get("service_epoch")).put("online", true).put("busy", false).put("valid_for_ms", 10_000));
		return server;
	}

	private static void callable(ScreenDriver screen) {
		screen.activity.openChat("private", 1002, "阿远");
		screen.shows("打个电话？");
		screen.tapDescribed("聊天附件");
		screen.untilLater(() -> ((android.view.View) ScreenDriver.containing(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "语音通话").getParent()).isEnabled());
	}
}
