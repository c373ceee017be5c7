/*
 * Drives the media-loading page for private message 31 with 2002 against a test server whose
 * im_message answer alternates between an empty page and a page holding the image. The first fetch
 * finds nothing and shows the unreadable notice; tapping "重试" fetches again and gets the image.
 * The checks then require that the viewer has replaced the loading page, that the request carried
 * the chat's scope, and that one back-stack entry remains.
 */
package com.miretia.nativev3.ui;

import static com.miretia.nativev3.HistoryPages.page;
import static com.miretia.nativev3.HistoryPages.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class MediaLoadingImageTest {
	/** An attachment fetched by id opens in its viewer; a reply without that message offers a retry instead. */
	@Test
	public void fetchedImageOpensViewer() throws Exception {
		// Swapping the quoted "text" for "image" makes the history row an image message.
		String image = row("31", "2002", "1001", "2002", "https://media.sample-host.example/uploads/a/b.jpg").replace("\"text\"", "\"image\"");
		boolean[] answered = {false};
		// Flips the flag on each call and branches on its new value: call one gives true and the
		// page without the row, call two gives false and the page with it.
		TestServer.INSTANCE.on("api_social_v3.php im_message", fields -> (answered[0] = !answered[0]) ? page("1001", "2002") : page("1001", "2002", image));
		MainActivity activity = Screens.start("1001");
		activity.show(MediaLoadingPage.open("private", 2002, "31"), true);
		Screens.untilShown(activity, "附件暂不可读取，或已被撤回");
		Screens.tap(activity.getWindow().getDecorView(), "重试");
		Screens.until(() -> !(Screens.page(activity) instanceof MediaLoadingPage));
		// The viewer must have been opened with an argument key starting with "image", and that
		// key must be image_ticket.
		assertEquals("image_ticket", Screens.page(activity).getArguments().keySet().stream().filter(k -> k.startsWith("image")).findFirst().get());
		Map<String, String> asked = TestServer.INSTANCE.request("im_message");
		assertEquals("private|2002|31", asked.get("conv_type") + "|" + asked.get("target_id") + "|" + asked.get("message_id"));
		assertTrue(activity.getFragmentManager().getBackStackEntryCount() == 1);
	}
}
