/*
 * Checks SecretBox sealing: a record opens again only through a box built with the same owner name
 * and given the same associated data, and altered, cut, null or mismatched input raises
 * GeneralSecurityException.
 */
package com.miretia.nativev3.crypto;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.miretia.nativev3.TestApplication;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class SecretBoxTest {
	/** A record opens under the same key and associated data only; each seal takes a fresh IV; altered or cut records are refused. */
	@Test
	public void opensOnlyUnalteredRecordsUnderTheSameData() throws Exception {
		byte[] aad = "1001:p_1002".getBytes(UTF_8), plain = "你好".getBytes(UTF_8);
		SecretBox box = new SecretBox("com.miretia.reai3");
		byte[] sealed = box.encrypt(plain, aad);
		assertEquals("你好", new String(new SecretBox("com.miretia.reai3").decrypt(sealed, aad), UTF_8));
		assertFalse(Arrays.equals(sealed, box.encrypt(plain, aad)));
		byte[] tampered = sealed.clone();
		tampered[tampered.length - 1] ^= 1;
		byte[] longIv = sealed.clone();
		// Writing 16 into the first byte gives a record that claims a longer IV, as the variable
		// name says; decrypt must refuse it.
		longIv[0] = 16;
		// The refused list also holds a record cut to 28 bytes and null; each must raise
		// GeneralSecurityException, not another exception type.
		for (byte[] refused : new byte[][]{tampered, longIv, Arrays.copyOf(sealed, 28), null})
			assertThrows(GeneralSecurityException.class, () -> box.decrypt(refused, aad));
		assertThrows(GeneralSecurityException.class, () -> box.decrypt(sealed, "1001:p_1003".getBytes(UTF_8)));
		// A box built with another owner name cannot open the record, so the owner name takes part
		// in the key.
		assertThrows(GeneralSecurityException.class, () -> new SecretBox("other.owner").decrypt(sealed, aad));
	}
}
