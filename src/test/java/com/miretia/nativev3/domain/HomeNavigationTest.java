/*
 * Pins HomeNavigation's tab-to-root table, where tabs 0 to 3 give roots 3, 5, 6 and 4, the mapping
 * of saved routes back to a root, and the badge text for unread counts.
 */
package com.miretia.nativev3.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class HomeNavigationTest {
	/** Tabs map to their roots and saved routes restore to a root; badges show 1..99, then "99+". */
	@Test
	public void rootsRestoresAndBadges() {
		int[] roots = new int[4];
		for (int tab = 0; tab < 4; tab++) roots[tab] = HomeNavigation.root(tab);
		assertEquals("3 5 6 4", roots[0] + " " + roots[1] + " " + roots[2] + " " + roots[3]);
		assertThrows(IllegalArgumentException.class, () -> HomeNavigation.root(4));
		for (int root : roots) assertEquals(root, HomeNavigation.restoredRoot(root));
		// Route 7 restores to root 6, while routes 2 and 8 fall back to 3, the root of tab 0.
		assertEquals("6 3 3", HomeNavigation.restoredRoot(7) + " " + HomeNavigation.restoredRoot(2) + " " + HomeNavigation.restoredRoot(8));
		assertEquals("|1|99|99+", HomeNavigation.badge(0) + "|" + HomeNavigation.badge(1) + "|" + HomeNavigation.badge(99) + "|" + HomeNavigation.badge(100));
		// Negative counts give an empty badge, as zero does.
		assertEquals("", HomeNavigation.badge(-3));
	}
}
