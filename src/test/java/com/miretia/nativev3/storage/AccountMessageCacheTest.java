/*
 * Checks the per-account message cache through one signed-in runtime. Rows saved for a private
 * conversation come back sorted by numeric id, and a recall survives a later save of the same
 * message. Rows for another conversation are refused, and a second sign-in sees an empty history.
 * The two helpers build minimal rows and flatten read results into one comma-joined string for
 * compact assertions.
 */
package com.miretia.nativev3.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class AccountMessageCacheTest {
	/**
	 * Builds a row with the fields the cache is fed here; every row carries sender 1002, so only
	 * id, conversation and content vary.
	 */
	private static JSONObject message(String id, String conversation, String content) throws Exception {
		return new JSONObject().put("id", id).put("conv_id", conversation).put("content", content).put("sender_id", "1002");
	}

	/**
	 * Joins each row's content with commas, so an ordered result compares as one string; a row
	 * without content adds an empty entry, because optString returns an empty string.
	 */
	private static String contents(List<JSONObject> messages) {
		return messages.stream().map(m -> m.optString("content")).collect(Collectors.joining(","));
	}

	/** History is per account and in numeric id order; a recall stays a tombstone when the message comes again; foreign rows are refused. */
	@Test
	public void historyPerAccountOrderedWithLastingRecalls() throws Exception {
		NativeRuntime runtime = Screens.runtime();
		TestApplication.signIn(runtime, "1001");
		AccountMessageCache cache = runtime.messageCache();
		// Saved out of order as 10, 9, 11; the reads below give 9, 10, 11, which is numeric order,
		// since a string sort would put 10 and 11 before 9.
		cache.save("private", 1002, new JSONArray().put(message("10", "p_1002", "十")).put(message("9", "p_1002", "九")).put(message("11", "p_1002", "十一")));
		assertEquals("九,十,十一", contents(cache.read("private", 1002, "0", 40)));
		// The third argument acts as an upper id bound that is not itself returned: reading before
		// 11 gives only 9 and 10, while 0 gives all three.
		assertEquals("九,十", contents(cache.read("private", 1002, "11", 40)));
		cache.markRecalled("private", 1002, "10");
		// Saving message 10 again after its recall does not bring the text back; the next read
		// shows the tombstone text in its place.
		cache.save("private", 1002, new JSONArray().put(message("10", "p_1002", "十")));
		assertEquals("九,该消息已撤回,十一", contents(cache.read("private", 1002, "0", 40)));
		// filterForDisplay applies the same tombstone to rows that never went through save.
		assertEquals("该消息已撤回", cache.filterForDisplay("private", 1002, new JSONArray().put(message("10", "p_1002", "十"))).getJSONObject(0).getString("content"));
		// Conversation p_1003 does not match private peer 1002, so save throws instead of storing
		// the row.
		assertThrows(IllegalArgumentException.class, () -> cache.save("private", 1002, new JSONArray().put(message("12", "p_1003", "别处"))));
		TestApplication.signIn(runtime, "1003");
		// After 1003 signs in, the runtime hands out that account's cache, which has no rows for
		// peer 1002.
		assertTrue(runtime.messageCache().read("private", 1002, "0", 40).isEmpty());
	}
}
