package com.miretia.nativev3.ui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miretia.nativev3.FoundationApplication;
import com.miretia.nativev3.TestApplication;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test support for the ui pages: the program's host with user 1001 signed in, and reading its screen. */
final class Pages {
	private Pages() {}

	static MainActivity signedIn() throws Exception {
		TestApplication.signIn(((FoundationApplication) RuntimeEnvironment.getApplication()).runtime(), "1001");
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Runs the main looper (its clock moving on) until done holds; background work runs on real threads. */
	static void until(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (done.getAsBoolean()) return;
		}
		fail("timed out");
	}

	/** The texts of the visible text views, one a line. */
	static String screen(Activity activity) {
		StringBuilder out = new StringBuilder();
		texts(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
	}

	/** The first visible view of the type whose text (or hint) is text, or null. */
	static <T extends TextView> T find(View view, Class<T> type, String text) {
		if (view.getVisibility() != View.VISIBLE) return null;
		if (type.isInstance(view) && (text.contentEquals(((TextView) view).getText()) || text.contentEquals(String.valueOf(((TextView) view).getHint()))))
			return type.cast(view);
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type, text);
			if (found != null) return found;
		}
		return null;
	}
}
