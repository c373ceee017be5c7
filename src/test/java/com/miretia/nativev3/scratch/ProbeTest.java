package com.miretia.nativev3.scratch;

import android.os.Bundle;
import com.miretia.nativev3.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class ProbeTest {
	@Test public void probe() throws Exception {
		Screen s = Screen.start("1001");
		System.out.println("ROOT:\n" + s.text());
		for (String r : System.getProperty("routes").split(",")) {
			Bundle b = new Bundle(); b.putString("group_id", "77"); b.putLong("group", 77); b.putString("uid", "1002");
			try { s.open(r, b); Thread.sleep(300); s.settle(); System.out.println("== " + r + " -> " + s.page() + "\n" + s.text()); }
			catch (Throwable t) { System.out.println("== " + r + " CRASH"); t.printStackTrace(System.out); }
		}
		System.out.println("REQ " + TestServer.INSTANCE.requests);
	}
}
