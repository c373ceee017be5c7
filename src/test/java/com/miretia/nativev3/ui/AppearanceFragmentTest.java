/*
 * Covers the appearance setting. A mode picked on the appearance page is stored and applied to the
 * next activity's theme. Text inside a panel passed to PageTheme.preserve is recoloured on a
 * refresh like text outside it. ThemePreferences falls back to dark when nothing or an unknown
 * name is stored, and resolves the system mode from the night flag of the given context.
 */
package com.miretia.nativev3.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class AppearanceFragmentTest {
	@Test
	public void chosenModeIsKeptAfterRestart() throws Exception {
		MainActivity activity = Screens.start("1001");
		activity.openDetail("appearance", new Bundle());
		// Waits for the page to render its options before reading them.
		Screens.until(() -> Screens.find(activity.getWindow().getDecorView(), "浅色", false) != null);
		// With no stored choice, the dark option starts checked.
		assertTrue(((RadioButton) Screens.find(activity.getWindow().getDecorView(), "深色", false)).isChecked());
		Screens.find(activity.getWindow().getDecorView(), "浅色", false).performClick();
		// The next start: the application reads the stored mode, and a new host takes its theme from it.
		PageTheme.initialize(activity.getApplication());
		// An activity built after the light choice resolves isLightTheme to a nonzero value.
		MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(ThemeMode.LIGHT, ThemePreferences.mode());
		TypedValue light = new TypedValue();
		assertTrue(next.getTheme().resolveAttribute(android.R.attr.isLightTheme, light, true) && light.data != 0);
	}

	/** A preserved panel keeps its own colours, but the text inside it follows a mode switch as any other text does. */
	@Test
	public void textInsideAPreservedPanelFollowsTheMode() throws Exception {
		MainActivity activity = Screens.start("1001");
		LinearLayout panel = new LinearLayout(activity);
		// The panel is marked before any text is added; the assertions show its child still
		// recolours.
		PageTheme.preserve(panel);
		TextView inside = new TextView(activity), outside = new TextView(activity);
		// Both views start with the same ink colour, so any later difference comes from the
		// refresh.
		inside.setTextColor(Ui.INK);
		outside.setTextColor(Ui.INK);
		panel.addView(inside);
		ViewGroup content = activity.findViewById(android.R.id.content);
		content.addView(panel);
		content.addView(outside);
		// After switching to light and refreshing, the outside text must leave INK and the inside
		// text must take the same new colour.
		ThemePreferences.set(activity, ThemeMode.LIGHT);
		PageTheme.refreshAll();
		assertNotEquals(Ui.INK, outside.getCurrentTextColor());
		assertEquals(outside.getCurrentTextColor(), inside.getCurrentTextColor());
	}

	/** Dark until a mode is chosen, also over an unknown stored name; 跟随系统 follows the night flag. */
	@Test
	public void modeRules() {
		Context app = org.robolectric.RuntimeEnvironment.getApplication();
		// Nothing is stored yet, so the mode is dark and light() is false.
		assertEquals(ThemeMode.DARK, ThemePreferences.mode());
		assertFalse(ThemePreferences.light(app));
		// Writes an unknown mode name straight into the preference file and reinitialises; the
		// mode stays dark.
		app.getSharedPreferences("native_v3_appearance", Context.MODE_PRIVATE).edit().putString("mode", "SEPIA").commit();
		ThemePreferences.initialize((android.app.Application) app);
		assertEquals(ThemeMode.DARK, ThemePreferences.mode());
		// set returns true when the system mode is stored.
		assertTrue(ThemePreferences.set(app, ThemeMode.SYSTEM));
		// The two copies of the app configuration differ only in the night flag, so light()
		// depends on the context it is given.
		Configuration day = new Configuration(app.getResources().getConfiguration()), night = new Configuration(day);
		day.uiMode = Configuration.UI_MODE_NIGHT_NO;
		night.uiMode = Configuration.UI_MODE_NIGHT_YES;
		assertTrue(ThemePreferences.light(app.createConfigurationContext(day)));
		assertFalse(ThemePreferences.light(app.createConfigurationContext(night)));
		// A null context counts as not light.
		assertFalse(ThemePreferences.light(null));
	}
}
