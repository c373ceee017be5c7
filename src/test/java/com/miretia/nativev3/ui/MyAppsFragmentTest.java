/*
 * Robolectric UI test that signs in as uid 1001, opens the workbench more-apps detail page and
 * taps the "电视直播" entry. It then checks that the page now shown is a NativeMediaCatalogPage whose
 * text begins with that title.
 */
package com.miretia.nativev3.ui;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.ui.details.NativeMediaCatalogPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class MyAppsFragmentTest {
	@Test
	public void tvEntryOpensLiveHall() throws Exception {
		MainActivity activity = Screens.start("1001");
		activity.openDetail("workbench-more-apps", new Bundle());
		Screens.untilShown(activity, "电视直播");
		Screens.tap(activity.getWindow().getDecorView(), "电视直播");
		String screen = Screens.text(activity.getWindow().getDecorView());
		// The screen text is the assertion message, so a failure prints what was actually shown.
		// The last clause requires that "热爱影视" appears nowhere on the page.
		assertTrue(screen, Screens.page(activity) instanceof NativeMediaCatalogPage && screen.startsWith("电视直播") && !screen.contains("热爱影视"));
	}
}
