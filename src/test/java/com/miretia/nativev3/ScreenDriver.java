package com.miretia.nativev3;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.miretia.nativev3.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;
import java.util.function.BooleanSupplier;

/** MainActivity started with a signed-in session, for tests that drive a page as a user does. */
public final class ScreenDriver {
	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;
	public final NativeRuntime runtime;

	private ScreenDriver(ActivityController<MainActivity> controller) {
		this.controller = controller;
		this.activity = controller.get();
		this.runtime = activity.runtime();
	}

	/** Signs in uid 1001 and starts MainActivity (routes are then opened with open). */
	public static ScreenDriver start() throws Exception {
		TestApplication.signIn(((FoundationApplication) org.robolectric.RuntimeEnvironment.getApplication()).runtime(), "1001");
		return new ScreenDriver(Robolectric.buildActivity(MainActivity.class).setup());
	}

	/** Signs in uid (nobody when null), starts MainActivity and lets its launch settle before the test goes on. */
	public static ScreenDriver start(String uid) throws Exception {
		if (uid != null) TestApplication.signIn(Screens.runtime(), uid);
		ScreenDriver screen = new ScreenDriver(Robolectric.buildActivity(MainActivity.class).setup());
		Screens.settle();
		return screen;
	}

	/** Wires the financial areas (withdraw, cash, cancel, c2c, advisor, trade) as a supported build does. */
	public ScreenDriver financial() {
		FinancialNativeComposition.install(runtime, true);
		return this;
	}

	public ScreenDriver open(String route, Bundle args) {
		activity.openDetail(route, args);
		idle();
		return this;
	}

	public void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/** Lets the main looper's clock run on by millis (debounces, delayed posts). */
	public void later(long millis) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis)); }

	/** Idles the main looper until the condition holds (background threads and HTTP finish meanwhile). */
	public void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out; screen:\n" + text());
			try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}

	/** Like until, but the main looper's clock runs on 50 ms a turn meanwhile (debounces, delayed posts, timers). */
	public void untilLater(BooleanSupplier condition) {
		try { if (!Screens.untilLater(condition, 10_000)) fail("timed out; screen:\n" + text()); }
		catch (InterruptedException e) { throw new AssertionError(e); }
	}

	/** Waits for the text to appear on the screen (or in an open dialog). */
	public void shows(String text) { until(() -> text().contains(text)); }

	public String text() {
		StringBuilder out = new StringBuilder();
		texts(activity.getWindow().getDecorView(), out);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) texts(dialog.getWindow().getDecorView(), out);
		return out.toString();
	}

	/** Taps the view showing this text, in the open dialog first, then on the page. */
	public void tap(String text) {
		View view = shown(text);
		for (long end = System.currentTimeMillis() + 10000; view == null && System.currentTimeMillis() < end; view = shown(text)) {
			try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
			idle();
		}
		assertNotNull("no view \"" + text + "\" on:\n" + text(), view);
		while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
		view.performClick();
		idle();
	}

	private View shown(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		View view = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text, false) : null;
		if (view == null) view = find(activity.getWindow().getDecorView(), text, true, false);
		return view != null ? view : find(activity.getWindow().getDecorView(), text, false);
	}

	/** Picks the item whose text starts with this in the list dialog on top (or the list in its view). */
	public void choose(String item) {
		android.widget.ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		if (list == null) list = Screens.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.ListView.class);
		for (int i = 0; i < list.getCount(); i++) {
			if (String.valueOf(list.getItemAtPosition(i)).startsWith(item)) {
				list.performItemClick(list.getChildAt(i), i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no item " + item);
	}

	/** Taps the view on the page whose content description contains this text. */
	public void tapDescribed(String description) {
		View view = described(description);
		assertNotNull("no view described \"" + description + "\" on:\n" + text(), view);
		view.performClick();
		idle();
	}

	/** The first view on the page whose content description contains this text, or null. */
	public View described(String description) {
		java.util.ArrayList<View> found = new java.util.ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		return found.isEmpty() ? null : found.get(0);
	}

	/** Types into the field with this hint on the page, else into the one in the open dialog. */
	public void type(String hint, String value) {
		View view = find(activity.getWindow().getDecorView(), hint, true);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (view == null && dialog != null && dialog.isShowing()) view = find(dialog.getWindow().getDecorView(), hint, true);
		assertNotNull("no field \"" + hint + "\" on:\n" + text(), view);
		((EditText) view).setText(value);
	}

	/** Taps the positive button of the dialog on top. */
	public void confirm() { dialogButton(AlertDialog.BUTTON_POSITIVE); }

	public void dialogButton(int which) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull("no dialog", dialog);
		((AlertDialog) dialog).getButton(which).performClick();
		idle();
	}

	/** The first visible view of this type on the page. */
	public <T extends View> T view(Class<T> type) { return type.cast(first(activity.getWindow().getDecorView(), type)); }

	/** The first visible text view on the page whose text contains text, or null. */
	public TextView containing(String text) { return containing(activity.getWindow().getDecorView(), text); }

	public static TextView containing(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) return null;
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return (TextView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = containing(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	private static View first(View view, Class<?> type) {
		if (view.getVisibility() != View.VISIBLE) return null;
		if (type.isInstance(view)) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = first(((ViewGroup) view).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	/** How many requests carried this action (or went to this path). */
	public static long count(String action) {
		synchronized (TestServer.INSTANCE) {
			return TestServer.INSTANCE.requests.stream().filter(r -> action.equals(r.get("action")) || action.equals(r.get("_path"))).count();
		}
	}

	/** A small real JPEG (64x48), as a camera or the system picker hands over. */
	public static byte[] photo() {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.RGB_565).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** The system picker the page last started answers with content holding bytes; returns the picker's intent. */
	public android.content.Intent pick(String uri, byte[] bytes) {
		android.net.Uri content = android.net.Uri.parse(uri);
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(content, new java.io.ByteArrayInputStream(bytes));
		android.content.Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_OK, new android.content.Intent().setData(content));
		idle();
		return picker;
	}

	/** The fields of the last request that carried this action; null when none comes within a second. */
	public static Map<String, String> sent(String action) { return last("action", action); }

	/** The fields of the last request to this path; null when none comes within a second. */
	public static Map<String, String> sentTo(String path) { return last("_path", path); }

	private static Map<String, String> last(String field, String value) {
		return TestServer.arriving(() -> {
			synchronized (TestServer.INSTANCE) {
				for (int i = TestServer.INSTANCE.requests.size() - 1; i >= 0; i--) {
					if (value.equals(TestServer.INSTANCE.requests.get(i).get(field))) return TestServer.INSTANCE.requests.get(i);
				}
			}
			return null;
		});
	}

	private static View find(View view, String text, boolean hint) { return find(view, text, false, hint); }

	/** The first visible view with this text (or hint); with clickable, only a button or one with its own click action. */
	private static View find(View view, String text, boolean clickable, boolean hint) {
		if (view.getVisibility() != View.VISIBLE) return null;
		if (view instanceof TextView && (!clickable || view.hasOnClickListeners() || view instanceof CompoundButton)) {
			CharSequence value = hint ? ((TextView) view).getHint() : ((TextView) view).getText();
			if (value != null && text.contentEquals(value)) return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text, clickable, hint);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			CharSequence value = ((TextView) view).getText();
			if (value.length() == 0) value = ((TextView) view).getHint();
			if (value != null && value.length() > 0) out.append(value).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
		}
	}
}
