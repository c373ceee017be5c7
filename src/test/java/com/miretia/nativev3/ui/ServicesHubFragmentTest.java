/*
 * Checks the services hub against stubbed account and governance replies. It covers the balance
 * and credit figures on the home view, the per-card holdings on the cards view, and the settings
 * menu entry that loads withdrawals. Every test builds its activity through open, which signs in
 * as 1001 and enables the account v3 API before the page appears.
 */
package com.miretia.nativev3.ui;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class, qualifiers = "h2000dp")
public class ServicesHubFragmentTest {
	private static final TestServer SERVER = TestServer.INSTANCE;

	/**
	 * Starts signed in as 1001 and enables the account v3 API before the page is shown. It then
	 * settles the main looper so that the returned activity already displays the page.
	 */
	private static MainActivity open(ServicesHubFragment page) throws Exception {
		MainActivity activity = Screens.start("1001");
		Screens.runtime().api.enableAccountV3AfterVerification();
		activity.show(page, true);
		Screens.settle();
		return activity;
	}

	/** The services home shows the cash balance and the credit score with its deduction. */
	@Test
	public void homeShowsBalanceAndCredit() throws Exception {
		// The raw balance "1288.50" is expected on screen as "1,288.5", with digit grouping
		// applied and the trailing zero dropped.
		SERVER.on("api_account_v3.php own_cash_balance", "{\"success\":true,\"data\":{\"read_only\":true,\"scope\":\"own_original_alipay_cash\","
				+ "\"settlement_performed\":false,\"asset_operation_performed\":false,\"wallet_created\":false,\"bank_receipt_verified\":false,"
				+ "\"currency_verified\":false,\"currency\":null,\"owner_uid\":\"1001\",\"absence_means_zero\":false,\"source_row_exists\":true,"
				+ "\"balance\":{\"user_id\":\"1001\",\"available_balance\":\"1288.50\",\"frozen_balance\":\"0\",\"total_income\":\"1300\","
				+ "\"total_withdrawn\":\"11.5\",\"created_at\":\"2024-01-01\",\"updated_at\":\"2024-02-01\"}}}");
		SERVER.on("api_governance_v3.php overview", "{\"success\":true,\"data\":{\"score\":6}}");
		MainActivity activity = open(ServicesHubFragment.create());
		// A score of 6 is expected to read as a total deduction of 3 and as "6 / 9", so the
		// deduction is 9 minus the score.
		Screens.untilShown(activity, "累计扣 3 分 · 查看使用状态");
		Screens.untilShown(activity, "1,288.5");
		String screen = Screens.text(activity.getWindow().getDecorView());
		assertTrue(screen, screen.contains("1,288.5") && screen.contains("6\n / 9"));
	}

	/** Each card tile shows its own holding; a card with no wallet row says so instead of 0. */
	@Test
	public void cardsShowHoldings() throws Exception {
		// UA holds 3 and UB holds 12.5. The assertion below pairs UA with the 福利卡 tile and UB with
		// the 算力卡 tile.
		SERVER.on("api_account_v3.php wallet_snapshot", "{\"success\":true,\"data\":{\"wallets\":[{\"asset_code\":\"UB\",\"total_held\":\"12.5\",\"available_quantity\":\"10\"},"
				+ "{\"asset_code\":\"UA\",\"total_held\":\"3\",\"available_quantity\":\"3\"}]}}");
		MainActivity activity = open(ServicesHubFragment.cards());
		Screens.untilShown(activity, "12.5");
		String screen = Screens.text(activity.getWindow().getDecorView());
		// Splitting on the no-holding text with limit -1 gives 3 pieces only when the text occurs
		// exactly twice, meaning two tiles had no wallet row.
		assertTrue(screen, screen.contains("福利卡\n持有数量\n3\n") && screen.contains("算力卡\n持有数量\n12.5") && screen.split("暂无持有", -1).length == 3);
	}

	@Test
	public void settingsMenuOpensWithdrawals() throws Exception {
		MainActivity activity = open(ServicesHubFragment.create());
		View root = activity.getWindow().getDecorView();
		Screens.tap(root, "服务设置");
		Screens.answer("提现记录");
		// The withdrawals read may happen asynchronously after the menu answer, so the test polls
		// the recorded requests until one has kind "withdrawals".
		Screens.until(() -> SERVER.requests.stream().anyMatch(fields -> "withdrawals".equals(fields.get("kind"))));
		Map<String, String> read = SERVER.requests.stream().filter(fields -> "withdrawals".equals(fields.get("kind"))).findFirst().get();
		assertTrue(read.toString(), read.get("_path").startsWith("api_account_v3.php"));
	}
}
