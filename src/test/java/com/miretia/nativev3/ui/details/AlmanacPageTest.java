/*
 * Checks that the almanac detail page shows today's lunar day, computed independently with the
 * lunar calendar library, together with its lunar and good and bad activity labels.
 */
package com.miretia.nativev3.ui.details;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.ui.MainActivity;
import com.nlf.calendar.Solar;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class AlmanacPageTest {
	@Test
	public void showsTodaysLunarDate() throws Exception {
		MainActivity activity = Screens.start("1001");
		activity.openDetail("almanac", new Bundle());
		// Today is taken in the Asia/Shanghai time zone, so near midnight the expected day can
		// differ from the host's local date.
		Calendar china = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
		// Calendar.MONTH is zero-based while Solar.fromYmd takes 1 to 12, hence the +1. For
		// example, March is 2 in Calendar and 3 here.
		String lunar = Solar.fromYmd(china.get(Calendar.YEAR), china.get(Calendar.MONTH) + 1, china.get(Calendar.DAY_OF_MONTH)).getLunar().getDayInChinese();
		Screens.untilShown(activity, "今日黄历");
		String screen = Screens.text(activity.getWindow().getDecorView());
		assertTrue(screen, screen.contains("农历") && screen.contains(lunar) && screen.contains("宜") && screen.contains("忌"));
	}
}
