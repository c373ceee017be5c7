package com.miretia.nativev3;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** FoundationApplication with its runtime's HTTP going to TestServer; tests name it in @Config. */
public class TestApplication extends FoundationApplication {
	@Override
	protected NativeRuntime createRuntime() {
		TestServer.INSTANCE.reset();
		TestKeyStore.install();
		return new NativeRuntime(this, new OkHttpClient.Builder().addInterceptor(TestServer.INSTANCE).build());
	}

	/** Stores a session for uid, as a sign-in does. */
	public static void signIn(NativeRuntime runtime, String uid) throws Exception {
		runtime.sessions.install(uid + "|test-secret-" + uid);
	}

	/** Idles the main looper until done holds (background threads and HTTP work meanwhile), failing after 10 s. */
	public static void until(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
