/*
 * Checks the KTV song catalog reached from the discovery tab: the catalog query the page sends,
 * how a song's lyrics and length are shown, and the step into recording. It also checks that
 * entries whose media lies outside the media host are dropped, and that a reply longer than the
 * query's limit turns into a load error.
 */
package com.miretia.nativev3.ui;

import static com.miretia.nativev3.Screens.*;
import static org.junit.Assert.*;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** KTV from the discovery tab: the song catalog, a song's page and singing it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class KtvPageTest {
	private static final String MOON = "{\"id\":\"moon-heart\",\"title\":\"月亮代表我的心\",\"artist\":\"邓丽君\",\"duration_ms\":200000,"
			+ "\"audio_url\":\"/ktv-media/moon.mp3\",\"lyrics_url\":\"/ktv-media/moon.lrc\"}";

	/**
	 * Registers the catalog reply before starting the activity, so the page's first load uses it.
	 * Returns the decor view, opened at the practice-and-recording list.
	 */
	private static View openCatalog(String tracks) throws Exception {
		TestServer.INSTANCE.on("api_ktv_v1.php catalog", "{\"success\":true,\"data\":{\"tracks\":[" + tracks + "]}}");
		MainActivity activity = start("1001");
		View root = activity.getWindow().getDecorView();
		tap(root, "发现");
		tap(root, "热爱KTV");
		tap(root, "练唱与录音");
		return root;
	}

	@Test
	public void aSongPickedFromTheCatalogShowsItsLyricsAndOpensTheRecording() throws Exception {
		TestServer.INSTANCE.on("ktv-media/moon.lrc", "[00:00.00]你问我爱你有多深\n[00:05.00]我爱你有几分");
		View root = openCatalog(MOON);
		assertTrue(waitFor(() -> text(root).contains("月亮代表我的心\n邓丽君\n选歌\n")));
		synchronized (TestServer.INSTANCE) {
			// The first catalog request sends an empty q and limit 120. The request log is read
			// inside a lock on the TestServer instance.
			assertTrue(TestServer.INSTANCE.requests.stream().anyMatch(sent -> sent.get("_path").equals("api_ktv_v1.php")
					&& "catalog".equals(sent.get("action")) && "".equals(sent.get("q")) && "120".equals(sent.get("limit"))));
		}
		tap(root, "选歌");
		// Lyric time tags are stripped from the shown lines. duration_ms 200000 is 200 s, which is
		// shown as 3:20.
		assertTrue(waitFor(() -> text(root).contains("歌曲与伴奏\n月亮代表我的心\n邓丽君\n伴奏与歌词\n你问我爱你有多深\n我爱你有几分\n0:00 / 3:20\n")));
		tap(root, "开唱");
		assertTrue(text(root).startsWith("录唱\n月亮代表我的心\n"));
	}

	@Test
	public void catalogEntriesOutsideTheMediaHostAreLeftOutAndAnOverfullReplyFails() throws Exception {
		// The first entry points its audio at an absolute URL on another host and must be left
		// out. Only the second, relative entry is listed.
		View root = openCatalog(MOON.replace("moon-heart", "elsewhere").replace("/ktv-media/moon.mp3", "https://other.example/ktv-media/a.mp3") + "," + MOON);
		assertTrue(waitFor(() -> text(root).contains("月亮代表我的心\n邓丽君\n选歌\n")));
		// Counts the pick buttons: the number of pieces minus one is the number of occurrences.
		// The -1 limit keeps a trailing empty piece, so a match at the very end is still counted.
		assertEquals(1, text(root).split("选歌\n", -1).length - 1);
		StringBuilder many = new StringBuilder(MOON);
		// One base track plus 120 renamed copies gives 121 tracks. That is one more than the limit
		// of 120, so the page must reject the whole reply and show the reload prompt.
		for (int i = 0; i < 120; i++) many.append(',').append(MOON.replace("moon-heart", "song-" + i));
		TestServer.INSTANCE.on("api_ktv_v1.php catalog", "{\"success\":true,\"data\":{\"tracks\":[" + many + "]}}");
		EditText search = (EditText) find(root, "搜歌名或歌手", true);
		search.setText("月亮");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(waitFor(() -> text(root).contains("曲库连接失败，请重试。\n重新加载\n")));
	}
}
