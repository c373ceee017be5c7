/*
 * Checks that a chat photo's viewer ticket works only once. The photo from MessageImageSaveTest's
 * chat is opened, and a copy of the viewer's arguments is kept. The test then goes back and
 * reopens the viewer with those same arguments. It then expects the notice asking to return to the
 * chat and reopen the image, not the photo.
 */
package com.miretia.nativev3.ui;

import android.app.Fragment;
import android.os.Bundle;

import com.miretia.nativev3.DeviceShadows;
import com.miretia.nativev3.ScreenDriver;
import com.miretia.nativev3.TestApplication;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class, qualifiers = "h1500dp", shadows = {DeviceShadows.ImageBytes.class, DeviceShadows.Directories.class})
public class MessageImageNavigationTest {
	@Test
	public void tappedPhotoOpensTheViewerOnlyOnceByItsTicket() throws Exception {
		ScreenDriver screen = MessageImageSaveTest.chatWithPhoto();
		screen.tapDescribed("图片，轻点查看");
		screen.shows("聊天图片");
		// The viewer has loaded once its zoom view has a drawable.
		screen.until(() -> screen.view(MessageZoomImageView.class).getDrawable() != null);
		List<Fragment> pages = screen.activity.getFragmentManager().getFragments();
		// Copies the top fragment's arguments into a new Bundle so the ticket outlives that
		// fragment once back pops it.
		Bundle ticket = new Bundle(pages.get(pages.size() - 1).getArguments());
		screen.activity.onBackPressed();
		screen.shows("输入消息");
		screen.open("message-image-viewer", ticket);
		screen.shows("请返回当前会话，重新打开这张图片。");
	}
}
