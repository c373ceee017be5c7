package com.miretia.nativev3;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/** The server stand-in's signing: SHA256withRSA with a private half from stubs/keys (formats in its README.txt). */
public final class TestKeys {
	private TestKeys() {}

	/** Signs the parts, in order, with stubs/keys/NAME_private_key.pem. */
	public static byte[] sign(String name, byte[]... parts) throws Exception {
		String pem = new String(Files.readAllBytes(Paths.get("stubs/keys", name + "_private_key.pem")), StandardCharsets.US_ASCII);
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
				Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", "")))));
		for (byte[] part : parts) signer.update(part);
		return signer.sign();
	}

	public static String b64(byte[] bytes) { return Base64.getEncoder().encodeToString(bytes); }
}
