/*
 * Checks that the swap journal holds one pending command per account. begin returns the stored
 * command with a client id in its fields, and a second begin for the same account throws while
 * another account stays free. clear removes the entry only when given that client id. A new
 * journal instance reads the same entry back.
 */
package com.miretia.nativev3.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CardSwapJournalTest {
	@Test
	public void oneSwapCommandPerAccountClearedOnlyByItsOwnClientId() throws Exception {
		CardSwapJournal journal = new CardSwapJournal(RuntimeEnvironment.getApplication());
		JSONObject command = journal.begin("1001", "accept", Collections.singletonMap("offer_id", "9"));
		String client = command.getJSONObject("fields").getString("client_id");
		// 1001 already has an accept pending, so publish throws.
		assertThrows(IllegalStateException.class, () -> journal.begin("1001", "publish", Collections.emptyMap()));
		journal.begin("1002", "publish", Collections.emptyMap());
		// With the wrong client id the entry survives, as the read through a new instance shows.
		journal.clear("1001", "another-client");
		assertEquals(client, new CardSwapJournal(RuntimeEnvironment.getApplication()).pending("1001").getJSONObject("fields").getString("client_id"));
		journal.clear("1001", client);
		assertNull(journal.pending("1001"));
	}
}
