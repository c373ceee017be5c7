package com.miretia.nativev3.ui;

import static com.miretia.nativev3.Screens.*;
import static org.junit.Assert.*;

import com.miretia.nativev3.RtcServer;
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
	void show(MainActivity a, String name, Runnable r) {
		try { r.run(); waitFor(() -> false); System.out.println("=== " + name + " " + a.getFragmentManager().findFragmentById(12609) + "\n" + text(a.getWindow().getDecorView())); }
		catch (Throwable t) { System.out.println("=== " + name + " CRASH"); t.printStackTrace(System.out); }
	}
	@Test
	public void probe() throws Exception {
		MainActivity a = start("1001");
		try (RtcServer rtc = new RtcServer("1001")) {
			show(a, "console", () -> a.openDetail("live-console", LiveConsolePage.scope(5)));
			show(a, "ktv", () -> a.show(KtvPage.create(), true));
			show(a, "works", () -> a.show(new KtvWorksPage(), true));
			show(a, "recording", () -> a.show(KtvRecordingPage.library(), true));
			show(a, "merchant", () -> { try { a.show(MerchantLivePage.create(RtcServer.live("1002", false).put("merchant_public", true)), true); } catch (Exception e) { throw new RuntimeException(e); } });
			show(a, "prepare", () -> a.show(LivePrepareFragment.create(5, false), true));
			System.out.println(com.miretia.nativev3.TestServer.INSTANCE.requests);
			System.out.println(rtc.received);
		}
	}
}
