/*
 * Checks the cloud push path end to end for signed-in user 1001. A freshly built TencentPushBridge
 * is swapped into the runtime, push_bind and push_receipt are stubbed on the shared TestServer,
 * and MainActivity is launched. No bind may reach the server before consent. Accepting the consent
 * dialog must produce a bind that carries a registration id. A received push must become exactly
 * one posted notification, and both a clicked push and the notification's own intent must open the
 * page its receipt names.
 */
package com.miretia.nativev3.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.os.Looper;

import com.miretia.nativev3.FoundationApplication;
import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;
import com.miretia.nativev3.ui.ChatFragment;
import com.miretia.nativev3.ui.MainActivity;
import com.miretia.nativev3.ui.RootFragment;
import com.tencent.qcloud.tim.push.reflect.TIMPushReflectEntry;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class TencentPushBridgeTest {
	/**
	 * Two distinct 32-character event ids: the push_receipt stub answers NOTICE with an account
	 * notice and any other id, MESSAGE here, with a private message from user 2002.
	 */
	private static final String NOTICE = "0123456789abcdef0123456789abcdef", MESSAGE = "fedcba9876543210fedcba9876543210";

	/**
	 * Builds the payload handed to the push SDK's callbacks: a single "ext" entry holding JSON
	 * with version 1, the signed-in uid 1001 and the event id, so one shape serves both received
	 * and clicked pushes.
	 */
	private static Map<String, Object> push(String event) {
		return Collections.singletonMap("ext", "{\"v\":1,\"uid\":\"1001\",\"event\":\"" + event + "\"}");
	}

	@Test
	public void consentRegistersThenPushesShowANoticeAndTapsOpenTheirPages() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		NativeRuntime runtime = ((FoundationApplication) app).runtime();
		TestApplication.signIn(runtime, "1001");
		shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		// NativeRuntime builds the bridge only without an injected client: its own line, set in its field.
		java.lang.reflect.Field field = NativeRuntime.class.getField("cloudPush");
		// getField only finds public fields; setAccessible lifts the access check so the set below
		// is accepted.
		field.setAccessible(true);
		// The bridge is built over the runtime's own sessions, api and notifications, so it talks
		// to the same TestServer and posts to the same NotificationManager the assertions read.
		field.set(runtime, new TencentPushBridge(app, runtime.sessions, runtime.api, runtime.notifications));
		TestServer server = TestServer.INSTANCE;
		server.on("api_new_im.php push_bind", "{\"success\":true,\"data\":{\"bound\":true,\"delivery_enabled\":true}}");
		// Branches on the event_id the bridge sends: NOTICE yields an account_notice with a title
		// and body, anything else a private_message whose target_id and sender_id are 2002.
		server.on("api_new_im.php push_receipt", fields -> NOTICE.equals(fields.get("event_id"))
				? "{\"success\":true,\"data\":{\"kind\":\"account_notice\",\"title\":\"热爱\",\"body\":\"认证已通过\"}}"
				: "{\"success\":true,\"data\":{\"kind\":\"private_message\",\"target_id\":2002,\"message_id\":9,\"sender_id\":2002}}");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// Without the user's consent nothing registers or binds.
		for (int i = 0; i < 5; i++, Thread.sleep(50)) shadowOf(Looper.getMainLooper()).idle();
		// The loop above idles the main looper five times, 50 ms apart, so any work posted back
		// has run before this check that no push_bind was recorded.
		assertTrue(server.requests.stream().noneMatch(r -> "push_bind".equals(r.get("action"))));

		// The no-op callback keeps the test on the dialog alone; accepting it through its positive
		// button is what starts registration.
		runtime.cloudPush.askConsent(activity, () -> { });
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for the ready status, then requires the recorded bind to carry a registration_id
		// of at least 16 characters.
		Screens.until(() -> runtime.cloudPush.status().equals("在线通知已就绪"));
		assertTrue(server.requests.stream().anyMatch(r -> "push_bind".equals(r.get("action")) && r.get("registration_id").length() >= 16));

		// Stands in for the SDK delivering a push: the bridge looks up NOTICE through push_receipt
		// and posts the account notice.
		TIMPushReflectEntry.call("onRecvPushMessage", push(NOTICE), null);
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		Screens.until(() -> shadowOf(manager).getAllNotifications().size() == 1);
		Notification notice = shadowOf(manager).getAllNotifications().get(0);
		// The receipt's body becomes the notification's EXTRA_TEXT.
		assertEquals("认证已通过", notice.extras.getString(Notification.EXTRA_TEXT));

		// A click on MESSAGE resolves to the private message, so the chat page opens with target
		// argument 2002.
		TIMPushReflectEntry.call("onNotificationClicked", push(MESSAGE), null);
		Screens.until(() -> page(activity) instanceof ChatFragment);
		assertEquals(2002, page(activity).getArguments().getLong("target"));

		// Replays the account notice's saved content intent as a new intent on the paused
		// activity, which must bring the app back to the root page.
		controller.pause().newIntent(shadowOf(notice.contentIntent).getSavedIntent()).resume();
		Screens.until(() -> page(activity) instanceof RootFragment);
	}

	private static Fragment page(MainActivity activity) {
		// The tests read the current page as the fragment held under this container id.
		return activity.getFragmentManager().findFragmentById(12609);
	}
}
