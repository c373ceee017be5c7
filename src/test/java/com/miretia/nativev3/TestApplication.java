package com.miretia.nativev3;

import okhttp3.OkHttpClient;

/** FoundationApplication with its runtime's HTTP going to TestServer; tests name it in @Config. */
public class TestApplication extends FoundationApplication {
	@Override
	protected NativeRuntime createRuntime() {
		TestServer.INSTANCE.reset();
		TestKeyStore.install();
		return new NativeRuntime(this, new OkHttpClient.Builder().addInterceptor(TestServer.INSTANCE.current()).build());
	}

	/** Stores a session for uid, as a sign-in does. */
	public static void signIn(NativeRuntime runtime, String uid) throws Exception {
		runtime.sessions.install(uid + "|test-secret-" + uid);
	}
}
