/*
 * Checks that each detail route opens the page showing its expected text, and that the region
 * order page asks the user to re-enter after the session is cleared while the activity is stopped.
 * Both tests sign in as 1001 before building the activity.
 */
package com.miretia.nativev3.ui.details;

import android.os.Bundle;

import com.miretia.nativev3.FoundationApplication;
import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class DetailRoutesTest {
	@Test
	public void eachRouteOpensItsPage() throws Exception {
		TestApplication.signIn(((FoundationApplication) RuntimeEnvironment.getApplication()).runtime(), "1001");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Each pair is a route and a text its page must show. The player and avatar routes get an
		// empty bundle, so their expected text is the prompt to go back and choose again.
		String[][] routes = {{"ua-ledger", "福利卡使用明细"}, {"asset-ledger-all", "资产收支明细"}, {"avatar-actions", "请返回会话重新选择联系人"},
				{"shareholder-certificate", "资格与证书"}, {"learning-cover-editor", "课程封面"}, {"learning-video-editor", "录入视频"},
				{"learning-rich-editor", "录入图文音"}, {"learning-upload-library", "本人已上传文件"}, {"message-voice-player", "请返回会话重新打开"},
				{"message-video-player", "请返回会话重新打开视频"}, {"update", "检查新版本"}};
		// All routes open one after another on the same activity, so each page must appear even
		// with earlier pages already on the stack.
		for (String[] route : routes) {
			activity.openDetail(route[0], new Bundle());
			Screens.untilShown(activity, route[1]);
		}
	}

	@Test
	public void regionOrderPageReturningWithoutASessionAsksToReenter() throws Exception {
		TestApplication.signIn(((FoundationApplication) RuntimeEnvironment.getApplication()).runtime(), "1001");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		activity.openDetail("region-order-confirmations", new Bundle());
		Screens.untilShown(activity, "区域办理");
		// The session is cleared only while the activity is stopped, and restarting it must make
		// the page notice the switch.
		controller.pause().stop();
		// Passing the currently captured session makes clearIfCurrent clear it.
		activity.runtime().sessions.clearIfCurrent(activity.runtime().sessions.capture());
		controller.start();
		Screens.untilShown(activity, "账号已切换，请重新进入办理");
	}
}
