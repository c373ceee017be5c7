/*
 * Robolectric tests for the 3D-print studio fragment, opened on its home view with the app online
 * and signed in as 1001. The shared helper waits for a home model to show and then taps through to
 * the full library, which is read through the print service's library action. The tests cover
 * listing from a stubbed reply, retrying after a failed read, and a search with no remote results
 * that still shows bundled matches.
 */
package com.miretia.nativev3.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class Print3DFragmentTest {
	/**
	 * A one-item library reply with a single category and no further page. The item's title and
	 * category produce the "免费 STL · 收纳" line that the listing test waits for.
	 */
	private static final String LIBRARY = "{\"success\":true,\"data\":{\"items\":[{\"id\":\"a1b2c3d4e5f6a1b2c3d4e5f6\",\"title\":\"线缆收纳夹\",\"category\":\"收纳\"}],"
			+ "\"categories\":[\"收纳\"],\"has_more\":false}}";

	/** The studio's home as the discovery page opens it, then the full library it reads from the print service. */
	private MainActivity openLibrary() throws Exception {
		TestApplication.online(RuntimeEnvironment.getApplication());
		MainActivity activity = Screens.start("1001");
		activity.show(Print3DFragment.create("home", ""), true);
		// The library tap is made only after the home view has rendered this model.
		assertTrue(Screens.waitFor(() -> Screens.text(activity.getWindow().getDecorView()).contains("桌面手机支架")));
		Screens.tap(activity.getWindow().getDecorView(), "浏览全部模型");
		return activity;
	}

	@Test
	public void listsModels() throws Exception {
		TestServer.INSTANCE.on("api_print3d_v1.php library", LIBRARY);
		MainActivity activity = openLibrary();
		assertTrue(Screens.waitFor(() -> Screens.text(activity.getWindow().getDecorView()).contains("线缆收纳夹\n免费 STL · 收纳")));
		Map<String, String> read = TestServer.INSTANCE.request("library");
		// The first library read starts at offset 0 with an empty query.
		assertEquals("library|0|", read.get("action") + "|" + read.get("offset") + "|" + read.get("query"));
	}

	@Test
	public void failedLibraryReadOffersRetry() throws Exception {
		MainActivity activity = openLibrary();
		// With no library stub installed yet, the read is expected to fail and leave the retry
		// control. The stub is set only afterwards.
		assertTrue(Screens.waitFor(() -> Screens.find(activity.getWindow().getDecorView(), "重试获取", false) != null));
		TestServer.INSTANCE.on("api_print3d_v1.php library", LIBRARY);
		Screens.tap(activity.getWindow().getDecorView(), "重试获取");
		// The retry must both render the item and remove the retry control.
		assertTrue(Screens.waitFor(() -> Screens.text(activity.getWindow().getDecorView()).contains("线缆收纳夹") && Screens.find(activity.getWindow().getDecorView(), "重试获取", false) == null));
	}

	@Test
	public void emptySearchFallsBackToBundledMatches() throws Exception {
		TestServer.INSTANCE.on("api_print3d_v1.php library", "{\"success\":true,\"data\":{\"items\":[],\"has_more\":false}}");
		TestApplication.online(RuntimeEnvironment.getApplication());
		MainActivity activity = Screens.start("1001");
		activity.show(Print3DFragment.create("home", ""), true);
		assertTrue(Screens.waitFor(() -> Screens.find(activity.getWindow().getDecorView(), "搜模型，例如手机支架", true) != null));
		((android.widget.EditText) Screens.find(activity.getWindow().getDecorView(), "搜模型，例如手机支架", true)).setText("书签");
		Screens.tap(activity.getWindow().getDecorView(), "搜索");
		// The server answers the search with no items, yet the results must show "蕨叶书签" and drop
		// the home's "桌面手机支架". Waiting on request("library") makes sure the remote search ran
		// first.
		assertTrue(Screens.waitFor(() -> TestServer.INSTANCE.request("library") != null && Screens.text(activity.getWindow().getDecorView()).contains("搜索结果")
				&& Screens.text(activity.getWindow().getDecorView()).contains("蕨叶书签") && !Screens.text(activity.getWindow().getDecorView()).contains("桌面手机支架")));
		assertEquals("书签", TestServer.INSTANCE.request("library").get("query"));
	}
}
