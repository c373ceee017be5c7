package com.miretia.nativev3.domain;

import static org.junit.Assert.assertEquals;

import java.time.Instant;

import org.junit.Test;

public class AlmanacDayTest {
	/** The day turns at Beijing midnight whatever the device zone; solar terms show on their day. */
	@Test
	public void dayFollowsBeijingTime() {
		AlmanacDay eve = AlmanacDay.at(Instant.parse("2024-02-09T15:59:00Z").toEpochMilli());
		assertEquals("2024-02-09 农历腊月三十", eve.date + " " + eve.lunarLabel);
		AlmanacDay newYear = AlmanacDay.at(Instant.parse("2024-02-09T16:30:00Z").toEpochMilli());
		assertEquals("2024-02-10 农历正月初一 甲辰年", newYear.date + " " + newYear.lunarLabel + " " + newYear.ganZhi.substring(0, 3));
		assertEquals("", newYear.jieQi);
		assertEquals("立春", AlmanacDay.of(2024, 2, 4).jieQi);
	}
}
