/*
 * Plain unit test of ContactSearchIndex's static helpers, run without Robolectric.
 */
package com.miretia.nativev3.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ContactSearchIndexTest {
	/** Sections A to Z then "#"; a query matches name, note, uid, index text or a prefix of its initials. */
	@Test
	public void sectionsAndMatching() {
		// initial gives "#" for a leading digit and "W" for " wang", so leading spaces are skipped
		// and lower case is raised.
		List<String> sections = Arrays.asList("#", "Z", "A", ContactSearchIndex.initial("9 LAO WANG"), ContactSearchIndex.initial(" wang"));
		sections.sort(ContactSearchIndex::compareSection);
		assertEquals(Arrays.asList("A", "W", "Z", "#", "#"), sections);
		assertTrue(ContactSearchIndex.matches("", "张三", "5", "", "ZHANG SAN"));
		// "z s" matches the initials, and "gsa" matches the index text with its spaces ignored, as
		// in "ZHANGSAN".
		assertTrue(ContactSearchIndex.matches("z s", "张三", "5", "", "ZHANG SAN"));
		assertTrue(ContactSearchIndex.matches("gsa", "张三", "5", "", "ZHANG SAN"));
		assertTrue(ContactSearchIndex.matches("老板", "张三", "5", "老板", "LAO BAN ZHANG SAN"));
		// The uid matches by prefix: "1005" in "10050".
		assertTrue(ContactSearchIndex.matches("1005", "张三", "10050", "", "ZHANG SAN"));
		// Initials match only in order, so "sz" fails against Z S.
		assertFalse(ContactSearchIndex.matches("sz", "张三", "5", "", "ZHANG SAN"));
	}
}
