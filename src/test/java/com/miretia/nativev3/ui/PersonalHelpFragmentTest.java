/*
 * Robolectric test that the help page shows its feedback-management entry only when the support
 * capabilities reply names the signed-in account 1001 and sets manage to the boolean true.
 */
package com.miretia.nativev3.ui;

import static com.miretia.nativev3.Screens.settle;
import static com.miretia.nativev3.Screens.text;
import static com.miretia.nativev3.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class PersonalHelpFragmentTest {
	@Test
	public void manageEntryNeedsCapabilitiesNamingThisAccount() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestApplication.signIn(activity.runtime(), "1001");
		TestApplication.connectSupport(activity.runtime()).enableManagementAfterVerification();
		// The three replies are: another owner with manage true, the right owner with manage as
		// the string "true", and the right owner with boolean true. Only the last may show the
		// entry.
		String[] answers = {"\"owner_uid\":\"1002\",\"manage\":true", "\"owner_uid\":\"1001\",\"manage\":\"true\"", "\"owner_uid\":\"1001\",\"manage\":true"};
		for (String answer : answers) {
			TestServer.INSTANCE.on("api_support_v3.php capabilities", "{\"success\":true,\"data\":{" + answer + "}}");
			activity.openDetail("personal-help", null);
			// Waiting until no socket call is running means the capabilities reply has been
			// handled before the entry's presence is judged.
			assertTrue(waitFor(() -> text(activity.getWindow().getDecorView()).contains("我的反馈与受理记录") && activity.runtime().api.socketClient().dispatcher().runningCallsCount() == 0));
			settle();
			assertEquals(answer.endsWith(":true") && answer.contains("1001"), text(activity.getWindow().getDecorView()).contains("回复与管理反馈"));
		}
	}
}
