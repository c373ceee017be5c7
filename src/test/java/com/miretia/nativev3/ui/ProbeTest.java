package com.miretia.nativev3.ui;

import static com.miretia.nativev3.Screens.*;
import static org.junit.Assert.*;

import com.miretia.nativev3.TestServer;
import com.miretia.nativev3.TestApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class ProbeTest {
	@Test
	public void probe() throws Exception {
		MainActivity a = start("1001");
		TestServer.INSTANCE.on("api_ktv_v1.php catalog", "{\"success\":true,\"data\":{\"tracks\":[{\"id\":\"moon-heart\",\"title\":\"月亮代表我的心\",\"artist\":\"邓丽君\",\"duration_ms\":200000,\"audio_url\":\"/ktv-media/moon.mp3\",\"lyrics_url\":\"/ktv-media/moon.lrc\"}]}}");
		TestServer.INSTANCE.on("ktv-media/moon.lrc", "[00:00.00]你问我爱你有多深\n[00:05.00]我爱你有几分");
		tap(a.getWindow().getDecorView(), "发现");
		System.out.println(text(a.getWindow().getDecorView()));
		tap(a.getWindow().getDecorView(), "热爱KTV");
		tap(a.getWindow().getDecorView(), "练唱与录音");
		untilShown(a, "月亮代表我的心");
		System.out.println(text(a.getWindow().getDecorView()));
		tap(a.getWindow().getDecorView(), "选歌");
		waitFor(() -> false);
		System.out.println(text(a.getWindow().getDecorView()));
		tap(a.getWindow().getDecorView(), "开唱");
		waitFor(() -> false);
		System.out.println(a.getFragmentManager().findFragmentById(12609) + "\n" + text(a.getWindow().getDecorView()));
		System.out.println(TestServer.INSTANCE.requests);
	}
}
