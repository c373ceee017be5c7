/*
 * Checks LearningOperationStore, the on-disk record of pending learning operations. Each owner and
 * stream holds one unresolved intent at a time. An intent is cleared by calling beforeDispatch and
 * then resolve, and a resolved key cannot be claimed again. A row whose sealed column is altered
 * directly in the database file is refused on read.
 */
package com.miretia.nativev3.learning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.miretia.nativev3.TestApplication;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class LearningOperationStoreTest {
	/**
	 * Builds a "recent" intent for owner 1001 on course 7. Map.of is copied into a TreeMap so the
	 * fields are held in key order.
	 */
	static LearningOperation.Intent recent(String key, String media) {
		Map<String, String> fields = new TreeMap<>(Map.of("operation", "recent", "course_id", "7", "media_id", media));
		return new LearningOperation.Intent("1001", key, fields);
	}

	/** One unresolved intent per owner and stream, sealed on disk; a used key is never claimed again; altered rows are refused. */
	@Test
	public void oneSealedIntentPerStream() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		LearningOperationStore store = new LearningOperationStore(context);
		LearningOperation.Intent first = recent("learn31_first_key_0001", "70");
		store.claim(first);
		// A second claim on the same owner and stream fails while the first is unresolved, even
		// with a different key.
		assertThrows(IllegalStateException.class, () -> store.claim(recent("learn31_second_key_001", "71")));
		// Another owner's "recent" stream is empty.
		assertNull(store.pending("1002", "recent"));
		// beforeDispatch comes before resolve, the order the store is driven in here.
		store.beforeDispatch(first);
		store.resolve(first);
		assertNull(store.pending("1001", "recent"));
		// Once resolved, the same intent's key cannot be claimed again.
		assertThrows(Exception.class, () -> store.claim(first));
		LearningOperation.Intent second = recent("learn31_second_key_001", "71");
		store.claim(second);
		assertEquals("71", store.pending("1001", "recent").fields.get("media_id"));
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("native_v31_learning_pending.db").getPath(), null, 0)) {
			// Appending a zero byte to every sealed value breaks each stored row's seal, so the
			// read below throws.
			db.execSQL("UPDATE active SET sealed=sealed||x'00'");
		}
		assertThrows(Exception.class, () -> store.pending("1001", "recent"));
		store.close();
	}
}
