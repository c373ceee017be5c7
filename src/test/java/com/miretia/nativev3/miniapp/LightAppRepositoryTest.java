/*
 * Checks that the catalog, packages and network requests all keep to what a signed catalog entry
 * states. One test writes a cached catalog whose payload was altered after signing and expects the
 * hub to show its connection error. It then replaces the file with the correctly signed one and
 * expects the app to appear after refresh. The other test checks package verification against
 * hash, size and entry paths, and request filtering against the origins the entry declares.
 * Helpers build the entry JSON and small zip archives.
 */
package com.miretia.nativev3.miniapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.miretia.nativev3.FoundationApplication;
import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestKeys;
import com.miretia.nativev3.ui.MainActivity;
import com.miretia.nativev3.ui.MiniAppHubFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class LightAppRepositoryTest {
	/**
	 * The sha256 and bytes come from the given package, so verification passes only for that exact
	 * byte array. The entry asks for network permission and names one https origin.
	 */
	private static JSONObject app(byte[] pack) throws Exception {
		StringBuilder sha = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(pack)) sha.append(String.format("%02x", b & 0xff));
		return new JSONObject().put("id", "reai.calendar").put("name", "万年历").put("versionCode", 1).put("versionName", "1.0")
				.put("minHostApi", 2).put("entry", "pages/index").put("runtime", "dimina").put("sha256", sha).put("bytes", pack.length)
				.put("packageUrl", "https://apps.example/lightapps/preview/packages/calendar-1.zip")
				.put("permissions", new JSONArray().put("network")).put("requestOrigins", new JSONArray().put("https://api.example"));
	}

	private static byte[] zip(String... names) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			// Each entry holds a single byte, so archives differ only in their entry names.
			for (String name : names) { zip.putNextEntry(new ZipEntry(name)); zip.write(1); zip.closeEntry(); }
		}
		return out.toByteArray();
	}

	@Test
	public void hubListsOnlyACatalogSignedWithTheBuildsKey() throws Exception {
		// A runtime singleton left by an earlier test is dropped, so the hub loads from this
		// test's files.
		ReflectionHelpers.setStaticField(LightAppRuntime.class, "instance", null);
		Context context = RuntimeEnvironment.getApplication();
		TestApplication.signIn(((FoundationApplication) context).runtime(), "1001");
		long now = System.currentTimeMillis();
		byte[] payload = new JSONObject().put("schema", "miretia-lightapps-catalog-v1").put("channel", "preview").put("revision", 3)
				.put("issuedAt", now).put("expiresAt", now + 86400000L).put("apps", new JSONArray().put(app(zip("app.json"))))
				.toString().getBytes(StandardCharsets.UTF_8);
		byte[] prefix = "miretia-lightapps-v1\n".getBytes(StandardCharsets.US_ASCII);
		// The catalog as last fetched and cached; the catalog host is out of reach here, so only the cache answers.
		File cache = new File(context.getFilesDir(), "lightapps-v1/catalog.json");
		cache.getParentFile().mkdirs();
		// The text changes revision 3 to 4, but the signature below covers the unchanged payload,
		// so the signature no longer matches.
		byte[] forged = new String(payload, StandardCharsets.UTF_8).replace("\"revision\":3", "\"revision\":4").getBytes(StandardCharsets.UTF_8);
		Files.write(cache.toPath(), catalog(forged, TestKeys.sign("lightapps", prefix, payload)));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.show(MiniAppHubFragment.create(), true);
		// A catalog whose signature fails is reported with the same message as an unreachable
		// catalog.
		Screens.untilShown(activity, "轻应用目录暂时无法连接，请重试");
		// Rewriting the cache with the payload that was signed lets the refresh succeed.
		Files.write(cache.toPath(), catalog(payload, TestKeys.sign("lightapps", prefix, payload)));
		Screens.tap(activity.getWindow().getDecorView(), "刷新");
		Screens.untilShown(activity, "万年历");
	}

	/**
	 * Wraps a payload and its signature, both base64, in the signed-catalog schema.
	 */
	private static byte[] catalog(byte[] payload, byte[] signature) throws Exception {
		return new JSONObject().put("schema", "miretia-lightapps-signed-v1").put("payload", TestKeys.b64(payload))
				.put("signature", TestKeys.b64(signature)).toString().getBytes(StandardCharsets.UTF_8);
	}

	@Test
	public void packagesAndRequestsKeepToTheSignedEntry() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.zip");
		byte[] good = zip("app.json", "pages/index.js");
		Files.write(file.toPath(), good);
		LightAppPackage.verify(file, new LightApp(app(good)));
		byte[] other = zip("app.json", "pages/other.js");
		// "pages/other.js" has the same length as "pages/index.js", so the byte count matches and
		// only the hash check fails.
		assertEquals("Package hash", assertThrows(SecurityException.class, () -> LightAppPackage.verify(file, new LightApp(app(other)))).getMessage());
		// An archive with the single entry "a" has a different byte count, so the size check
		// fails.
		assertEquals("Package size", assertThrows(SecurityException.class, () -> LightAppPackage.verify(file, new LightApp(app(zip("a"))))).getMessage());
		// The entry is built from these same bytes, so hash and size match and only the path check
		// can fail.
		byte[] escaping = zip("app.json", "pages/../../evil.js");
		Files.write(file.toPath(), escaping);
		assertEquals("Package entry", assertThrows(SecurityException.class, () -> LightAppPackage.verify(file, new LightApp(app(escaping)))).getMessage());
		// Requests reach only the https origins the signed entry names.
		LightAppNetwork network = new LightAppNetwork(new LightApp(app(good)).requestOrigins, () -> true, Runnable::run);
		// A wrong host, plain http, and a non-default port on the declared host are each refused.
		for (String url : new String[]{"https://evil.example/x", "http://api.example/x", "https://api.example:8443/x"}) {
			String[] error = {""};
			network.request(new JSONObject().put("url", url), () -> true, (body, message) -> error[0] = message);
			assertEquals(url, "域名不在轻应用声明的请求范围内", error[0]);
		}
	}
}
