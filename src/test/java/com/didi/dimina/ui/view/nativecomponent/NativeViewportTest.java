/*
 * Checks how NativeViewport turns a component's box in page units into device pixels, scaling and
 * shifting it, and hides boxes that end up empty.
 */
package com.didi.dimina.ui.view.nativecomponent;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NativeViewportTest {
	@Test
	public void resolveScalesShiftsPageCoordinatesAndHidesEmptyBoxes() {
		NativeViewport viewport = new NativeViewport(1080, 1920, 0, 300);
		// A 1080 by 1920 viewport over a 360 by 640 page scales by 3, so a 100 by 50 box becomes
		// 300 by 150.
		assertEquals(new NativePixelLayout(30, 0, 300, 150, true, null),
				viewport.resolve(new NativeComponentLayout(5, 7, 100, 50, 360, 640, 10.0, 100.0, false, 1f, null)));
		// A width of 0.1 scales to 0.3 and comes back as 1 pixel, yet the box is reported hidden.
		assertEquals(new NativePixelLayout(15, 21, 1, 150, false, null),
				viewport.resolve(new NativeComponentLayout(5, 7, 0.1, 50, 360, 640, null, null, false, 1f, null)));
		assertEquals(false, viewport.resolve(new NativeComponentLayout(5, 7, 100, 50, 360, 640, null, null, false, 1f,
				new NativeComponentClip(10, 0, 10, 50))).getVisible());
	}
}
