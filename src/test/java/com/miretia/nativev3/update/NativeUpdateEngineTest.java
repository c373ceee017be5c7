/*
 * Tests the native update path in three parts. First, a signed manifest envelope is checked
 * against a channel's bundled public key. Second, the required-update rules and the stored minimum
 * version decide whether the host opens only the update page. Third, a cancelled prepare leaves an
 * already verified APK on disk. Helpers build a payload with a one-day validity window, wrap
 * payload and signature as separate base64 fields, and read a channel's key from raw resources
 * under the Robolectric application context.
 */
package com.miretia.nativev3.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestKeys;
import com.miretia.nativev3.ui.MainActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class NativeUpdateEngineTest {
	/**
	 * Builds the payload bytes for one version_code. issued_at is now in seconds and expires_at is
	 * 86400 seconds later, so a manifest verified right away is inside its window. Package,
	 * certificate, size and hash are the same on every call, so only the version differs between
	 * payloads.
	 */
	private static byte[] payload(long version) throws Exception {
		long now = System.currentTimeMillis() / 1000;
		return new JSONObject().put("schema", "miretia-native-apk-update-v1").put("package", NativeUpdateEngine.PACKAGE)
				.put("certificate_sha256", NativeUpdateEngine.CERT).put("version_code", version).put("version_name", "3.9.0")
				.put("release_notes", new JSONArray().put("修复若干问题")).put("issued_at", now).put("expires_at", now + 86400)
				.put("apk_size", 1000).put("apk_sha256", "0a".repeat(32)).put("min_sdk", 24)
				.put("apk_url", "https://updates.example/native-v31/app-3.9.0.apk").toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * The signature is passed in rather than computed here, so a test can pair a payload with a
	 * signature made over different bytes or with a different key.
	 */
	private static byte[] envelope(byte[] payload, byte[] signature) throws Exception {
		return new JSONObject().put("algorithm", "RSA-SHA256").put("payload_base64", TestKeys.b64(payload))
				.put("signature_base64", TestKeys.b64(signature)).toString().getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] key(UpdateChannel channel) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Resolves channel.keyResource as a raw resource name at run time, and try-with-resources
		// closes the stream after the bytes are read.
		try (InputStream in = app.getResources().openRawResource(app.getResources().getIdentifier(channel.keyResource, "raw", app.getPackageName()))) {
			return in.readAllBytes();
		}
	}

	@Test
	public void signedManifestIsAcceptedAndAForgedOneRefused() throws Exception {
		// The bundled keys are the ones the channels pin.
		for (UpdateChannel channel : new UpdateChannel[]{UpdateChannel.NATIVE, UpdateChannel.UNI})
			assertEquals(channel.keySha256, ApkDelta.hex(MessageDigest.getInstance("SHA-256").digest(key(channel))));
		// This signature covers exactly these payload bytes, so verification must succeed and hand
		// back version 380100 and the notes array as a list.
		byte[] signed = payload(380100);
		NativeUpdateEngine.Release release = NativeUpdateEngine.verifySignedManifest(
				envelope(signed, TestKeys.sign("update_manifest", signed)), key(UpdateChannel.NATIVE), UpdateChannel.NATIVE);
		assertEquals(380100, release.version);
		assertEquals(Collections.singletonList("修复若干问题"), release.notes);
		// Another payload under that signature, or the payload signed by another key, is refused.
		assertThrows(IOException.class, () -> NativeUpdateEngine.verifySignedManifest(
				envelope(payload(380200), TestKeys.sign("update_manifest", signed)), key(UpdateChannel.NATIVE), UpdateChannel.NATIVE));
		// The payload is unchanged, but it is signed under the "update_manifest_uni" test key
		// instead of "update_manifest", and it is still checked with the NATIVE channel key.
		assertThrows(IOException.class, () -> NativeUpdateEngine.verifySignedManifest(
				envelope(signed, TestKeys.sign("update_manifest_uni", signed)), key(UpdateChannel.NATIVE), UpdateChannel.NATIVE));
	}

	@Test
	public void requiredUpdateRules() throws Exception {
		// Of the three cases, only the one whose second and third values match (380100, 380100) is
		// accepted. A zero second value, or 380200 against 380100, is refused.
		assertTrue(RequiredUpdatePolicy.accepts(380007, 380100, 380100));
		assertFalse(RequiredUpdatePolicy.accepts(380007, 0, 380007));
		assertFalse(RequiredUpdatePolicy.accepts(380007, 380200, 380100));
		// rejectRollback throws for (380100, 380007, 380200, false) and for (380007, 380007, 0,
		// true). It passes for (380100, 380007, 380100, true), where the first and third values
		// match and the flag is set.
		assertThrows(IOException.class, () -> UpdateChannel.rejectRollback(380100, 380007, 380200, false));
		assertThrows(IOException.class, () -> UpdateChannel.rejectRollback(380007, 380007, 0, true));
		UpdateChannel.rejectRollback(380100, 380007, 380100, true);
		// A newer verified release raises the minimum, which never falls; the host then opens only the update page.
		Context app = RuntimeEnvironment.getApplication();
		RequiredUpdateStore.record(app, new NativeUpdateEngine.Release(new JSONObject(new String(payload(380100), StandardCharsets.UTF_8))));
		// Recording 380050 after 380100 leaves the minimum at 380100, so record keeps the higher
		// version rather than the latest one.
		RequiredUpdateStore.record(app, new NativeUpdateEngine.Release(new JSONObject(new String(payload(380050), StandardCharsets.UTF_8))));
		assertEquals(380100, RequiredUpdateStore.minimum(app));
		// With that minimum stored, a freshly set-up MainActivity is expected to show the
		// update-to-continue text.
		Screens.untilShown(Robolectric.buildActivity(MainActivity.class).setup().get(), "更新后继续使用");
	}

	@Test
	public void cancelledPrepareKeepsTheVerifiedApk() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File verified = new File(app.getFilesDir(), "updates/verified.apk");
		verified.getParentFile().mkdirs();
		// The 1000 zero bytes match the payload's apk_size of 1000, so the file is sized like the
		// release it stands beside.
		Files.write(verified.toPath(), new byte[1000]);
		NativeUpdateEngine engine = new NativeUpdateEngine(app, (phase, current, total) -> { });
		// The engine is cancelled before prepare is called, so prepare must end with
		// InterruptedIOException instead of doing any work. The progress listener ignores every
		// update.
		engine.cancel();
		NativeUpdateEngine.Release release = new NativeUpdateEngine.Release(new JSONObject(new String(payload(380100), StandardCharsets.UTF_8)));
		assertThrows(InterruptedIOException.class, () -> engine.prepare(release));
		// The cancelled prepare must not delete or replace the verified file.
		assertTrue(verified.isFile());
	}
}
