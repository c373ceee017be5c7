package com.miretia.nativev3;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.miretia.nativev3.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on its host here: Robolectric builds FoundationApplication from the manifest,
 * then the launcher activity starts. Run through the README's start command, not with the tests:
 * -Droute=R opens a detail route, -Dtap=TEXT,.. taps views by text, -Dtype=HINT=VALUE,.. types into fields by hint.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Activity app = Robolectric.buildActivity(Activity.class).get();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		String route = System.getProperty("route", "");
		if (!route.isEmpty()) ((MainActivity) activity).openDetail(route, new Bundle());
		settle();
		for (String pair : System.getProperty("type", "").split(",")) {
			int eq = pair.indexOf('=');
			if (eq > 0) ((EditText) find(activity.getWindow().getDecorView(), pair.substring(0, eq), true)).setText(pair.substring(eq + 1));
		}
		for (String text : System.getProperty("tap", "").split(",")) {
			if (!text.isEmpty()) { clickable(find(activity.getWindow().getDecorView(), text, false)).performClick(); settle(); }
		}
		View root = activity.getWindow().getDecorView();
		StringBuilder out = new StringBuilder();
		texts(root, out);
		System.out.println("== screen of " + activity.getClass().getSimpleName() + " ==\n" + out);
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream png = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		System.out.println("== saved target/start.png ==");
	}

	private static void settle() {
		for (int i = 0; i < 5; i++) shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static View find(View view, String text, boolean hint) {
		if (view.getVisibility() != View.VISIBLE) return null;
		if (view instanceof TextView) {
			CharSequence value = hint ? ((TextView) view).getHint() : ((TextView) view).getText();
			if (value != null && text.contentEquals(value)) return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), text, hint);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static View clickable(View view) {
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.isClickable()) return v;
		}
		return view;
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
