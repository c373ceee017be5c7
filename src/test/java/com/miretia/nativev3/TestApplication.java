package com.miretia.nativev3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import com.miretia.nativev3.support.SupportHttpRepository;

import okhttp3.OkHttpClient;

import org.robolectric.shadows.ShadowNetworkCapabilities;

import static org.robolectric.Shadows.shadowOf;

/** FoundationApplication with its runtime's HTTP going to TestServer; tests name it in @Config. */
public class TestApplication extends FoundationApplication {
	private NativeRuntime restarted;

	@Override
	protected NativeRuntime createRuntime() {
		TestServer.INSTANCE.reset();
		TestKeystore.install();
		return new NativeRuntime(this, new OkHttpClient.Builder().addInterceptor(TestServer.INSTANCE.current()).build());
	}

	@Override
	public NativeRuntime runtime() { return restarted != null ? restarted : super.runtime(); }

	/** The next start of the process: a fresh runtime over the same files, keystore and TestServer. */
	public NativeRuntime restart() {
		return restarted = new NativeRuntime(this, new OkHttpClient.Builder().addInterceptor(TestServer.INSTANCE).build());
	}

	/**
	 * Robolectric ends each test here: the IM and call sockets stop and the session ends, so no late
	 * callback of this test's runtime reaches the next test's main looper.
	 */
	@Override
	public void onTerminate() {
		for (NativeRuntime runtime : new NativeRuntime[] {super.runtime(), restarted}) if (runtime != null) { runtime.im.dispose(); runtime.rtc.close(); runtime.sessions.clear(); }
		super.onTerminate();
	}

	/** Gives the host an active network with internet, as a device online has. */
	public static void online(Context context) {
		ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
		NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
		shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
	}

	/** Stores a session for uid, as a sign-in does. */
	public static void signIn(NativeRuntime runtime, String uid) throws Exception {
		runtime.sessions.install(uid + "|test-secret-" + uid);
	}

	/** Installs the HTTP support adapter over TestServer, as the verified composition does. */
	public static SupportHttpRepository connectSupport(NativeRuntime runtime) {
		SupportHttpRepository support = new SupportHttpRepository(runtime.storageContext(), runtime.api.socketClient(),
				runtime.sessions, new Handler(Looper.getMainLooper())::post);
		runtime.support = support;
		return support;
	}
}
