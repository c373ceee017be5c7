/*
 * Checks that an image picked as a cover in the service account composer is kept out of the saved
 * instance state but is shown again after the activity is recreated.
 */
package com.miretia.nativev3.ui;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import com.miretia.nativev3.DeviceShadows;
import com.miretia.nativev3.ScreenDriver;
import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class, shadows = DeviceShadows.ImageBytes.class)
public class ServiceAccountComposerTest {
	/**
	 * Measures a bundle by writing it into a fresh Parcel and reading its data size, then recycles
	 * the parcel.
	 */
	private static int size(Bundle state) {
		Parcel parcel = Parcel.obtain();
		state.writeToParcel(parcel, 0);
		int size = parcel.dataSize();
		parcel.recycle();
		return size;
	}

	/** A picked cover stays out of the saved state, which a large one would overflow, and is back after the screen is recreated. */
	@Test
	public void pickedCoverIsKeptAcrossARecreatedScreen() throws Exception {
		ScreenDriver screen = ScreenDriver.start("1001");
		screen.activity.show(ServiceAccountComposer.create(""), true);
		Bundle before = new Bundle(), after = new Bundle();
		// Baseline taken before any image exists, so the later difference counts only what the
		// pick added.
		screen.controller.saveInstanceState(before);
		screen.tap("选择图片");
		screen.pick("content://picked/cover.jpg", ScreenDriver.photo());
		screen.shows("更换封面");
		screen.controller.saveInstanceState(after);
		// Growth under 256 bytes means that at most a small reference was saved, never the photo
		// bytes themselves.
		assertTrue(size(after) - size(before) < 256);
		screen.controller.recreate();
		// After recreation the replace-cover label must come back, which proves the pick survived
		// without living in the bundle.
		assertTrue(Screens.waitFor(() -> Screens.text(screen.controller.get().getWindow().getDecorView()).contains("更换封面")));
	}
}
