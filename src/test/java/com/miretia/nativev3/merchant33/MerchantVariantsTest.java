/*
 * Drives the merchant variant screen against the test server and checks one case: a link request
 * whose reply never comes blocks any other change, and it can then only be resent as it was. The
 * list call answers with an empty snapshot, and the link dialog is filled in and confirmed while
 * the set endpoint has no scripted answer. The set endpoint is then given a success reply and the
 * resend button is tapped.
 */
package com.miretia.nativev3.merchant33;

import static com.miretia.nativev3.Screens.*;
import static org.junit.Assert.*;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;
import com.miretia.nativev3.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

/** A merchant links variant products to a product, over the public-live merchant-payment service. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class MerchantVariantsTest {
	private static final TestServer SERVER = TestServer.INSTANCE;
	private static final String PAY = "public-live/v33/merchant-payment/";

	@Test
	public void uncertainLinkLeavesOnlyItsResend() throws Exception {
		MainActivity activity = start("3003");
		View root = activity.getWindow().getDecorView();
		// The list reply carries a snapshot id and no items, so the screen opens on an empty list
		// with its link action available.
		SERVER.on(PAY + "variant-list", "{\"success\":true,\"data\":{\"snapshot\":\"s1\",\"items\":[]}}");
		// The product is identified by shop type, shop id and product id, which the variant screen
		// reads from its arguments.
		Bundle product = new Bundle();
		product.putString("shop_type", "store");
		product.putString("shop_id", "31");
		product.putString("product_id", "88");
		activity.openDetail("merchant-product-variants", product);
		tap(root, "关联已有规格商品");
		((EditText) find(dialog(), "本店商品编号", true)).setText("89");
		((EditText) find(dialog(), "规格名称，如 500克 / 黑色", true)).setText("500克");
		confirm(); // the link gets no answer
		assertTrue(waitFor(() -> text(root).contains("结果尚未确认，请使用原记录恢复")));
		// the list is gone, so no other change can take the place of the unconfirmed one
		assertNull(find(root, "关联已有规格商品", false));
		SERVER.on(PAY + "variant-set", "{\"success\":true,\"data\":{}}");
		tap(root, "恢复上次修改");
		// Two variant-set requests are expected: the unanswered first attempt and the resend.
		assertTrue(waitFor(() -> SERVER.sent(PAY + "variant-set").size() == 2));
		List<Map<String, String>> sets = SERVER.sent(PAY + "variant-set");
		// The resend must carry exactly the body of the first attempt, so the recorded request is
		// repeated rather than rebuilt from anything entered later.
		assertEquals(sets.get(0).get("_body"), sets.get(1).get("_body"));
	}
}
