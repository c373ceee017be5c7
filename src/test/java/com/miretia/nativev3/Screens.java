package com.miretia.nativev3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.miretia.nativev3.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Starts the app as its launcher does and reads or works its screen, for tests and Start. */
public final class Screens {
	private Screens() {}

	public static NativeRuntime runtime() {
		return ((FoundationApplication) RuntimeEnvironment.getApplication()).runtime();
	}

	/** The launcher activity after setup, signed in as uid first unless uid is null. */
	public static MainActivity start(String uid) throws Exception {
		if (uid != null) TestApplication.signIn(runtime(), uid);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		return activity;
	}

	public static void settle() {
		for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (background threads get up to 5 s). */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			settle();
			if (condition.getAsBoolean()) return true;
		}
		return false;
	}

	/** Idles the main looper until done holds (background threads and HTTP work meanwhile), failing after 10 s. */
	public static void until(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Idles until the activity's screen shows text, failing with the screen after 10 s. */
	public static void untilShown(android.app.Activity activity, String text) throws InterruptedException {
		View root = activity.getWindow().getDecorView();
		for (long end = System.currentTimeMillis() + 10_000; !text(root).contains(text); Thread.sleep(10)) {
			assertTrue("screen lacks \"" + text + "\":\n" + text(root), System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The next intent the app started (or, with stopped, stopped) for that service, skipping others; null if none. */
	public static android.content.Intent nextService(Class<?> service, boolean stopped) {
		org.robolectric.shadows.ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		for (android.content.Intent intent; (intent = stopped ? app.getNextStoppedService() : app.getNextStartedService()) != null; )
			if (intent.getComponent().getClassName().equals(service.getName())) return intent;
		return null;
	}

	/** The visible view whose text (or hint) is exactly text. */
	public static View find(View view, String text, boolean hint) {
		if (view == null || view.getVisibility() != View.VISIBLE) return null;
		if (view instanceof TextView) {
			CharSequence value = hint ? ((TextView) view).getHint() : ((TextView) view).getText();
			if (value != null && text.contentEquals(value)) return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text, hint);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Taps the view showing text, or its nearest clickable parent. */
	public static void tap(View root, String text) {
		View view = find(root, text, false);
		if (view == null) throw new AssertionError("no view shows " + text + " in\n" + text(root));
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.isClickable()) { v.performClick(); break; }
		}
		settle();
	}

	/** Every visible text, one a line (fields in brackets, showing their hint when empty). */
	public static String text(View view) {
		StringBuilder out = new StringBuilder();
		texts(view, out);
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			CharSequence value = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (value != null && value.length() > 0) out.append(view instanceof EditText ? "[" + value + "]" : value).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
		}
	}
}
