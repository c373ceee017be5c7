/*
 * Feeds TaskCenter.parse variations of one task page and one reward page, and expects every
 * mismatch with the request or the owner to throw. The base page comes from
 * TaskClaimPagesTest.page with section other and no completion. Each case edits its own copy
 * before parsing.
 */
package com.miretia.nativev3.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class TaskCenterTest {
	/**
	 * Request for section other with cursor 0, matching the section the shared page declares.
	 */
	static final TaskCenter.Request OTHER = new TaskCenter.Request(false, "other", "0");

	/**
	 * Returns only the data object of a freshly parsed response, so a put in one case never
	 * reaches the next.
	 */
	static JSONObject page() throws Exception { return new JSONObject(TaskClaimPagesTest.page("other", "null")).getJSONObject("data"); }

	@Test
	public void taskPagesAreReadOnlyProofsWithBoundedCursors() throws Exception {
		assertEquals("invite_3", TaskCenter.parse(page(), "1001", OTHER).items.get(0).code);
		// The page names owner 1001, so parsing it for 1002 fails.
		assertThrows(Exception.class, () -> TaskCenter.parse(page(), "1002", OTHER));
		// A page that reports claim_performed as true is rejected.
		assertThrows(Exception.class, () -> TaskCenter.parse(page().put("claim_performed", true), "1001", OTHER));
		// A request for section platform does not match the page's section other.
		assertThrows(Exception.class, () -> TaskCenter.parse(page(), "1001", new TaskCenter.Request(false, "platform", "0")));
		JSONObject item = page().getJSONArray("items").getJSONObject(0);
		// The same item listed twice in one page fails.
		assertThrows(Exception.class, () -> TaskCenter.parse(page().put("items", new JSONArray().put(item).put(item)), "1001", OTHER));
		assertThrows(Exception.class, () -> TaskCenter.parse(page().put("items", new JSONArray().put(new JSONObject(item.toString())
				.put("navigation", "withdraw-application"))), "1001", OTHER));
		// a next page needs a full page of 30 rows ending at the cursor
		assertThrows(Exception.class, () -> TaskCenter.parse(page().put("has_more", true).put("next_before", "42"), "1001", OTHER));
		// A platform request with cursor 42 is refused when the request is built, before any page
		// is read.
		assertThrows(IllegalArgumentException.class, () -> new TaskCenter.Request(false, "platform", "42"));

		// reward records come from one fixed table per kind and never claim settlement
		TaskCenter.Request daily = new TaskCenter.Request(true, "daily", "0");
		// Reward page for the daily section, drawn from task_daily_signins with ledger
		// reconciliation and settlement both false.
		JSONObject rewards = page().put("kind", "rewards").put("section", "daily").put("items", new JSONArray().put(new JSONObject()
				.put("id", "7").put("task_code", "signin").put("ub_reward", "0.5").put("token_reward", "0")))
				.put("source_table", "task_daily_signins").put("ledger_reconciled", false).put("settlement_verified", false);
		assertEquals("7", TaskCenter.parse(rewards, "1001", daily).records.get(0).id);
		// The same rewards are refused when they claim to come from task_once_completions.
		assertThrows(Exception.class, () -> TaskCenter.parse(new JSONObject(rewards.toString()).put("source_table", "task_once_completions"), "1001", daily));
		assertThrows(Exception.class, () -> TaskCenter.parse(new JSONObject(rewards.toString()).put("settlement_verified", true), "1001", daily));
	}
}
