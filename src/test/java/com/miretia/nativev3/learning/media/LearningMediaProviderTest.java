/*
 * Robolectric tests of opening course attachments. The first signs in user 1001 and stubs the
 * course detail and chunk actions. It then drives MainActivity from the course screen to the
 * attachment button and polls the recorded requests until a content-chunk request appears,
 * checking it names the lesson's media, field and content version. The second calls
 * LearningMediaPolicy.select on a PDF URL and on URLs that each break one rule, expecting
 * IllegalArgumentException for those.
 */
package com.miretia.nativev3.learning.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.miretia.nativev3.FoundationApplication;
import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;
import com.miretia.nativev3.learning.Learning;
import com.miretia.nativev3.ui.MainActivity;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class LearningMediaProviderTest {
	/**
	 * This must equal the content_version in both the media item and the chunk reply, or the fresh
	 * access check would not match.
	 */
	private static final String VERSION = "ab".repeat(32);

	/**
	 * This envelope has no is_admin, has_more or next_before; the detail reply adds them itself.
	 */
	private static JSONObject envelope(String kind) throws Exception {
		return new JSONObject().put("schema", "miretia-native-learning-v1").put("owner_uid", "1001").put("source_sha256", Learning.SOURCE)
				.put("read_only", true).put("asset_operations_performed", false).put("recent_write_performed", false).put("kind", kind);
	}

	@Test
	public void courseMediaIsListedAndOpensAfterAFreshAccessCheck() throws Exception {
		NativeRuntime runtime = ((FoundationApplication) RuntimeEnvironment.getApplication()).runtime();
		// Signing in and enabling learning reads both happen before the activity is built, so the
		// first screen already runs as user 1001 with reads allowed.
		TestApplication.signIn(runtime, "1001");
		runtime.api.enableLearningReadsAfterVerification();
		// The lesson carries a file_url under /uploads/ besides its two-character text, which is
		// what gives the detail screen an attachment to open.
		JSONObject media = new JSONObject().put("id", "70").put("course_id", "7").put("title", "构图示例").put("media_type", "document")
				.put("content_read_mode", "inline").put("text_content", "课程").put("image_urls", JSONObject.NULL)
				.put("file_url", "https://chat.app.example/uploads/course/a.png").put("sort_order", "1").put("content_version", VERSION)
				.put("text_characters", "2").put("images_characters", "2").put("normalized", new JSONObject().put("entry_mode", "rich")
						.put("video_url", "").put("audio_url", "").put("text_content", "课程").put("image_list", new JSONArray())
						.put("legacy_normalization_complete", true));
		JSONObject course = envelope("detail").put("is_admin", false).put("has_more", false).put("next_before", JSONObject.NULL)
				.put("has_access", true).put("items", new JSONArray().put(media)).put("course", new JSONObject().put("id", "7")
						.put("title", "摄影入门").put("status_raw", "1").put("sort_order", "0").put("pay_amount", "0").put("is_free", true));
		// Stubs are keyed by endpoint and action, and they must be in place before the activity is
		// built and the course opened.
		TestServer.INSTANCE.on("api_account_v3.php own_learning_course", "{\"success\":true,\"data\":" + course + "}");
		// The access check before each open reads the first text chunk of the same version.
		TestServer.INSTANCE.on("api_account_v3.php own_learning_content_chunk", "{\"success\":true,\"data\":" + envelope("content_chunk")
				.put("course_id", "7").put("media_id", "70").put("field", "text_content").put("offset", "0").put("total_characters", "2")
				.put("content_version", VERSION).put("chunk", "课程").put("next_offset", "2").put("has_more", false) + "}");

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Bundle args = new Bundle();
		args.putString("course_id", "7");
		activity.openDetail("learning-course", args);
		Screens.untilShown(activity, "构图示例");
		Screens.tap(activity.getWindow().getDecorView(), "构图示例");
		Screens.untilShown(activity, "图片 · 1");
		Screens.tap(activity.getWindow().getDecorView(), "打开所选附件");
		// Opening re-checks access with a fresh first chunk of the same version before the download. (Robolectric's
		// stat/fd shadows cannot back OwnedLearningFd, so the download and LearningNativeViews are not reached here.)
		Map<String, String> check = null;
		// Runs the main looper every 10 ms for at most 10 seconds and stops once a content-chunk
		// request is recorded. If several are recorded, the last one scanned is kept.
		for (long end = System.currentTimeMillis() + 10000; check == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			// Scans the recorded requests while holding the TestServer instance's lock.
			synchronized (TestServer.INSTANCE) {
				for (Map<String, String> request : TestServer.INSTANCE.requests) if ("own_learning_content_chunk".equals(request.get("action"))) check = request;
			}
		}
		// If no chunk request arrived within the 10 seconds, check is still null and this line
		// throws, failing the test.
		assertEquals("70 text_content " + VERSION, check.get("media_id") + " " + check.get("field") + " " + check.get("content_version"));
	}

	@Test
	public void policyOpensOnlyHttpsUploadsOnTheLearningOrigin() {
		// An https URL on the learning origin, under /uploads/ and ending in .pdf, selects the PDF
		// kind.
		assertEquals(LearningMediaPolicy.Kind.PDF, LearningMediaPolicy.select("https://chat.app.example/uploads/a/b.pdf").kind);
		// Each refused URL departs from an accepted one in a single way: plain http, another host,
		// an explicit port, a query string, a path outside /uploads/, or an unsupported extension.
		for (String refused : new String[]{"http://chat.app.example/uploads/a.png", "https://other.example/uploads/a.png",
				"https://chat.app.example:8443/uploads/a.png", "https://chat.app.example/uploads/a.png?x=1",
				"https://chat.app.example/files/a.png", "https://chat.app.example/uploads/a.exe"})
			assertThrows(refused, IllegalArgumentException.class, () -> LearningMediaPolicy.select(refused));
	}
}
