/*
 * Checks the native workbench pages for store 55 of user 1001. It covers importing, previewing and
 * deleting a local material, saving and matching a frequently asked question, and the rules
 * WorkbenchMaterialTrash.clean applies to trashed material marks. The page tests go through open,
 * which stubs the shop read and enables commerce reads before routing.
 */
package com.miretia.nativev3.ui.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;
import com.miretia.nativev3.support.SupportTextDraftStore;
import com.miretia.nativev3.ui.MainActivity;
import com.miretia.nativev3.ui.WorkbenchMaterialTrash;
import com.miretia.nativev3.ui.WorkbenchMediaPreview;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class, qualifiers = "h2000dp")
public class NativeWorkbenchPagesTest {
	/** The workbench page for the user's store 55, as the dashboard opens it. */
	private static MainActivity open(String route) throws Exception {
		// The stubbed shop read ties shop 55 to owner 1001, the same ids passed in the route
		// arguments below.
		TestServer.INSTANCE.on("api_commerce_v31.php commerce_read", "{\"success\":true,\"data\":{\"owner_uid\":\"1001\",\"read_only\":true,"
				+ "\"asset_operation_performed\":false,\"original_data\":{\"shop\":{\"id\":\"55\",\"shop_name\":\"街角小店\"}}}}");
		MainActivity activity = Screens.start("1001");
		Screens.runtime().api.enableCommerceNativeReadsAfterVerification();
		Bundle shop = new Bundle();
		shop.putString("shop_id", "55");
		shop.putString("shop_type", "store");
		activity.openDetail(route, shop);
		return activity;
	}

	@Test
	public void importedMaterialIsPreviewedThenDeleted() throws Exception {
		MainActivity activity = open("native-workbench-materials");
		View root = activity.getWindow().getDecorView();
		Screens.untilShown(activity, "尚未添加本机素材");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// Encodes a blank 40 by 30 RGB image as PNG in memory to serve as the picked file's
		// contents.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		Screens.tap(root, "添加图片、视频或语音");
		// Feeds the pick result straight to the top page's onActivityResult with request code
		// 7321, after the add button was tapped.
		Screens.page(activity).onActivityResult(7321, Activity.RESULT_OK, new Intent().setData(Screens.picked("海报.png", "image/png", png.toByteArray())));
		Screens.untilShown(activity, "海报.png");
		// Imported files land under workbench_media/<uid>/<shop id>, so exactly one entry must
		// exist after one import.
		File media = new File(activity.getFilesDir(), "workbench_media/1001/55");
		assertEquals(1, media.list().length);
		Screens.tap(root, "海报.png");
		Screens.untilShown(activity, "素材预览");
		assertTrue(Screens.page(activity) instanceof WorkbenchMediaPreview);
		assertFalse(Screens.text(root).contains("素材不存在或本机无法读取"));
		// Pops the preview to return to the material list, where the delete button lives.
		activity.getFragmentManager().popBackStackImmediate();
		Screens.untilShown(activity, "删除");
		Screens.tap(root, "删除");
		Screens.answer("删除");
		Screens.untilShown(activity, "尚未添加本机素材");
		// Confirming the delete must remove the stored file as well as the list entry.
		assertEquals(0, media.list().length);
	}

	/** A saved question is answered when asked again, whatever its case and spacing. */
	@Test
	public void faqIsSavedAndAnswered() throws Exception {
		MainActivity activity = open("native-workbench-reception");
		View root = activity.getWindow().getDecorView();
		Screens.untilShown(activity, "尚未配置常见问答");
		Screens.tap(root, "新增常见问答");
		// The question and answer fields are found in the latest alert dialog's own view tree, not
		// in the activity's.
		View form = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
		((EditText) Screens.find(form, "问题", true)).setText("Opening hours");
		((EditText) Screens.find(form, "回答", true)).setText("每天九点到晚十点");
		Screens.answer("保存");
		Screens.untilShown(activity, "Opening hours");
		Screens.tap(root, "测试常见问答");
		((EditText) Screens.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "输入问题", true)).setText("  opening HOURS ");
		Screens.answer("测试");
		// The matched answer is shown as the message of the latest dialog.
		assertEquals("每天九点到晚十点", org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** clean removes a trashed file and its mark; a mark still listed, a bad id and a file it cannot delete stay for later. */
	@Test
	public void trashRules() throws Exception {
		android.content.Context context = RuntimeEnvironment.getApplication();
		// Four material ids: gone becomes a deletable file, listed is still in use, stuck cannot
		// be deleted, and absent has no file at all.
		String gone = "00000000-0000-0000-0000-000000000001", listed = "00000000-0000-0000-0000-000000000002",
				stuck = "00000000-0000-0000-0000-000000000003", absent = "00000000-0000-0000-0000-000000000004";
		File directory = new File(context.getFilesDir(), "workbench_media/1001/55");
		// mkdirs creates the parent folders as a side effect, and the delete and createNewFile
		// then leave gone as a plain empty file.
		assertTrue(new File(directory, gone).mkdirs() && new File(directory, gone).delete() && new File(directory, gone).createNewFile());
		// stuck becomes a directory that holds a subdirectory, so a plain delete of it fails.
		assertTrue(new File(directory, stuck + "/inner").mkdirs());
		JSONObject data = new JSONObject().put("materials", new JSONArray().put(new JSONObject().put("id", listed)));
		// Marks all four ids, with gone marked twice, to cover duplicate marks.
		for (String id : new String[]{gone, listed, stuck, absent, gone}) WorkbenchMaterialTrash.mark(data, id);
		// Puts an unsafe id straight into the trash list, bypassing mark, to see how clean treats
		// it.
		data.getJSONArray("deleted_materials").put("../escape");
		// mark itself must refuse a path-like id by throwing JSONException.
		try { WorkbenchMaterialTrash.mark(data, "../x"); throw new AssertionError("bad id marked"); } catch (org.json.JSONException expected) {}
		SupportTextDraftStore store = new SupportTextDraftStore(context, "1001", "workbench_shop_55");
		store.save(data);
		WorkbenchMaterialTrash.clean(context, "1001", "55");
		assertFalse(new File(directory, gone).exists());
		// Afterwards gone's file and both of its marks are removed, and absent's mark is dropped.
		// The marks for listed, stuck and the unsafe id remain, and the JSON text writes the
		// unsafe id's slash as \/.
		assertEquals("[\"" + listed + "\",\"" + stuck + "\",\"..\\/escape\"]", store.load().getJSONArray("deleted_materials").toString());
	}
}
