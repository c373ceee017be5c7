/*
 * Tests the topic page. topic() serves topic 9 with a given state and one ranked entry scoring 12,
 * then opens it. An active topic offers "拍下来，参与话题", which opens the composer prefilled with a
 * mention of the topic title, and posting sends that text. A closed topic hides the button and
 * shows the closed notice and the final ranking.
 */
package com.miretia.nativev3.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.miretia.nativev3.ScreenDriver;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class, qualifiers = "h1500dp")
public class MomentsTopicFragmentTest {
	private static final TestServer SERVER = TestServer.INSTANCE;

	/**
	 * The state string is the only input; the topic and its single ranked entry are otherwise
	 * fixed.
	 */
	private static ScreenDriver topic(String state) throws Exception {
		SERVER.on("api_moments_v3.php topic_rank", "{\"success\":true,\"data\":{\"topic\":{\"id\":\"9\",\"title\":\"春日\",\"state\":\"" + state
				+ "\",\"description\":\"拍下春天\"},\"items\":[{\"rank\":\"1\",\"user_id\":\"7\",\"name\":\"小明\",\"score\":12,\"post_id\":\"501\"}]}}");
		ScreenDriver screen = ScreenDriver.start();
		screen.activity.show(MomentsTopicFragment.create("9"), true);
		screen.shows("拍下春天");
		return screen;
	}

	@Test
	public void joiningTheTopicPostsAMomentMentioningIt() throws Exception {
		SERVER.on("api_moments_v3.php topics", "{\"success\":true,\"data\":{\"topics\":[{\"id\":\"9\",\"title\":\"春日\",\"state\":\"active\"}]}}");
		SERVER.on("api_moments_v3.php create", "{\"success\":true,\"data\":{\"id\":\"601\"}}");
		ScreenDriver screen = topic("active");
		// The ranked entry's score of 12 is shown as a like count.
		screen.shows("12 赞");
		screen.tap("拍下来，参与话题");
		// The composer opens with the mention followed by a line break.
		screen.shows("@春日\n");
		screen.tap("发表");
		screen.until(() -> ScreenDriver.sent("create") != null);
		// Nothing else was typed, so the posted content is the mention alone.
		assertEquals("@春日", ScreenDriver.sent("create").get("content"));
	}

	@Test
	public void closedTopicCanBeBrowsedButNotJoined() throws Exception {
		ScreenDriver screen = topic("closed");
		// The join button is absent for a closed topic.
		assertFalse(screen.text().contains("拍下来，参与话题"));
		assertTrue(screen.text().contains("本期活动已关闭") && screen.text().contains("截止人气榜"));
	}
}
