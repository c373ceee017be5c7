/*
 * Runs under Robolectric, which creates the app's FoundationApplication, and checks that its
 * onCreate has built a runtime that holds detail pages.
 */
package com.miretia.nativev3;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FoundationApplicationTest {
	@Test
	public void onCreateBuildsTheRuntime() {
		Object app0 = RuntimeEnvironment.getApplication();
		assertTrue(app0 instanceof FoundationApplication);
		FoundationApplication app = (FoundationApplication) app0;
		assertNotNull(app.runtime());
		assertNotNull(app.runtime().detailPages);
	}
}
