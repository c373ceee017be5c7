/*
 * Drives the moderation dialogs opened by GovernanceUi.moderate against a stubbed moderate reply.
 * The test picks the credit deduction entry, is refused for a padded one-character reason, then
 * confirms with a real reason and the third points entry. Finally it checks the fields of the
 * single request sent. findSpinner searches the dialog's view tree for the points selector.
 */
package com.miretia.nativev3.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class GovernanceUiTest {
	/** A moderator lowers a poster's credit: a reason is required, and the chosen points are sent. */
	@Test
	public void creditIsDeductedWithReason() throws Exception {
		// A canned success lets the final confirm finish and run the done callback.
		TestServer.INSTANCE.on("api_governance_v3.php moderate", "{\"success\":true,\"data\":{}}");
		MainActivity activity = Screens.start("1001");
		// A one-element array lets the lambda below change the flag from inside its body.
		boolean[] done = {false};
		// The last callback sets done[0], which Screens.until waits on after the final confirm.
		GovernanceUi.moderate(activity, "post", "42", () -> true, () -> done[0] = true);
		Screens.answer("降低发布者信用分");
		View form = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
		EditText reason = (EditText) Screens.find(form, "处理原因（必填）", true);
		reason.setText(" 广 ");
		Screens.answer("确认");
		// The null request shows that a rejected reason sends nothing, and only the field error is
		// set.
		assertEquals("请填写处理原因", reason.getError().toString());
		assertNull(TestServer.INSTANCE.request("moderate"));
		reason.setText("刷屏广告");
		// Index 2 is the third entry; the sent points value of 3 ties this entry to three points.
		findSpinner(form).setSelection(2);
		Screens.answer("确认");
		Screens.until(() -> done[0]);
		Map<String, String> sent = TestServer.INSTANCE.request("moderate");
		// Joins five fields with "|" so one assertion checks them all, for example
		// "post|42|deduct|3|刷屏广告".
		assertEquals("post|42|deduct|3|刷屏广告", sent.get("kind") + "|" + sent.get("id") + "|" + sent.get("operation") + "|" + sent.get("points") + "|" + sent.get("reason"));
		// Only the length of request_id is checked, not its form.
		assertTrue(sent.get("request_id").length() > 30);
	}

	/**
	 * Depth-first, pre-order search that returns the first Spinner it meets. It gives null when
	 * there is none, and the caller would then throw on setSelection.
	 */
	private static Spinner findSpinner(View view) {
		if (view instanceof Spinner) return (Spinner) view;
		if (view instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
			Spinner found = findSpinner(((android.view.ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}
}
