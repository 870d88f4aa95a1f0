package com.lanronia.sqlfocus.alerts.core.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of the secrets kept in the preferences, such as the SMTP password. The
 * stored text is Base64 of a random IV followed by the AES-GCM cipher text; "" stays "".
 */
public final class EncryptingService {

	private static final String TRANSFORMATION = "AES/GCM/NoPadding"; //$NON-NLS-1$
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final SecureRandom RANDOM = new SecureRandom();

	private EncryptingService() {
	}

	public static String encrypt(String plainText) {
		if (plainText == null || plainText.isEmpty()) {
			return ""; //$NON-NLS-1$
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
			byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns the plain text, or "" for a text that was not made by encrypt
	 */
	public static String decrypt(String encryptedText) {
		if (encryptedText == null || encryptedText.isEmpty()) {
			return ""; //$NON-NLS-1$
		}
		try {
			byte[] data = Base64.getDecoder().decode(encryptedText);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return ""; //$NON-NLS-1$
		}
	}

	private static SecretKeySpec key() throws GeneralSecurityException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest( //$NON-NLS-1$
				EncryptingService.class.getName().getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(digest, 0, 16, "AES"); //$NON-NLS-1$
	}
}
