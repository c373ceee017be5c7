package com.miretia.nativev3;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** The device's "AndroidKeyStore" for tests (the JVM has none): AES keys made and kept in memory by alias. */
final class TestKeyStore extends Provider {
	private static final Map<String, SecretKey> KEYS = new HashMap<>();

	private TestKeyStore() {
		super("AndroidKeyStore", "1", "test key store");
		putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
			@Override public Object newInstance(Object parameter) { return new Store(); }
		});
		putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
			@Override public Object newInstance(Object parameter) { return new Generator(); }
		});
	}

	/** Puts this sandbox's provider in place of any earlier one. */
	static void install() {
		Security.removeProvider("AndroidKeyStore");
		Security.addProvider(new TestKeyStore());
	}

	static final class Generator extends KeyGeneratorSpi {
		private String alias;
		@Override protected void engineInit(SecureRandom random) {}
		@Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) { alias = ((KeyGenParameterSpec) spec).getKeystoreAlias(); }
		@Override protected void engineInit(int size, SecureRandom random) {}
		@Override protected SecretKey engineGenerateKey() {
			byte[] raw = new byte[32];
			new SecureRandom().nextBytes(raw);
			SecretKey key = new SecretKeySpec(raw, "AES");
			synchronized (KEYS) { KEYS.put(alias, key); }
			return key;
		}
	}

	static final class Store extends KeyStoreSpi {
		@Override public Key engineGetKey(String alias, char[] password) { synchronized (KEYS) { return KEYS.get(alias); } }
		@Override public boolean engineContainsAlias(String alias) { synchronized (KEYS) { return KEYS.containsKey(alias); } }
		@Override public void engineDeleteEntry(String alias) { synchronized (KEYS) { KEYS.remove(alias); } }
		@Override public Enumeration<String> engineAliases() { synchronized (KEYS) { return Collections.enumeration(KEYS.keySet()); } }
		@Override public int engineSize() { synchronized (KEYS) { return KEYS.size(); } }
		@Override public boolean engineIsKeyEntry(String alias) { return engineContainsAlias(alias); }
		@Override public void engineLoad(InputStream stream, char[] password) {}
		@Override public void engineStore(OutputStream stream, char[] password) {}
		@Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
		@Override public Certificate engineGetCertificate(String alias) { return null; }
		@Override public Date engineGetCreationDate(String alias) { return null; }
		@Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
		@Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
		@Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
		@Override public boolean engineIsCertificateEntry(String alias) { return false; }
		@Override public String engineGetCertificateAlias(Certificate cert) { return null; }
	}
}
