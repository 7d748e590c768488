/*
 * Encrypts strings with AES in CBC mode and seals each result with an HMAC-SHA256 tag, reading
 * keys and results back from colon-separated Base64 text. keys parses a key pair, encrypt returns
 * a CipherTextIvMac whose toString is the portable form, and decryptString takes that object,
 * rebuilt through its String constructor, with the same SecretKeys. The AES key and the MAC key
 * are separate, so the pair from keys must be kept together for both directions.
 */
package com.velriza.obj;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CBC encryption with an HMAC-SHA256 over the IV and the cipher text (encrypt-then-MAC), on
 * javax.crypto. Keys and cipher texts travel as Base64 strings.
 */
public class AesCbcWithIntegrity {

	private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final String CIPHER = "AES";
	private static final String HMAC_ALGORITHM = "HmacSHA256";
	/**
	 * AES works on 16-byte blocks, so the CBC IV is one block long.
	 */
	private static final int IV_LENGTH_BYTES = 16;
	/**
	 * NO_WRAP keeps each Base64 part free of line breaks, which the ':' joins and splits rely on.
	 */
	private static final int BASE64_FLAGS = Base64.NO_WRAP;

	/**
	 * Reads keys written as "base64 AES key:base64 HMAC key".
	 */
	public static SecretKeys keys(String keysStr) throws GeneralSecurityException {
		// The Base64 alphabet has no ':', so a well-formed pair splits into exactly two parts.
		String[] keysArr = keysStr.split(":");
		if (keysArr.length != 2)
			throw new IllegalArgumentException("Cannot parse aesKey:hmacKey");
		byte[] confidentialityKey = Base64.decode(keysArr[0], BASE64_FLAGS);
		byte[] integrityKey = Base64.decode(keysArr[1], BASE64_FLAGS);
		if (confidentialityKey.length == 0 || integrityKey.length == 0)
			throw new GeneralSecurityException("Empty key");
		// The AES key's length is not checked here; Cipher.init rejects it later unless it is 16,
		// 24 or 32 bytes.
		return new SecretKeys(new SecretKeySpec(confidentialityKey, CIPHER), new SecretKeySpec(integrityKey, HMAC_ALGORITHM));
	}

	public static CipherTextIvMac encrypt(String plaintext, SecretKeys secretKeys) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH_BYTES];
		// A new random IV on each call means encrypting the same text twice gives different cipher
		// texts.
		new SecureRandom().nextBytes(iv);
		Cipher aesCipherForEncryption = Cipher.getInstance(CIPHER_TRANSFORMATION);
		aesCipherForEncryption.init(Cipher.ENCRYPT_MODE, secretKeys.getConfidentialityKey(), new IvParameterSpec(iv));
		// With PKCS5 padding the cipher text is the UTF-8 length rounded up to the next multiple
		// of 16, plus a full block when it is already one: 5 bytes give 16, 16 bytes give 32.
		byte[] byteCipherText = aesCipherForEncryption.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
		byte[] mac = generateMac(iv, byteCipherText, secretKeys.getIntegrityKey());
		return new CipherTextIvMac(byteCipherText, iv, mac);
	}

	/**
	 * Checks the MAC before decrypting, and throws when it does not match.
	 */
	public static String decryptString(CipherTextIvMac civ, SecretKeys secretKeys) throws GeneralSecurityException {
		// The MAC is recomputed from the received IV and cipher text, so a change to either, or a
		// wrong integrity key, fails here before the AES key is ever used.
		byte[] computedMac = generateMac(civ.iv, civ.cipherText, secretKeys.getIntegrityKey());
		if (!MessageDigest.isEqual(computedMac, civ.mac))
			throw new GeneralSecurityException("MAC stored in civ does not match computed MAC.");
		Cipher aesCipherForDecryption = Cipher.getInstance(CIPHER_TRANSFORMATION);
		aesCipherForDecryption.init(Cipher.DECRYPT_MODE, secretKeys.getConfidentialityKey(), new IvParameterSpec(civ.iv));
		return new String(aesCipherForDecryption.doFinal(civ.cipherText), StandardCharsets.UTF_8);
	}

	private static byte[] generateMac(byte[] iv, byte[] cipherText, SecretKey integrityKey) throws GeneralSecurityException {
		Mac sha256_HMAC = Mac.getInstance(HMAC_ALGORITHM);
		sha256_HMAC.init(integrityKey);
		// The IV goes into the MAC first, then the cipher text; encrypt and decryptString both
		// depend on this order. The tag is 32 bytes.
		sha256_HMAC.update(iv);
		return sha256_HMAC.doFinal(cipherText);
	}

	public static class SecretKeys {
		private final SecretKey confidentialityKey;
		private final SecretKey integrityKey;

		public SecretKeys(SecretKey confidentialityKey, SecretKey integrityKey) {
			this.confidentialityKey = confidentialityKey;
			this.integrityKey = integrityKey;
		}

		public SecretKey getConfidentialityKey() {
			return confidentialityKey;
		}

		public SecretKey getIntegrityKey() {
			return integrityKey;
		}
	}

	/**
	 * Cipher text, IV and MAC together; toString gives "iv:mac:cipherText" in Base64, which the
	 * String constructor reads back.
	 */
	public static class CipherTextIvMac {
		private final byte[] cipherText;
		private final byte[] iv;
		private final byte[] mac;

		public CipherTextIvMac(byte[] cipherText, byte[] iv, byte[] mac) {
			this.cipherText = cipherText;
			this.iv = iv;
			this.mac = mac;
		}

		public CipherTextIvMac(String base64IvAndCiphertext) {
			// The string order is iv, mac, cipherText, unlike the order of the other constructor's
			// arguments.
			String[] civArray = base64IvAndCiphertext.split(":");
			if (civArray.length != 3)
				throw new IllegalArgumentException("Cannot parse iv:mac:ciphertext");
			iv = Base64.decode(civArray[0], BASE64_FLAGS);
			mac = Base64.decode(civArray[1], BASE64_FLAGS);
			cipherText = Base64.decode(civArray[2], BASE64_FLAGS);
		}

		@Override
		public String toString() {
			return Base64.encodeToString(iv, BASE64_FLAGS) + ":" + Base64.encodeToString(mac, BASE64_FLAGS) + ":"
					+ Base64.encodeToString(cipherText, BASE64_FLAGS);
		}
	}
}
