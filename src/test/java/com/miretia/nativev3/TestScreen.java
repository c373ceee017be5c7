package com.miretia.nativev3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

/** Drives the app's screens in tests: reads what is shown, taps and types by text, waits for background work. */
public final class TestScreen {
	private TestScreen() {}

	/** The visible texts of the activity's window, one a line (an empty field shows its hint). */
	public static String text(Activity activity) {
		StringBuilder out = new StringBuilder();
		texts(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	/** The view showing text; fails the test when there is none. */
	public static View find(Activity activity, String text) {
		View view = find(activity.getWindow().getDecorView(), text, false);
		if (view == null) throw new AssertionError("No \"" + text + "\" on screen:\n" + text(activity));
		return view;
	}

	/** Clicks the view showing text, or its nearest clickable parent. */
	public static void tap(Activity activity, String text) {
		View view = find(activity, text);
		while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
		view.performClick();
		idle();
	}

	public static EditText field(Activity activity, String hint) {
		return (EditText) find(activity.getWindow().getDecorView(), hint, true);
	}

	/** Idles the main looper until the condition holds, for at most 10 s. */
	public static void await(BooleanSupplier condition) {
		for (long end = System.nanoTime() + 10_000_000_000L; ; ) {
			idle();
			if (condition.getAsBoolean()) return;
			if (System.nanoTime() > end) throw new AssertionError("Condition not reached");
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}

	public static void idle() {
		for (int i = 0; i < 3; i++) shadowOf(Looper.getMainLooper()).idle();
	}

	private static View find(View view, String text, boolean hint) {
		if (view.getVisibility() != View.VISIBLE) return null;
		if (view instanceof TextView) {
			CharSequence value = hint ? ((TextView) view).getHint() : ((TextView) view).getText();
			if (value != null && text.contentEquals(value)) return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text, hint);
			if (found != null) return found;
		}
		return null;
	}

	private static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			CharSequence value = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (value != null && value.length() > 0) out.append(value).append('\n');
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
	}
}
