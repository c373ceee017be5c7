/*
 * Encrypts byte arrays with AES-GCM under an Android Keystore AES key that key() looks up or
 * generates on first use and then caches in loadedKey. encrypt writes each record as one IV-length
 * byte, the IV, then ciphertext with its tag; decrypt parses that layout, and both calls must get
 * the same aad bytes.
 */
package com.miretia.nativev3.crypto;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** AES-GCM authenticated encryption backed by a non-exportable Android Keystore key. */
public final class SecretBox {
    private final String alias;
    private SecretKey loadedKey;

    public SecretBox(String owner) { alias = owner + ".native.v3.aes"; }

    private synchronized SecretKey key() throws GeneralSecurityException {
        if (loadedKey != null) return loadedKey;
        try {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            if (store.containsAlias(alias))
                return loadedKey = (SecretKey) store.getKey(alias, null);
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            return loadedKey = generator.generateKey();
        } catch (GeneralSecurityException e) { throw e; }
        catch (Exception e) { throw new GeneralSecurityException("Secure key unavailable"); }
    }

    public byte[] encrypt(byte[] plain, byte[] aad) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        cipher.updateAAD(aad);
        // The cipher generates the IV during init, so it is read back here and stored in the
        // record.
        byte[] iv = cipher.getIV();
        byte[] cipherText = cipher.doFinal(plain);
        return ByteBuffer.allocate(1 + iv.length + cipherText.length)
                .put((byte) iv.length).put(iv).put(cipherText).array();
    }

    public byte[] decrypt(byte[] record, byte[] aad) throws GeneralSecurityException {
        // 29 is the smallest valid record: 1 length byte, a 12-byte IV and a 16-byte tag, with
        // empty plaintext.
        if (record == null || record.length < 29 || (record[0] & 0xff) != 12)
            throw new GeneralSecurityException("Invalid encrypted record");
        ByteBuffer buffer = ByteBuffer.wrap(record);
        int ivLength = buffer.get() & 0xff;
        byte[] iv = new byte[ivLength];
        // After the length byte, remaining() counts the IV plus the ciphertext, so a 40-byte
        // record leaves 39 - 12 = 27 bytes of ciphertext and tag.
        byte[] cipherText = new byte[buffer.remaining() - ivLength];
        buffer.get(iv);
        buffer.get(cipherText);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
        cipher.updateAAD(aad);
        return cipher.doFinal(cipherText);
    }
}
