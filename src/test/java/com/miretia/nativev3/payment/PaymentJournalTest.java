package com.miretia.nativev3.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.miretia.nativev3.TestApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class PaymentJournalTest {
	static final String REV = "c".repeat(64);

	static Map<String, String> map(String... pairs) {
		Map<String, String> m = new LinkedHashMap<>();
		for (int i = 0; i < pairs.length; i += 2) m.put(pairs[i], pairs[i + 1]);
		return m;
	}

	static PaymentIntent intent(String key, String operation, Map<String, String> fields) {
		return new PaymentIntent("1001", "e1", key, REV, operation, fields);
	}

	@Test
	public void intentKeepsOnlyTheChosenChannelsValidFields() {
		assertEquals("a.b@example.com", intent("pay_0123456789abcdef", "channel",
				map("channel", "alipay", "alipay_name", " 李四 ", "alipay_account", "A.B@Example.com")).fields.get("alipay_account"));
		assertEquals("李四", intent("pay_0123456789abcdef", "channel",
				map("channel", "alipay", "alipay_name", " 李四 ", "alipay_account", "8613812345678")).fields.get("alipay_name"));
		// another channel's field, a bad account, an unopened channel, a control character, a short key
		assertThrows(IllegalArgumentException.class, () -> intent("pay_0123456789abcdef", "channel",
				map("channel", "alipay", "alipay_name", "李四", "alipay_account", "13812345678", "wechat_id", "x")));
		assertThrows(IllegalArgumentException.class, () -> intent("pay_0123456789abcdef", "channel",
				map("channel", "alipay", "alipay_name", "李四", "alipay_account", "12345")));
		assertThrows(IllegalArgumentException.class, () -> intent("pay_0123456789abcdef", "channel", map("channel", "paypal")));
		assertThrows(IllegalArgumentException.class, () -> intent("pay_0123456789abcdef", "note", map("note", "a\u0007b")));
		assertThrows(IllegalArgumentException.class, () -> intent("pay_short", "note", map("note", "x")));
		assertThrows(IllegalArgumentException.class, () -> intent("pay_0123456789abcdef", "preferred", map("type", "bank_cn")));
	}

	@Test
	public void journalSendsOnceAndArchivesOnlyOnAProvenReceipt() throws Exception {
		PaymentJournal journal = new PaymentJournal(RuntimeEnvironment.getApplication());
		PaymentIntent first = intent("pay_0123456789abcdef", "note", map("note", "备注"));
		journal.claim(first);
		assertThrows(IllegalStateException.class, () -> journal.claim(intent("pay_fedcba9876543210", "note", map("note", "x"))));
		// the sealed copy survives a new journal instance and is rebuilt for the caller's epoch
		PaymentIntent stored = new PaymentJournal(RuntimeEnvironment.getApplication()).pending("1001", "e2");
		assertEquals(first.fields, stored.fields);
		assertEquals("e2", stored.epoch);
		assertTrue(journal.neverDispatched(first));
		journal.dispatch(first);
		assertThrows(IllegalStateException.class, () -> journal.dispatch(first));
		assertFalse(journal.neverDispatched(first));
		assertThrows(IllegalStateException.class, () -> journal.abandonUnsent(first));

		JSONObject receipt = new JSONObject().put("schema", "miretia-native-payment-write-v1").put("owner_uid", "1001")
				.put("request_id", first.key).put("write_performed", true).put("operation", "note")
				.put("expected_revision", "d".repeat(64)).put("committed_revision", "e".repeat(64));
		assertThrows(IllegalArgumentException.class, () -> journal.resolve(first, receipt));
		assertThrows(IllegalArgumentException.class, () -> journal.resolve(first, new JSONObject(receipt.toString()).put("write_performed", "true").put("expected_revision", REV)));
		journal.resolve(first, receipt.put("expected_revision", REV));
		assertNull(journal.pending("1001", "e1"));
		// a request id is never reused, even after it resolved
		assertThrows(Exception.class, () -> journal.claim(first));

		PaymentIntent unsent = intent("pay_fedcba9876543210", "note", map("note", "x"));
		journal.claim(unsent);
		journal.abandonUnsent(unsent);
		assertNull(journal.pending("1001", "e1"));
	}
}
