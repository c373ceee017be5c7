package com.miretia.nativev3;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.miretia.nativev3.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/** The app started as its launcher does, signed in, and worked through its screen as a user would. */
public final class ScreenFlow {
	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;
	public final NativeRuntime runtime;

	private ScreenFlow(ActivityController<MainActivity> controller) {
		this.controller = controller; activity = controller.get(); runtime = activity.runtime();
	}

	public static NativeRuntime runtime() { return ((FoundationApplication) RuntimeEnvironment.getApplication()).runtime(); }

	/** MainActivity after setup, with uid signed in first (none when uid is null). */
	public static ScreenFlow start(String uid) throws Exception {
		if (uid != null) TestApplication.signIn(runtime(), uid);
		ScreenFlow screen = new ScreenFlow(Robolectric.buildActivity(MainActivity.class).setup());
		screen.settle();
		return screen;
	}

	public ScreenFlow open(String route, Bundle args) { activity.openDetail(route, args == null ? new Bundle() : args); settle(); return this; }

	public ScreenFlow show(Fragment page) { activity.show(page, true); settle(); return this; }

	public Fragment page() { return activity.getFragmentManager().findFragmentById(12609); }

	public void settle() { for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idle(); }

	/** Idles the main looper (its clock running 50 ms a turn) until the condition holds; background threads get up to 10 s. */
	public void waitFor(BooleanSupplier condition) {
		for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			settle();
			if (condition.getAsBoolean()) return;
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
		throw new AssertionError("timed out; screen shows\n" + text());
	}

	/** Waits until the screen (or an open dialog) shows the text somewhere. */
	public ScreenFlow waitText(String part) { waitFor(() -> text().contains(part)); return this; }

	private View root() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
	}

	public View find(String text, boolean hint) { return find(root(), text, hint); }

	private static View find(View view, String text, boolean hint) {
		if (view == null || view.getVisibility() != View.VISIBLE) return null;
		if (view instanceof TextView) {
			CharSequence value = hint ? ((TextView) view).getHint() : ((TextView) view).getText();
			if (value != null && text.contentEquals(value)) return view;
		}
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text, hint);
			if (found != null) return found;
		}
		return null;
	}

	/** Taps the view showing the text (in the open dialog first), or its nearest clickable parent. */
	public ScreenFlow tap(String text) {
		View view = find(text, false);
		for (long end = System.currentTimeMillis() + 10_000; view == null && System.currentTimeMillis() < end; view = find(text, false)) {
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
			settle();
		}
		if (view == null) throw new AssertionError("nothing shows " + text + " in\n" + text());
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
			if (v.isClickable()) { v.performClick(); break; }
		settle();
		return this;
	}

	/** Picks the item showing the text from the list in the open dialog. */
	public ScreenFlow choose(String item) {
		android.widget.ListView list = list(root());
		for (int i = 0; list != null && i < list.getAdapter().getCount(); i++)
			if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) { list.performItemClick(null, i, i); settle(); return this; }
		throw new AssertionError("no list item " + item + " in\n" + text());
	}

	private static android.widget.ListView list(View view) {
		if (view instanceof android.widget.ListView) return (android.widget.ListView) view;
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
			android.widget.ListView found = list(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	public ScreenFlow type(String hint, String value) {
		View field = find(hint, true);
		if (!(field instanceof EditText)) throw new AssertionError("no field " + hint + " in\n" + text());
		((EditText) field).setText(value);
		return this;
	}

	/** Every visible text of the screen and of an open dialog, one a line. */
	public String text() {
		StringBuilder out = new StringBuilder();
		texts(activity.getWindow().getDecorView(), out);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) texts(dialog.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			CharSequence value = ((TextView) view).getText().length() > 0 ? ((TextView) view).getText() : ((TextView) view).getHint();
			if (value != null && value.length() > 0) out.append(value).append('\n');
		}
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
	}
}
