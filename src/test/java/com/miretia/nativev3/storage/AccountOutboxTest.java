/*
 * Drives the per-account outbox through its states. A text body is queued, and an identical retry
 * is accepted, while a different body under the same client id throws. Another account sees none
 * of it. The item then moves through an attempt, server acceptance and readback confirmation until
 * it leaves the pending list.
 */
package com.miretia.nativev3.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class AccountOutboxTest {
	/**
	 * Body reused for the first enqueue and for the matching retry; the retry check compares
	 * against this exact text.
	 */
	private static final String TEXT = "{\"msg_type\":\"text\",\"content\":\"你好\"}";

	/** Each account sees only its own queue; a retry must carry the same body; a sent message keeps its server id and leaves the queue once confirmed. */
	@Test
	public void queuePerAccountAndStateRules() throws Exception {
		NativeRuntime runtime = Screens.runtime();
		TestApplication.signIn(runtime, "1001");
		String id = runtime.outbox().enqueue(TEXT);
		// Enqueueing the same client id with the same body again does not throw; the changed
		// content on the next line does.
		runtime.outbox().enqueue(id, TEXT);
		assertThrows(IllegalStateException.class, () -> runtime.outbox().enqueue(id, "{\"msg_type\":\"text\",\"content\":\"再见\"}"));
		TestApplication.signIn(runtime, "1002");
		assertEquals("1002", runtime.outbox().ownerUid());
		assertTrue(runtime.outbox().pending(10).isEmpty());
		assertNull(runtime.outbox().getByClientId(id));
		TestApplication.signIn(runtime, "1001");
		AccountOutbox outbox = runtime.outbox();
		AccountOutbox.Item queued = outbox.pending(10).get(0);
		// A fresh item is pending in state queued with neverAttempted true, and its stored body
		// equals the enqueued text.
		assertEquals(TEXT + " queued true", queued.body + " " + queued.state + " " + queued.neverAttempted);
		assertTrue(outbox.beginAttempt(id, true));
		// Only the first beginAttempt returns true; a second call on the same item returns false.
		assertFalse(outbox.beginAttempt(id, true));
		outbox.accepted(id, "555");
		// outcomeUnknown after accepted leaves the state at accepted, and server id 555 can still
		// be found as unconfirmed.
		outbox.outcomeUnknown(id);
		assertEquals("accepted 555", outbox.getByClientId(id).state + " " + outbox.unconfirmedForRemoteId("555").remoteId);
		// Once the item is accepted with 555, a different server id for the same client id throws.
		assertThrows(IllegalStateException.class, () -> outbox.accepted(id, "556"));
		outbox.confirmedFromReadback(id, "555");
		assertTrue(outbox.pending(10).isEmpty());
		// A confirmed item is gone, so dismissing it returns false.
		assertFalse(outbox.dismissPendingMessage(id, TEXT));
	}
}
