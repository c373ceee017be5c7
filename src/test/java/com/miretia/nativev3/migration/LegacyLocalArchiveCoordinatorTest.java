/*
 * Tests the import path from an old DCStorage SQLite file into an archive kept per owner. A
 * fixture database holds user 1001's conversation list, one conversation's messages with a
 * separate type row, and the list of a second owner. The first test checks that starting this
 * build archives nothing. The second shows how the snapshot, the owner-scoped reader and the store
 * work together: each record is kept once, other owners are refused, and a changed source is
 * detected. The third checks how the value codec unwraps typed wrappers.
 */
package com.miretia.nativev3.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class LegacyLocalArchiveCoordinatorTest {
	/**
	 * Both keys are built through LegacyCacheScope for owner 1001, so the fixture rows and the
	 * reader's lookups share one key format.
	 */
	private static final String SESSIONS = LegacyCacheScope.sessions("1001"), MESSAGES = LegacyCacheScope.messages("1001", "p_1002");

	/** The original app's DCStorage: user 1001's conversation list and one conversation, and another owner's list. */
	private static File legacyStore(Context context) {
		// getDatabasePath places the file where the app's databases live, and its parent is
		// created first so the database can be opened there.
		File file = context.getDatabasePath("DCStorage");
		file.getParentFile().mkdirs();
		try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
			// The table name comes from the reader's own constant, so the fixture matches the
			// table the reader queries.
			db.execSQL("CREATE TABLE " + LegacyDcStorageReader.TABLE + "(key TEXT,value TEXT,timestamp TEXT)");
			// The sessions value is wrapped in a type/data object, the messages value is a bare
			// array whose type sits in its own key ending in __TYPE, and the last row belongs to
			// owner 1003.
			String[][] rows = {{SESSIONS, "{\"type\":\"object\",\"data\":[{\"conv_id\":\"p_1002\",\"type\":\"private\",\"id\":1002}]}"},
					{MESSAGES, "[{\"conv_id\":\"p_1002\",\"content\":\"你好\"}]"}, {MESSAGES + "__TYPE", "object"},
					{LegacyCacheScope.sessions("1003"), "[]"}};
			// Key and value are bound as parameters, so the JSON quotes need no escaping in the
			// SQL.
			for (String[] row : rows) db.execSQL("INSERT INTO " + LegacyDcStorageReader.TABLE + " VALUES(?,?,'1700000000')", row);
		}
		return file;
	}

	/** This distribution is not the original app, so a start over its DCStorage archives nothing. */
	@Test
	public void startLeavesTheLegacyStoreAloneOutsideTheOriginalApp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File source = legacyStore(context);
		long size = source.length();
		TestApplication.signIn(Screens.runtime(), "1001");
		// The archive work would run on chatDisk, queued at start: once a later task has run, it would be done.
		((TestApplication) context).restart().chatDisk.submit(() -> {}).get();
		// No per-owner archive database exists afterwards, and the source file keeps its original
		// size.
		assertFalse(context.getDatabasePath("native_v33_legacy_cache_1001.db").exists());
		assertEquals(size, source.length());
	}

	/** The import as capture() runs it: a private snapshot, owner-scoped reads, sealed and de-duplicated records, then the state row. */
	@Test
	public void importKeepsOwnersRecordsOnceAndRefusesOthers() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File source = legacyStore(context);
		// The one-element array lets the snapshot's supplier read a flag that the test flips later
		// to say whether the source still matches.
		boolean[] current = {true};
		// Resources close in reverse order: store, then reader, then snapshot.
		try (LegacyFileSnapshot snapshot = new LegacyFileSnapshot(source, new File(context.getNoBackupFilesDir(), "snap"), () -> current[0]);
				LegacyDcStorageReader reader = new LegacyDcStorageReader(snapshot.database, context.getFilesDir(), "1001");
				LegacyLocalArchiveStore store = new LegacyLocalArchiveStore(context, "1001")) {
			LegacyDcStorageReader.OwnedRecord sessions = reader.ownedCache(SESSIONS);
			assertEquals("p_1002", ((JSONArray) sessions.decoded()).getJSONObject(0).getString("conv_id"));
			assertEquals("你好", ((JSONArray) reader.ownedCache(MESSAGES).decoded()).getJSONObject(0).getString("content"));
			// A missing key inside the owner's scope yields null, while a key from another owner's
			// scope throws.
			assertNull(reader.ownedCache(LegacyCacheScope.messages("1001", "g_5")));
			assertThrows(IllegalArgumentException.class, () -> reader.ownedCache(LegacyCacheScope.sessions("1003")));
			// The first put of a record returns true and the second returns false, so a record is
			// stored only once.
			assertTrue(store.put(sessions, () -> true));
			assertFalse(store.put(sessions, () -> true));
			// When the supplier returns false the put throws instead of storing, which is why
			// MESSAGES is absent below.
			assertThrows(Exception.class, () -> store.put(reader.ownedCache(MESSAGES), () -> false));
			// The state row ties the snapshot revision to a phase and a record count, and status()
			// reads both back.
			store.state(snapshot.revision, "captured_known_scope", 1);
			assertEquals("captured_known_scope 1", store.status().getString("phase") + " " + store.status().getInt("records"));
			// The stored record keeps the exact raw text read from the source.
			assertEquals(sessions.raw, store.opaque(SESSIONS).getString("raw_value"));
			assertNull(store.opaque(MESSAGES));
			assertTrue(snapshot.unchanged());
			// Once the flag reports a change, unchanged() throws rather than returning false.
			current[0] = false;
			assertThrows(Exception.class, snapshot::unchanged);
		}
	}

	/** Stored values unwrap only when the wrapper's type matches its data; undeclared JSON stays text. */
	@Test
	public void valueCodecUnwrapsOnlyMatchingTypes() throws Exception {
		// A number wrapper unwraps only when its data is numeric; with the string "5" as data, the
		// whole input comes back unchanged as text.
		assertEquals(5, LegacyUniValueCodec.decode("{\"type\":\"number\",\"data\":5}", null));
		assertEquals("{\"type\":\"number\",\"data\":\"5\"}", LegacyUniValueCodec.decode("{\"type\":\"number\",\"data\":\"5\"}", null));
		// With no declared type, or with the type string, JSON text stays text.
		assertEquals("[1]", LegacyUniValueCodec.decode("[1]", null));
		assertEquals("[1]", LegacyUniValueCodec.decode("[1]", "string"));
		// A JSON string whose content is an object decodes to a JSONObject when object is the
		// declared type.
		assertTrue(LegacyUniValueCodec.decode("\"{\\\"a\\\":1}\"", "object") instanceof JSONObject);
		assertEquals("", LegacyUniValueCodec.decode("{\"type\":\"undefined\"}", "string"));
		// Text that does not parse as JSON stays as it is, even when object is the declared type.
		assertEquals("[1] x", LegacyUniValueCodec.decode("[1] x", "object"));
	}
}
