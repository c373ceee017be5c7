/*
 * Checks the claim journal kept per account and task code. begin marks a claim as pending, a
 * second begin throws, and fresh stores for the same key see the mark. Only a completion with the
 * same code and a true flag clears it. The last part checks task code syntax and claim eligibility
 * in OriginalTaskClaimRules.
 */
package com.miretia.nativev3.tasks;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.miretia.nativev3.TestApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class TaskClaimAttemptStoreTest {
	@Test
	public void aClaimWithUnknownResultBlocksAnotherUntilItsCompletionIsRead() throws Exception {
		TaskClaimAttemptStore store = new TaskClaimAttemptStore(RuntimeEnvironment.getApplication(), "1001", "invite_3");
		store.begin();
		// A second begin while the first is still unresolved throws.
		assertThrows(Exception.class, store::begin);
		// A new store for the same account and code reads the pending mark, so the mark is stored
		// beyond one instance.
		assertTrue(new TaskClaimAttemptStore(RuntimeEnvironment.getApplication(), "1001", "invite_3").pending());
		// other codes and other accounts keep their own journal
		assertFalse(new TaskClaimAttemptStore(RuntimeEnvironment.getApplication(), "1001", "invite_5").pending());
		assertFalse(new TaskClaimAttemptStore(RuntimeEnvironment.getApplication(), "1002", "invite_3").pending());
		// A completion for a different code, or one with false, leaves the mark in place; only
		// invite_3 with true clears it.
		assertThrows(Exception.class, () -> store.completed("invite_5", true));
		assertThrows(Exception.class, () -> store.completed("invite_3", false));
		store.completed("invite_3", true);
		assertFalse(store.pending());

		// Codes with leading whitespace or an inner tab are rejected.
		assertThrows(IllegalArgumentException.class, () -> OriginalTaskClaimRules.code(" invite_3"));
		assertThrows(IllegalArgumentException.class, () -> OriginalTaskClaimRules.code("a\tb"));
		// Eligible only with scope once_per_user_task_code, verify type invite and state met;
		// changing any one of the three makes it false.
		assertTrue(OriginalTaskClaimRules.eligible("once_per_user_task_code", "invite", "met", false));
		assertFalse(OriginalTaskClaimRules.eligible("once_per_user_task_code", "mining_beta", "met", false));
		assertFalse(OriginalTaskClaimRules.eligible("once_per_user_task_code", "invite", "unknown", false));
		assertFalse(OriginalTaskClaimRules.eligible("daily", "invite", "met", false));
	}
}
