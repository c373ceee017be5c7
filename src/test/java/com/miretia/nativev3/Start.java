package com.miretia.nativev3;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.miretia.nativev3.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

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
		TestKeystore.install(); // the device's keystore, which this host lacks
		Activity app = Robolectric.buildActivity(Activity.class).get();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		View root = activity.getWindow().getDecorView();
		// This host draws no frames by itself: draw the first one, then let the launch animation run out.
		frame(root);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		String route = System.getProperty("route", "");
		if (!route.isEmpty()) ((MainActivity) activity).openDetail(route, new Bundle());
		Screens.settle();
		for (String pair : System.getProperty("type", "").split(",")) {
			int eq = pair.indexOf('=');
			if (eq > 0) ((EditText) Screens.find(root, pair.substring(0, eq), true)).setText(pair.substring(eq + 1));
		}
		for (String text : System.getProperty("tap", "").split(",")) if (!text.isEmpty()) Screens.tap(root, text);
		System.out.println("== screen of " + activity.getClass().getSimpleName() + " ==\n" + Screens.text(root));
		try (FileOutputStream png = new FileOutputStream("target/start.png")) {
			frame(root).compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		System.out.println("== saved target/start.png ==");
	}

	private static Bitmap frame(View root) {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		return bitmap;
	}
}
