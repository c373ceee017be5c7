/*
 * Tests that the supplement page for feedback 9 keeps a separate draft for each signed-in account.
 * Text typed as 1001 comes back after leaving and reopening the page. The field is empty for 1002,
 * and 1001's text returns after switching back. Drafts are stored as files under
 * support_text/<uid> in the app's files folder. Copying 1001's files into 1003's folder must not
 * make them readable there, and leaving that page must not replace the copied record.
 */
package com.miretia.nativev3.ui;

import static com.miretia.nativev3.Screens.find;
import static com.miretia.nativev3.Screens.text;
import static com.miretia.nativev3.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.miretia.nativev3.TestApplication;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class FeedbackSupplementFragmentTest {
	/**
	 * Each test builds the activity before it calls open, because open reads this field.
	 */
	private MainActivity activity;

	/** Signs uid in, opens the supplement page of feedback 9 and returns what its field holds. */
	private String open(String uid) throws Exception {
		// Signing in before showing the page ties the page to that uid's draft, so the same page
		// returns different text per account.
		TestApplication.signIn(activity.runtime(), uid);
		activity.show(FeedbackSupplementFragment.create(9), true);
		// Waiting for the header with feedback number 9 makes sure the field is read only after
		// the page is on screen.
		assertTrue(waitFor(() -> text(activity.getWindow().getDecorView()).contains("原受理编号 9")));
		// Gives the field's current text, which is empty when nothing was restored.
		return ((EditText) find(activity.getWindow().getDecorView(), "补充说明", true)).getText().toString();
	}

	@Test
	public void draftIsRestoredForItsAccountOnly() throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("", open("1001"));
		((EditText) find(activity.getWindow().getDecorView(), "补充说明", true)).setText("截图在附件里");
		// The back press sits between typing and reopening, so the text seen on reopening must
		// have been kept across leaving the page.
		activity.onBackPressed();
		assertTrue(waitFor(() -> !text(activity.getWindow().getDecorView()).contains("原受理编号 9")));
		activity.show(FeedbackSupplementFragment.create(9), true);
		assertTrue(waitFor(() -> text(activity.getWindow().getDecorView()).contains("原受理编号 9")));
		assertEquals("截图在附件里", ((EditText) find(activity.getWindow().getDecorView(), "补充说明", true)).getText().toString());
		// The empty field for 1002 and the restored text for 1001 show that drafts are kept by
		// account, and that switching accounts erases none of them.
		assertEquals("", open("1002"));
		assertEquals("截图在附件里", open("1001"));

		// A record copied into another account's files does not open there.
		File drafts = new File(activity.getFilesDir(), "support_text"), other = new File(drafts, "1003");
		other.mkdirs();
		// Copies each file of 1001's draft folder into 1003's folder under the same name.
		// listFiles returns null for an absent folder, so this step relies on 1001's draft already
		// being on disk.
		for (File saved : new File(drafts, "1001").listFiles()) Files.copy(saved.toPath(), new File(other, saved.getName()).toPath());
		assertEquals("", open("1003"));
		assertTrue(text(activity.getWindow().getDecorView()).contains("原草稿暂不能读取"));
	}

	@Test
	public void unreadableDraftIsNotOverwrittenOnLeaving() throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The returned text is ignored, since this test only needs a saved draft for 1001.
		open("1001");
		((EditText) find(activity.getWindow().getDecorView(), "补充说明", true)).setText("截图在附件里");
		activity.onBackPressed();
		assertTrue(waitFor(() -> !text(activity.getWindow().getDecorView()).contains("原受理编号 9")));
		// Another account's record fails to open for 1003; leaving the page must keep it as it is.
		File drafts = new File(activity.getFilesDir(), "support_text"), other = new File(drafts, "1003");
		other.mkdirs();
		for (File saved : new File(drafts, "1001").listFiles()) Files.copy(saved.toPath(), new File(other, saved.getName()).toPath());
		open("1003");
		activity.onBackPressed();
		assertTrue(waitFor(() -> !text(activity.getWindow().getDecorView()).contains("原受理编号 9")));
		// If leaving had saved the empty field over the copied record, this open would find a
		// readable empty draft and show no notice, so seeing the notice again proves the record
		// was kept.
		assertEquals("", open("1003"));
		assertTrue(text(activity.getWindow().getDecorView()).contains("原草稿暂不能读取"));
	}
}
