package com.zoho.za.community.server.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the request parameters that the community client sends to the community server ({@code ?params=} of the
 * community API URL, or the {@code params} part of a multipart post): AES/CBC with a fresh IV put before the cipher
 * text, the key shared with the community server, the whole as URL-safe Base64 without padding so that it goes into a
 * query string as it is.
 */
public class EncryptionUtil {

	private static final String SHARED_SECRET = "community-client-params";

	public static String getEncryptedString(String plainText) throws Exception {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
		byte[] out = new byte[iv.length + encrypted.length];
		System.arraycopy(iv, 0, out, 0, iv.length);
		System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
	}

	private static SecretKeySpec key() throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(SHARED_SECRET.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(digest, 0, 16, "AES");
	}
}
