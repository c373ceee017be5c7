package com.miretia.nativev3.domain;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NotificationTimeTest {
	private static final long NOW = 1_700_000_000_000L; // 2023-11-15 06:13:20 in Shanghai

	/** Epoch seconds or millis and Shanghai wall-clock forms parse; anything else is 0; labels show HH:mm today, else MM-dd. */
	@Test
	public void parsesShanghaiTimesAndLabelsThem() {
		assertEquals(NOW, NotificationTime.parse("1700000000", NOW));
		assertEquals(NOW, NotificationTime.parse("1700000000000", NOW));
		assertEquals(NOW, NotificationTime.parse("2023-11-15 06:13:20", NOW));
		assertEquals(NOW, NotificationTime.parse("2023-11-14T22:13:20Z", NOW));
		for (String bad : new String[]{"2023-11-15 06:13:20x", "2023-02-30", "24:00", "170000000", "", null})
			assertEquals(String.valueOf(bad), 0, NotificationTime.parse(bad, NOW));
		assertEquals("06:00 11-14 11-15", NotificationTime.label("06:00", NOW) + " " + NotificationTime.label("07:00", NOW) + " " + NotificationTime.label("2023-11-15", NOW));
	}
}
