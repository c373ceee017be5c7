package com.miretia.nativev3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.miretia.nativev3.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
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

	/** Opens route on the activity with string arguments given as key, value, key, value... */
	public static void open(android.app.Activity activity, String route, String... arguments) {
		android.os.Bundle bundle = new android.os.Bundle();
		for (int i = 0; i < arguments.length; i += 2) bundle.putString(arguments[i], arguments[i + 1]);
		((MainActivity) activity).openDetail(route, bundle);
	}

	/** Idles the main looper until the condition holds (background threads get up to 10 s). */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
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

	/** Like until, but the main looper's clock moves on too (for debounces and delayed posts); whether done held within 15 s. */
	public static boolean untilLater(BooleanSupplier done) throws InterruptedException { return untilLater(done, 15_000); }

	/** Runs the main looper 50 ms of its clock a turn while background threads work, until done holds or millis pass; whether it held. */
	public static boolean untilLater(BooleanSupplier done, long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (done.getAsBoolean()) return true;
		}
		return false;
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

	/** The field that follows the label text in the label's parent (forms with a label above each field). */
	public static EditText field(View root, String label) {
		View view = find(root, label, false);
		if (view == null) throw new AssertionError("no view shows " + label + " in\n" + text(root));
		ViewGroup parent = (ViewGroup) view.getParent();
		for (int i = parent.indexOfChild(view) + 1; i < parent.getChildCount(); i++)
			if (parent.getChildAt(i) instanceof EditText) return (EditText) parent.getChildAt(i);
		throw new AssertionError("no field follows " + label);
	}

	/** The first visible view of the given type, depth first. */
	public static <T extends View> T first(View view, Class<T> type) {
		if (view == null || view.getVisibility() != View.VISIBLE) return null;
		if (type.isInstance(view)) return type.cast(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = first(((ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The view tree of the dialog shown last, once it shows. */
	public static View dialog() throws InterruptedException {
		if (!waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()))
			throw new AssertionError("no dialog shows");
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** Presses the positive button of the alert dialog shown last, once it shows. */
	public static void confirm() throws InterruptedException {
		dialog();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** Taps the view showing text (else the one described so), or its nearest clickable parent. */
	public static void tap(View root, String text) {
		View view = null;
		for (long end = System.currentTimeMillis() + 10_000; view == null && System.currentTimeMillis() < end; ) {
			view = find(root, text, false);
			java.util.ArrayList<View> described = new java.util.ArrayList<>();
			if (view == null) root.findViewsWithText(described, text, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
			if (view == null && !described.isEmpty()) view = described.get(0);
			if (view == null) { try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); } settle(); }
		}
		if (view == null) throw new AssertionError("no view shows " + text + " in\n" + text(root));
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.isClickable()) { v.performClick(); break; }
		}
		settle();
	}

	/** The page on top of the activity's fragment stack. */
	public static android.app.Fragment page(android.app.Activity activity) {
		List<android.app.Fragment> pages = activity.getFragmentManager().getFragments();
		return pages.isEmpty() ? null : pages.get(pages.size() - 1);
	}

	/** Answers the latest dialog: taps its list item showing answer, else the button showing it. */
	public static void answer(String answer) {
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = dialog.getListView() == null ? null : shadowOf(dialog).getItems();
		for (int i = 0; items != null && i < items.length; i++) if (answer.contentEquals(items[i])) { shadowOf(dialog).clickOnItem(i); settle(); return; }
		for (int which : new int[]{android.app.AlertDialog.BUTTON_POSITIVE, android.app.AlertDialog.BUTTON_NEGATIVE})
			if (dialog.getButton(which) != null && answer.contentEquals(dialog.getButton(which).getText())) { dialog.getButton(which).performClick(); settle(); return; }
		throw new AssertionError("the dialog offers no " + answer);
	}

	/** A document as the system picker hands it over (content://picked/NAME): its type, display name and bytes. */
	public static android.net.Uri picked(String name, String mime, byte[] data) {
		android.content.ContentProvider provider = new android.content.ContentProvider() {
			@Override public boolean onCreate() { return true; }
			@Override public String getType(android.net.Uri uri) { return mime; }
			@Override public android.database.Cursor query(android.net.Uri uri, String[] columns, String where, String[] args, String order) {
				android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[]{android.provider.OpenableColumns.DISPLAY_NAME});
				cursor.addRow(new Object[]{name});
				return cursor;
			}
			@Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
			@Override public int delete(android.net.Uri uri, String where, String[] args) { return 0; }
			@Override public int update(android.net.Uri uri, android.content.ContentValues values, String where, String[] args) { return 0; }
		};
		android.content.pm.ProviderInfo info = new android.content.pm.ProviderInfo();
		info.authority = "picked";
		provider.attachInfo(RuntimeEnvironment.getApplication(), info);
		org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("picked", provider);
		android.net.Uri uri = android.net.Uri.parse("content://picked/" + name);
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> new java.io.ByteArrayInputStream(data));
		return uri;
	}

	/** Every visible text, one a line (fields in brackets, showing their hint when empty). */
	public static String text(View view) {
		StringBuilder out = new StringBuilder();
		texts(view, out);
		return out.toString();
	}

	/** Every visible text (empty ones too, no hints) and every content description, one a line. */
	public static String described(View view) {
		if (view.getVisibility() != View.VISIBLE) return "";
		StringBuilder out = new StringBuilder();
		if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
		if (view.getContentDescription() != null) out.append(view.getContentDescription()).append('\n');
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) out.append(described(((ViewGroup) view).getChildAt(i)));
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
