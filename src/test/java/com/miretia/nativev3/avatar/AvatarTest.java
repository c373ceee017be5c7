/*
 * Covers the avatar change flow and the rules for avatar references. The first test feeds a
 * generated PNG through the document picker, crop and processing steps, and checks for exactly one
 * upload. The save commit then gets a 503, so its result is unknown. The screen offers a receipt
 * query, and the test checks that the query finds the save without a second commit being sent. The
 * second test checks which strings PublicAvatarUrl.resolve accepts and how GroupAvatarSelection
 * picks and orders tiles.
 */
package com.miretia.nativev3.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.miretia.nativev3.ScreenDriver;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * NATIVE graphics mode makes the Bitmap fill and PNG encoding below produce real image bytes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarTest {
	private static final TestServer server = TestServer.INSTANCE;
	private static final String HEX = "ab".repeat(32);

	/**
	 * Counts recorded requests to a path; a null action matches every action.
	 */
	private static long count(String path, String action) {
		return server.requests.stream().filter(r -> path.equals(r.get("_path")) && (action == null || action.equals(r.get("action")))).count();
	}

	@Test
	public void changesTheAvatarAndQueriesALostSaveInsteadOfSavingTwice() throws Exception {
		ScreenDriver screen = ScreenDriver.start("1001");
		screen.runtime.avatars.enableAfterVerification();
		// HEX returned as state_revision is what the commit must later send as
		// expected_state_revision.
		server.on("api_account_v3.php own_avatar", "{\"success\":true,\"data\":{\"owner_uid\":\"1001\",\"read_only\":true,"
				+ "\"account_commit_performed\":false,\"state_revision\":\"" + HEX + "\"}}");
		server.on("api_upload_community.php", "{\"success\":true,\"data\":{}}");
		String[] uploadKey = {null};
		String candidate = "{\"owner_uid\":\"1001\",\"receipt_id\":\"" + HEX + "\",\"url\":\"https://app.service.example/uploads/avatars/av3_" + HEX
				+ ".jpg\",\"sha256\":\"" + HEX + "\",\"category\":\"avatar\",\"mime\":\"image/jpeg\",\"candidate_only\":true,"
				+ "\"account_commit_performed\":false,\"byte_size\":2048,\"width\":512,\"height\":512}";
		// Before any upload the receipt lookup reports not found; after it, it returns the
		// candidate with the client's client_request_id inserted. candidate has one opening brace,
		// so replace adds the field once.
		server.on("api_avatar_receipt_v3.php", fields -> {
			uploadKey[0] = fields.get("client_request_id");
			return count("api_upload_community.php", null) == 0 ? "{\"success\":true,\"data\":{\"found\":false,\"account_commit_performed\":false}}"
					: "{\"success\":true,\"data\":{\"found\":true,\"account_commit_performed\":false,\"receipt\":"
					+ candidate.replace("{", "{\"client_request_id\":\"" + uploadKey[0] + "\",") + "}}";
		});

		screen.open("avatar-edit", null).shows("从照片或文件选择");
		screen.tap("从照片或文件选择");
		// Waits until the activity has launched the picker for a result.
		screen.until(() -> shadowOf(screen.activity).peekNextStartedActivityForResult() != null);
		Intent picker = shadowOf(screen.activity).peekNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
		// A 300×200 solid blue PNG in the cache dir is returned to the picker as a file Uri.
		File photo = new File(screen.activity.getCacheDir(), "photo.png");
		Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(photo)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
		shadowOf(screen.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		screen.shows("使用此裁剪");
		screen.tap("使用此裁剪");
		screen.shows("处理所选图片");
		screen.tap("处理所选图片");
		screen.shows("确认保存头像");
		assertEquals(1, count("api_upload_community.php", null));

		// A null answer makes TestServer reply 503, leaving the save's outcome unknown to the app.
		server.on("api_account_v3.php avatar_commit", (String) null);
		screen.tap("确认保存头像");
		screen.tap("确认保存");
		screen.shows("查询原保存回执");
		// The commit must carry the candidate's receipt_id and the revision from own_avatar, both
		// HEX.
		Map<String, String> commit = server.requests.stream().filter(r -> "avatar_commit".equals(r.get("action"))).findFirst().get();
		assertEquals(HEX, commit.get("receipt_id"));
		assertEquals(HEX, commit.get("expected_state_revision"));
		JSONObject saved = new JSONObject().put("owner_uid", "1001").put("client_request_id", commit.get("client_request_id")).put("receipt_id", HEX)
				.put("avatar_url", "https://app.service.example/uploads/avatars/av3_" + HEX + ".jpg").put("sha256", HEX)
				.put("account_commit_performed", true).put("im_identity_created", false).put("current_avatar_matches", true);
		// Answers only a query with the commit's own client_request_id; any other gets a 503.
		server.on("api_account_v3.php avatar_commit_receipt", fields -> commit.get("client_request_id").equals(fields.get("client_request_id"))
				? "{\"success\":true,\"data\":{\"found\":true,\"receipt\":" + saved + "}}" : null);
		screen.tap("查询原保存回执");
		screen.shows("头像已更新");
		assertEquals("the lost save is queried, not sent again", 1, count("api_account_v3.php", "avatar_commit"));
		assertTrue(uploadKey[0].matches("native3_avatar_[0-9a-f]{32}"));
	}

	@Test
	public void avatarReferencesResolveOnlyToTrustedUploadsAndGroupTilesPreferPhotos() {
		// Surrounding spaces are trimmed and a bare name maps under the avatars folder. Scheme,
		// host case and an /api prefix are normalised, and the query is kept.
		assertEquals("https://app.media-host.example/uploads/avatars/a.png", PublicAvatarUrl.resolve(" a.png "));
		assertEquals("https://app.media-host.example/uploads/x/b.jpg?v=2", PublicAvatarUrl.resolve("http://MEDIA-host.example/api/uploads/x/b.jpg?v=2"));
		// Refused: a foreign host, encoded dot segments, an explicit port, a path outside uploads,
		// user info, a fragment and the empty string.
		for (String refused : new String[]{"https://evil.example/uploads/a.png", "/uploads/%2e%2e/secret.png", "https://media-host.example:8443/uploads/a.png",
				"/static/a.png", "//user@media-host.example/uploads/a.png", "/uploads/a.png#x", ""})
			assertNull(refused, PublicAvatarUrl.resolve(refused));
		// Expected result: the two uids with photos first (9, then 10), then the photo-less uids 3
		// and 4, giving four tiles. The uid-9 tile uses b.png rather than the static icon. Uid
		// "x", the null entry and uid 5 get no tile.
		java.util.List<GroupAvatarSelection.Portrait> tiles = GroupAvatarSelection.select(Arrays.asList(
				new GroupAvatarSelection.Portrait("10", "a.png"), new GroupAvatarSelection.Portrait("9", "/static/domestic-app-icon.png"),
				new GroupAvatarSelection.Portrait("9", "b.png"), new GroupAvatarSelection.Portrait("x", "c.png"), null,
				new GroupAvatarSelection.Portrait("5", null), new GroupAvatarSelection.Portrait("3", null), new GroupAvatarSelection.Portrait("4", null)));
		assertEquals("9 10 3 4", tiles.stream().map(t -> t.uid).collect(Collectors.joining(" ")));
		assertEquals("b.png", tiles.get(0).avatar);
	}
}
