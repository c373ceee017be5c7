package com.miretia.nativev3;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miretia.nativev3.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Starting the host signed in, and reading and waiting on what its window shows. */
public final class Screen {
	private Screen() { }

	/** Signs uid in on an online device, then starts MainActivity as the launcher does. */
	public static MainActivity start(String uid) throws Exception {
		FoundationApplication app = (FoundationApplication) RuntimeEnvironment.getApplication();
		TestApplication.signIn(app.runtime(), uid);
		TestApplication.online(app);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Runs the main looper (its clock too) while background threads work, until the condition holds or 15 s pass. */
	public static boolean until(BooleanSupplier condition) throws InterruptedException { return until(condition, 15_000); }

	public static boolean until(BooleanSupplier condition, long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) return true;
		}
		return false;
	}

	/** The shown view whose text, hint or content description is exactly text. */
	public static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) return null;
		if (text.equals(String.valueOf(view.getContentDescription()))) return view;
		if (view instanceof TextView && (text.contentEquals(((TextView) view).getText())
				|| text.equals(String.valueOf(((TextView) view).getHint())))) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	/** Every shown text and content description, one a line. */
	public static String text(View view) {
		if (view.getVisibility() != View.VISIBLE) return "";
		StringBuilder out = new StringBuilder();
		if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
		if (view.getContentDescription() != null) out.append(view.getContentDescription()).append('\n');
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) out.append(text(((ViewGroup) view).getChildAt(i)));
		return out.toString();
	}

	public static String text(MainActivity activity) { return text(activity.getWindow().getDecorView()); }

	public static View find(MainActivity activity, String text) { return find(activity.getWindow().getDecorView(), text); }

	/** Taps the view showing text (or its nearest clickable parent), then lets the looper run. */
	public static void tap(MainActivity activity, String text) {
		View view = find(activity, text);
		while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
