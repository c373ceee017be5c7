/*
 * Runs a light app end to end: a signed catalog and package placed in app storage appear in the
 * mini-app hub, and tapping the entry launches the Dimina container with that app. The container
 * then answers storage calls and refuses a network request. The test builds a one-file zip, hashes
 * it and writes a catalog payload signed with the test private key. It then drives MainActivity,
 * the hub list and DiminaActivity in turn, reusing the Intent the hub started.
 */
package com.miretia.nativev3.miniapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.didi.dimina.ui.container.DiminaActivity;
import com.miretia.nativev3.FoundationApplication;
import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.ui.MainActivity;
import com.miretia.nativev3.ui.MiniAppHubFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class DiminaEngineTest {
	@Test
	public void hubOpensTheMiniProgramWhoseApiCallsAreAnsweredOrRefused() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TestApplication.signIn(((FoundationApplication) app).runtime(), "1001");
		// Robolectric's Build shadow reports arm64-v8a as the only supported ABI for the rest of
		// the test.
		ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
		// Process-wide singletons: a runtime and engine set up by an earlier test's application go.
		ReflectionHelpers.setStaticField(LightAppRuntime.class, "instance", null);
		ReflectionHelpers.setStaticField(DiminaEngine.class, "initialized", false);
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("app.json"));
			out.write("{}".getBytes(StandardCharsets.UTF_8));
		}
		byte[] pack = zip.toByteArray();
		StringBuilder sha = new StringBuilder();
		// Each digest byte becomes two lowercase hex digits; & 0xff stops a negative byte from
		// sign-extending, so a byte of -1 gives "ff".
		for (byte b : MessageDigest.getInstance("SHA-256").digest(pack)) sha.append(String.format("%02x", b & 0xff));
		long now = System.currentTimeMillis();
		// The entry's hash and byte count describe the zip built above, and its only permission is
		// storage.
		JSONObject entry = new JSONObject().put("id", "reai.notes").put("name", "便签").put("versionCode", 1)
				.put("versionName", "1.0").put("minHostApi", 1).put("entry", "pages/index").put("runtime", "dimina")
				.put("packageUrl", "https://apps.example/lightapps/preview/packages/reai.notes.zip")
				.put("sha256", sha).put("bytes", pack.length).put("permissions", new JSONArray().put("storage"));
		// expiresAt is one day after issuedAt, since 86_400_000 ms is 24 hours.
		byte[] payload = new JSONObject().put("schema", "miretia-lightapps-catalog-v1").put("channel", "preview")
				.put("revision", 1).put("issuedAt", now).put("expiresAt", now + 86_400_000L)
				.put("apps", new JSONArray().put(entry)).toString().getBytes(StandardCharsets.UTF_8);
		// The key is read from a path relative to the working directory.
		String pem = new String(Files.readAllBytes(Paths.get("stubs/keys/lightapps_private_key.pem")), StandardCharsets.US_ASCII);
		Signature signer = Signature.getInstance("SHA256withRSA");
		// Removing the PEM header and footer lines and all whitespace leaves base64 that decodes
		// to the PKCS#8 key bytes.
		signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
				Base64.decode(pem.replaceAll("-----[A-Z ]+-----|\\s", ""), Base64.DEFAULT))));
		// The signature covers the fixed prefix line first and then the payload bytes, in that
		// order.
		signer.update("miretia-lightapps-v1\n".getBytes(StandardCharsets.US_ASCII));
		signer.update(payload);
		File root = new File(app.getFilesDir(), "lightapps-v1");
		root.mkdirs();
		// In the signed envelope, payload and signature are each base64 without line breaks.
		Files.write(new File(root, "catalog.json").toPath(), new JSONObject().put("schema", "miretia-lightapps-signed-v1")
				.put("payload", Base64.encodeToString(payload, Base64.NO_WRAP))
				.put("signature", Base64.encodeToString(signer.sign(), Base64.NO_WRAP)).toString().getBytes(StandardCharsets.UTF_8));
		// The package file name joins the id, versionCode and hash, and the file sits next to the
		// catalog.
		Files.write(new File(root, "reai.notes-1-" + sha + ".zip").toPath(), pack);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.show(MiniAppHubFragment.create(), true);
		ListView[] list = new ListView[1];
		// Polls until a ListView exists and has at least one row beyond its headers and footers;
		// the array keeps the found list for use after the lambda.
		Screens.until(() -> (list[0] = list(activity.getWindow().getDecorView())) != null
				&& list[0].getAdapter().getCount() > list[0].getHeaderViewsCount() + list[0].getFooterViewsCount());
		// The first data row sits at the position right after the headers.
		list[0].performItemClick(null, list[0].getHeaderViewsCount(), 0);
		// Waits for the hub to request an activity start, then builds DiminaActivity from that
		// very Intent.
		Screens.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent started = shadowOf(activity).getNextStartedActivity();
		DiminaActivity mini = Robolectric.buildActivity(DiminaActivity.class, started).setup().get();
		assertEquals("reai.notes", mini.getMiniProgram().getAppId());

		List<String> answers = new ArrayList<>();
		// org.json accepts single quotes and bare keys, and the success and fail names are the ids
		// an answer carries back.
		mini.invokeApi("storage", new JSONObject("{module:'MireTia',data:{operation:'set',key:'note',value:'买牛奶'},success:'s1',fail:'f1'}"),
				answer -> { answers.add(answer); return Unit.INSTANCE; });
		mini.invokeApi("storage", new JSONObject("{module:'MireTia',data:{operation:'get',key:'note'},success:'s2',fail:'f2'}"),
				answer -> { answers.add(answer); return Unit.INSTANCE; });
		Screens.until(() -> answers.size() == 2);
		// A successful call answers with its success id.
		assertEquals("s1", new JSONObject(answers.get(0)).getString("id"));
		JSONObject read = new JSONObject(answers.get(1));
		assertEquals("s2", read.getString("id"));
		// The get returns the value stored by the earlier set.
		assertEquals("买牛奶", read.getJSONObject("args").getString("value"));

		// The app holds no "network" permission, so the host policy refuses its request.
		mini.invokeApi("request", new JSONObject("{url:'https://api.example/x',success:'s3',fail:'f3'}"),
				answer -> { answers.add(answer); return Unit.INSTANCE; });
		// The refusal is read without waiting, so the test expects it to arrive before invokeApi
		// returns.
		JSONObject refused = new JSONObject(answers.get(2));
		assertEquals("f3", refused.getString("id"));
		assertEquals("request:fail permission denied", refused.getJSONObject("args").getString("errMsg"));
	}

	/**
	 * Depth-first search of the view tree that returns the first ListView found, or null if there
	 * is none.
	 */
	private static ListView list(View view) {
		if (view instanceof ListView) return (ListView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = list(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}
}
