/*
 * Robolectric test that tapping "我的权益" on the personal hub opens a page whose top-level class is
 * RightsHubPages.
 */
package com.miretia.nativev3.ui;

import static org.junit.Assert.assertEquals;

import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class PersonalHubFragmentTest {
	@Test
	public void rightsMarketOpensOwnRights() throws Exception {
		MainActivity activity = Screens.start("1001");
		activity.show(PersonalHubFragment.create(true), true);
		Screens.untilShown(activity, "权益市场");
		Screens.tap(activity.getWindow().getDecorView(), "我的权益");
		// Everything from the first $ is cut from the class name, so an inner or anonymous class
		// of RightsHubPages also matches.
		assertEquals("com.miretia.nativev3.ui.details.RightsHubPages", Screens.page(activity).getClass().getName().replaceAll("\\$.*", ""));
	}
}
