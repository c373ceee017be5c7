/*
 * Plain JUnit tests, with no Robolectric runner, of the validation in LearningOperation. An Intent
 * accepts only the exact field set of its operation, with values in range and a well-formed key. A
 * Result accepts a receipt only if it matches its own request and reports no side effects.
 */
package com.miretia.nativev3.learning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;

public class LearningOperationTest {
	/** Only the exact field set of an operation makes an intent; a new course pairs with revision "new". */
	@Test
	public void intentNeedsTheExactFields() {
		Map<String, String> save = new TreeMap<>(Map.of("operation", "save", "course_id", "0", "revision", "new", "title", "摄影",
				"intro", "", "category", "综合", "sort_order", "0"));
		// A valid save intent for a new course hands back its fields from request(), with
		// course_id still "0".
		assertEquals("0", new LearningOperation.Intent("1001", "learn31_key_000001", save).request().get("course_id"));
		Map<String, String> changed = new TreeMap<>(save);
		// A course_id of "0" pairs only with revision "new", so an existing revision here is
		// rejected.
		changed.put("revision", LearningReplies.REVISION);
		assertThrows(IllegalArgumentException.class, () -> new LearningOperation.Intent("1001", "learn31_key_000001", changed));
		changed.put("course_id", "7");
		// 2147483648 is one past Integer.MAX_VALUE, so sort_order is out of range even though
		// course 7 now matches the revision.
		changed.put("sort_order", "2147483648");
		assertThrows(IllegalArgumentException.class, () -> new LearningOperation.Intent("1001", "learn31_key_000001", changed));
		changed.put("sort_order", "1");
		// With every other field valid, an extra price field alone makes the set inexact.
		changed.put("price", "9");
		assertThrows(IllegalArgumentException.class, () -> new LearningOperation.Intent("1001", "learn31_key_000001", changed));
		// The same valid fields with a key shaped unlike the learn31 keys are rejected.
		assertThrows(IllegalArgumentException.class, () -> new LearningOperation.Intent("1001", "short", save));
	}

	/** A receipt is taken only for this request and only when it neither moved assets nor left the write ambiguous. */
	@Test
	public void receiptRefusesSideEffectsAndOtherRequests() throws Exception {
		LearningOperation.Intent intent = LearningOperationStoreTest.recent("learn31_first_key_0001", "70");
		JSONObject receipt = LearningReplies.receipt(intent.request());
		LearningOperation.Result result = new LearningOperation.Result(receipt, intent);
		// The receipt yields operation "recent", course 7 and cancelled false.
		assertEquals("recent 7 false", result.operation + " " + result.courseId + " " + result.cancelled);
		// Each change is applied to a fresh copy made from receipt.toString(), so changes never
		// add up, and each must make Result throw on its own. The field name is the assertion
		// message, to show which case failed.
		for (Object[] change : new Object[][]{{"asset_operations_performed", true}, {"access_created", true}, {"request_id", "learn31_other_key_001"},
				{"cancelled", true}, {"completion_awarded", true}, {"owner_uid", "1002"}, {"media_id", "71"}})
			assertThrows(String.valueOf(change[0]), Exception.class, () -> new LearningOperation.Result(new JSONObject(receipt.toString()).put((String) change[0], change[1]), intent));
	}
}
