/*
 * Robolectric tests for the shop tools on the personal hub, run against a stubbed commerce read
 * that answers with the shop whose type the request asks for. The workbench helper installs that
 * stub, signs in as 1001, enables native commerce reads and shows the hub. Each test then taps a
 * tool and checks the shop id and type in the arguments of the page that opened. With several
 * shops, a name-choosing step comes first.
 */
package com.miretia.nativev3.ui;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class, qualifiers = "h2000dp")
public class NativeWorkbenchDashboardTest {
	/** The workbench, with the user's shops of the given types (type, id and name in threes). */
	private static MainActivity workbench(String... shops) throws Exception {
		TestServer.INSTANCE.on("api_commerce_v31.php commerce_read", fields -> {
			// The shop type is pulled out of the fields_json text by a regex. If the shop_type
			// pattern does not match, replaceAll leaves the whole string, and the reply carries a
			// null shop unless some triple's type equals that string.
			String type = new JSONObject(fields).optString("fields_json").replaceAll(".*\"shop_type\":\"(\\w+)\".*", "$1"), shop = "null";
			// Triples are read with a step of 3, so a later triple of the same type overwrites an
			// earlier one. For ("store","55","街角小店") and type store, shop becomes an object with
			// id 55 and that shop_name.
			for (int i = 0; i < shops.length; i += 3) if (shops[i].equals(type)) shop = "{\"id\":\"" + shops[i + 1] + "\",\"shop_name\":\"" + shops[i + 2] + "\"}";
			return "{\"success\":true,\"data\":{\"owner_uid\":\"1001\",\"read_only\":true,\"asset_operation_performed\":false,\"original_data\":{\"shop\":" + shop + "}}}";
		});
		MainActivity activity = Screens.start("1001");
		Screens.runtime().api.enableCommerceNativeReadsAfterVerification();
		activity.show(PersonalHubFragment.create(false), true);
		return activity;
	}

	@Test
	public void toolOpensForOwnShop() throws Exception {
		MainActivity activity = workbench("store", "55", "街角小店");
		Screens.untilShown(activity, "街角小店");
		Screens.tap(activity.getWindow().getDecorView(), "直播素材");
		Bundle opened = Screens.page(activity).getArguments();
		// Joining the three arguments with | lets one comparison check the page kind, shop id and
		// shop type together.
		assertEquals("native-workbench-materials|55|store", opened.getString("workbench_page") + "|" + opened.getString("shop_id") + "|" + opened.getString("shop_type"));
	}

	/** With several shops a tool first asks which one; the shop picked by name is the one opened. */
	@Test
	public void severalShopsAskWhich() throws Exception {
		MainActivity activity = workbench("store", "55", "街角小店", "brand", "66", "品牌馆", "personal", "77", "小林的店");
		Screens.untilShown(activity, "小林的店");
		Screens.untilShown(activity, "品牌馆");
		Screens.tap(activity.getWindow().getDecorView(), "商品管理");
		// The chooser lists all three shop names; picking "品牌馆" must open the brand shop 66, not
		// the first one found.
		Screens.answer("品牌馆");
		Bundle opened = Screens.page(activity).getArguments();
		assertEquals("66|brand", opened.getString("shop_id") + "|" + opened.getString("shop_type"));
	}
}
