/*
 * Walks the task center screen end to end against the test server. The page lists invite_3, and
 * the user checks and confirms a claim. The fake claim endpoint sets a flag, and the next page
 * read returns the completion record. page builds the response JSON used here and by
 * TaskCenterTest, and COMPLETION is the record served once the claim has happened.
 */
package com.miretia.nativev3.tasks;

import static org.junit.Assert.assertEquals;

import android.widget.Spinner;

import com.miretia.nativev3.ScreenDriver;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class TaskClaimPagesTest {
	/**
	 * Completion record for task 42 with code invite_3, with ledger reconciliation and settlement
	 * both false.
	 */
	static final String COMPLETION = "{\"id\":\"900\",\"task_code\":\"invite_3\",\"ub_reward\":\"1\",\"token_reward\":\"2\",\"created_at\":\"2026-01-15 10:00\","
			+ "\"title_snapshot\":\"邀请三位好友\",\"task_id\":\"42\",\"sign_date\":\"\",\"task_code_matches\":true,\"ledger_reconciled\":false,\"settlement_verified\":false}";

	/**
	 * Builds a one-item tasks page for owner 1001 in the given section; completion is inserted as
	 * raw JSON, so pass "null" for none or COMPLETION for a claimed task.
	 */
	static String page(String section, String completion) {
		return "{\"success\":true,\"data\":{\"schema\":\"miretia-native-task-center-v1\",\"owner_uid\":\"1001\",\"source_sha256\":\"" + TaskCenter.SOURCE
				+ "\",\"read_only\":true,\"asset_operations_performed\":false,\"claim_performed\":false,\"completion_write_performed\":false,"
				+ "\"claim_enabled\":false,\"kind\":\"tasks\",\"section\":\"" + section + "\",\"clock\":{\"current_date\":\"2026-01-15\"},\"has_more\":false,"
				+ "\"next_before\":null,\"items\":[{\"id\":\"42\",\"code\":\"invite_3\",\"title\":\"邀请三位好友\",\"description\":\"邀请三位好友注册\","
				+ "\"task_cycle\":\"once\",\"verify_type\":\"invite\",\"reward_ub\":\"1\",\"reward_token\":\"2\",\"qualification\":{\"state\":\"met\","
				+ "\"basis\":\"已邀请3人\",\"progress\":null},\"navigation\":\"task-once-records\",\"legacy_claim_scope\":\"once_per_user_task_code\","
				+ "\"completion\":" + completion + "}]}}";
	}

	@Test
	public void otherTaskIsClaimedOnceFromTheTaskCenterAndReadBackAsCompleted() throws Exception {
		ScreenDriver screen = ScreenDriver.start();
		// Both task reads and claim pages are switched on before the screen opens.
		screen.runtime.api.enableTaskReadsAfterVerification();
		TaskClaimPages.enableAfterVerification();
		// A one-element array so the server lambdas can change it; it decides whether
		// own_task_center serves COMPLETION.
		boolean[] claimed = {false};
		TestServer.INSTANCE.on("api_account_v3.php own_task_center", f -> page(f.get("section"), claimed[0] ? COMPLETION : "null"));
		TestServer.INSTANCE.on("api_app.php claim_other_task", f -> {
			claimed[0] = true;
			return "{\"success\":true,\"data\":{}}";
		});
		screen.open("task-center", null);
		screen.shows("邀请三位好友");
		// Picks the second spinner entry, after which the check action appears.
		screen.view(Spinner.class).setSelection(1);
		screen.shows("核对奖励领取状态");
		screen.tap("核对奖励领取状态");
		screen.shows("本人确认领取原任务奖励");
		// The check read asks for rows before id 43, one above the listed task id 42.
		assertEquals("43", ScreenDriver.sent("own_task_center").get("before_id"));
		screen.tap("本人确认领取原任务奖励");
		screen.tap("我本人确认领取该原任务奖励");
		// The consent tap and the dialog confirmation both come before the claim request goes out.
		screen.confirm();
		screen.shows("读取本人原完成记录");
		assertEquals("invite_3", ScreenDriver.sent("claim_other_task").get("task_code"));
		screen.tap("读取本人原完成记录");
		screen.shows("本人原完成编号");
		// Reading the completion back cleared the attempt journal for 1001 and invite_3.
		assertEquals(false, new TaskClaimAttemptStore(screen.activity, "1001", "invite_3").pending());
		long claims = TestServer.INSTANCE.requests.stream().filter(r -> "claim_other_task".equals(r.get("action"))).count();
		// Exactly one claim request was made across the whole flow.
		assertEquals(1, claims);
	}
}
