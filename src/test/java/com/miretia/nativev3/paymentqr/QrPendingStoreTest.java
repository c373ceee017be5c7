/*
 * Unit tests for QrPendingStore and QrTicketBroker. The first test walks one image through its
 * states: prepare leaves it "selected", dispatch sends it, ready with a matching upload receipt
 * moves it to "receipt_ready", and attached with a matching write receipt clears it. Each step is
 * also checked against wrong or repeated input. The second test requires the broker to hand its
 * ticket only to a consume call matching the ticket's user, epoch, channel and revision, and only
 * once. A declined ticket can be consumed again, a persisted one is refused until the session is
 * cleared.
 */
package com.miretia.nativev3.paymentqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.miretia.nativev3.TestApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class QrPendingStoreTest {
	/**
	 * The five bytes whose hash and length every intent below records.
	 */
	static final byte[] IMAGE = {1, 2, 3, 4, 5};
	static final String REV = "a".repeat(64);

	/**
	 * Repeating one hex digit 32 times gives each call distinct upload and attach keys; the hash,
	 * size and 10×10 dimensions all describe IMAGE.
	 */
	static QrIntent intent(String epoch, String hex) throws Exception {
		return new QrIntent(new QrRequest("1001", epoch, "wechat", REV), "pqr_" + hex.repeat(32), "pay_" + hex.repeat(32),
				QrPendingStore.sha(IMAGE), "image/jpeg", IMAGE.length, 10, 10);
	}

	/**
	 * Mirrors the intent: client_request_id is its uploadKey, and hash, mime and dimensions match.
	 * byte_size is passed in so a size that disagrees with the intent can be tried.
	 */
	static JSONObject receipt(QrIntent i, int size) throws Exception {
		return new JSONObject().put("schema", "miretia-payment-qr-receipt-v1").put("owner_uid", "1001").put("channel", "wechat")
				.put("client_request_id", i.uploadKey).put("category", "payments").put("input_sha256", i.sha).put("sha256", i.sha)
				.put("mime", "image/jpeg").put("byte_size", size).put("width", 10).put("height", 10).put("receipt_id", "9".repeat(64))
				.put("original_file_verified", true).put("public_link", true).put("public_notice_acknowledged", true)
				.put("payee_identity_verified", false).put("account_commit_performed", false).put("candidate_only", true)
				.put("url", "https://app.qrhost.example/uploads/payments/pqr3_" + "9".repeat(64) + ".jpg");
	}

	@Test
	public void imageMovesSelectedDispatchedReadyAttachedOnlyOnProofs() throws Exception {
		QrPendingStore store = new QrPendingStore(RuntimeEnvironment.getApplication());
		QrIntent first = intent("e1", "1");
		// Bytes whose hash differs from the intent's are refused, and so are the right bytes when
		// the third argument is false.
		assertThrows(IllegalArgumentException.class, () -> store.prepare(first, new byte[]{9, 9, 9, 9, 9}, true));
		assertThrows(IllegalArgumentException.class, () -> store.prepare(first, IMAGE.clone(), false));
		store.prepare(first, IMAGE.clone(), true);
		// Only one image is pending per user: a second intent with other keys is refused while the
		// first is held.
		assertThrows(IllegalStateException.class, () -> store.prepare(intent("e1", "2"), IMAGE.clone(), true));
		assertEquals("selected", store.load("1001").state);
		assertEquals(5, store.image(first).length);

		store.dispatch(first);
		// Dispatch happens at most once, and after it the image can no longer be abandoned as
		// unsent.
		assertThrows(IllegalStateException.class, () -> store.dispatch(first));
		assertThrows(IllegalStateException.class, () -> store.abandonUnsent(first));
		// A byte_size of 6 against the intent's 5 is rejected.
		assertThrows(Exception.class, () -> store.ready(first, receipt(first, 6)));
		store.ready(first, receipt(first, 5));
		// Once ready, a receipt naming another receipt_id is refused.
		assertThrows(IllegalStateException.class, () -> store.ready(first, receipt(first, 5).put("receipt_id", "8".repeat(64))
				.put("url", "https://app.qrhost.example/uploads/payments/pqr3_" + "8".repeat(64) + ".jpg")));
		assertEquals("receipt_ready", store.load("1001").state);

		// The attach receipt must name the intent's attachKey, operation qr and the revision the
		// intent was built on.
		JSONObject attach = new JSONObject().put("schema", "miretia-native-payment-write-v1").put("owner_uid", "1001")
				.put("request_id", first.attachKey).put("operation", "qr").put("expected_revision", REV).put("write_performed", true)
				.put("committed_revision", "b".repeat(64));
		// A receipt saying nothing was written does not count as attached.
		assertThrows(Exception.class, () -> store.attached(first, new JSONObject(attach.toString()).put("write_performed", false)));
		store.attached(first, attach);
		assertNull(store.load("1001"));
		// the keys of a finished image are never used again
		assertThrows(Exception.class, () -> store.prepare(first, IMAGE.clone(), true));
		// Only the finished keys are burned; an intent with fresh keys is accepted.
		store.prepare(intent("e1", "3"), IMAGE.clone(), true);
	}

	@Test
	public void brokerHandsATicketOnlyToItsOwnRequestAndOnce() throws Exception {
		QrTicketBroker broker = new QrTicketBroker();
		QrTicket ticket = new QrTicket(intent("e1", "1"), "9".repeat(64));
		broker.put(ticket);
		// The broker holds one ticket at a time.
		assertThrows(IllegalStateException.class, () -> broker.put(new QrTicket(intent("e1", "2"), "9".repeat(64))));
		// Each of these three nulls differs from the ticket in one argument: epoch e2, channel
		// alipay, or a false first flag.
		assertNull(broker.consume(true, true, "1001", "e2", "wechat", REV));
		assertNull(broker.consume(true, true, "1001", "e1", "alipay", REV));
		assertNull(broker.consume(false, true, "1001", "e1", "wechat", REV));
		assertSame(ticket, broker.consume(true, true, "1001", "e1", "wechat", REV));
		// A ticket is handed out once; a repeat call gets null.
		assertNull(broker.consume(true, true, "1001", "e1", "wechat", REV));
		// Declining before save returns the ticket for another consume.
		broker.declineBeforeSave(ticket);
		assertSame(ticket, broker.consume(true, true, "1001", "e1", "wechat", REV));
		// After markPersisted the same ticket can be put but is never handed out again.
		broker.markPersisted(ticket);
		broker.put(ticket);
		assertNull(broker.consume(true, true, "1001", "e1", "wechat", REV));
		// Clearing for a session change lifts that block.
		broker.clearForSessionChange();
		broker.put(ticket);
		assertSame(ticket, broker.consume(true, true, "1001", "e1", "wechat", REV));
	}
}
