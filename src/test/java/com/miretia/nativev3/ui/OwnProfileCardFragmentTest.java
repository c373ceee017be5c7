/*
 * Robolectric test of the user's own profile card. Once the card shows the uid line, it finds the
 * QR image by its content description, decodes its bitmap with InviteCodeFragment.decodeQr and
 * expects ProfileSharePolicy.webLink for 1001. It then taps the copy button and reads the uid back
 * from the system clipboard.
 */
package com.miretia.nativev3.ui;

import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.domain.ProfileSharePolicy;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class, qualifiers = "h2000dp")
public class OwnProfileCardFragmentTest {
	/** The card's QR code scans (with the app's own reader) to the user's link, and the uid is copied. */
	@Test
	public void qrCarriesOwnLinkAndUidIsCopied() throws Exception {
		MainActivity activity = Screens.start("1001");
		activity.show(new OwnProfileCardFragment(), true);
		Screens.untilShown(activity, "热爱号 1001");
		View root = activity.getWindow().getDecorView();
		ArrayList<View> code = new ArrayList<>();
		root.findViewsWithText(code, "我的个人名片二维码", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		// The first view found is cast to an ImageView holding a BitmapDrawable, so a different
		// view or drawable type fails with a cast error rather than an assertion.
		assertEquals(ProfileSharePolicy.webLink("1001"), InviteCodeFragment.decodeQr(((BitmapDrawable) ((ImageView) code.get(0)).getDrawable()).getBitmap()));
		Screens.tap(root, "复制热爱号");
		assertEquals("1001", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
	}
}
