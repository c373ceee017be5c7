/*
 * Checks how the home city is chosen and stored. Picking a listed city on the home-city page saves
 * its name and coordinates, and the page then names it as current. A typed name that is not listed
 * can be used as written once trimmed. The last test checks saveName's input rules and that each
 * account keeps its own city. Every check reads the saved value back through
 * HomeCityWeather.selected.
 */
package com.miretia.nativev3.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class, qualifiers = "h2000dp")
public class HomeCityWeatherTest {
	@Test
	public void chosenCityIsKept() throws Exception {
		MainActivity activity = Screens.start("1001");
		activity.openDetail("home-city", new Bundle());
		Screens.untilShown(activity, "请选择所在城市");
		Screens.tap(activity.getWindow().getDecorView(), "杭州");
		HomeCityWeather.City city = HomeCityWeather.selected(activity);
		// A listed city carries its coordinates as the key, here "30.27,120.15" for 杭州.
		assertEquals("杭州 30.27,120.15", city.name + " " + city.key());
		activity.openDetail("home-city", new Bundle());
		// Reopening the page shows the stored choice as the current city.
		Screens.untilShown(activity, "当前城市：杭州");
	}

	@Test
	public void typedCityIsUsedAsWritten() throws Exception {
		MainActivity activity = Screens.start("1001");
		activity.openDetail("home-city", new Bundle());
		View root = activity.getWindow().getDecorView();
		Screens.untilShown(activity, "查找城市");
		((EditText) Screens.find(root, "输入或搜索城市名称", true)).setText(" 拉萨 ");
		Screens.tap(root, "查找城市");
		// Searching for a name offers to use the typed text directly.
		Screens.untilShown(activity, "可直接使用输入的城市名称");
		Screens.tap(root, "使用“拉萨”");
		// The field held " 拉萨 ", so surrounding spaces are removed before saving.
		assertEquals("拉萨", HomeCityWeather.selected(activity).name);
	}

	/** Names are trimmed and single-line; a listed city brings its coordinates; each account keeps its own. */
	@Test
	public void cityRules() throws Exception {
		MainActivity activity = Screens.start("1001");
		// A blank name and a name containing a line break both return false.
		assertFalse(HomeCityWeather.saveName(activity, "  ") || HomeCityWeather.saveName(activity, "北\n京"));
		assertTrue(HomeCityWeather.saveName(activity, " 上海 "));
		// A trimmed name that matches a listed city also picks up that city's coordinates.
		assertEquals("上海 31.23,121.47", HomeCityWeather.selected(activity).name + " " + HomeCityWeather.selected(activity).key());
		Screens.start("1002");
		// The same activity object returns null once 1002 is signed in, so the lookup follows the
		// signed-in account, not the activity instance.
		assertNull(HomeCityWeather.selected(activity));
	}
}
