package com.miretia.nativev3.learning;

import static com.miretia.nativev3.Screens.*;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;
import com.miretia.nativev3.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class LearningFragmentTest {
	private static final TestServer SERVER = TestServer.INSTANCE;

	@Test
	public void courseListedAndLessonOpened() throws Exception {
		runtime().api.enableLearningReadsAfterVerification();
		SERVER.on("api_account_v3.php own_learning_catalog", LearningReplies.catalog());
		SERVER.on("api_account_v3.php own_learning_course", LearningReplies.detail());
		MainActivity activity = start("1001");
		activity.openDetail("learning-catalog", new Bundle());
		untilShown(activity, "摄影入门");
		tap(activity.getWindow().getDecorView(), "摄影入门");
		untilShown(activity, "构图示例");
		assertEquals("7", SERVER.request("own_learning_course").get("course_id"));
		tap(activity.getWindow().getDecorView(), "构图示例");
		untilShown(activity, "先看光线");
	}
}
