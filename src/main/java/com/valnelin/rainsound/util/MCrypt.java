/*
 * encrypt turns UTF-8 text into raw cipher bytes, and decrypt takes hex text back to raw plain
 * bytes. Callers therefore hex-encode after encrypting and decode UTF-8 after decrypting. Each
 * call builds its own Cipher, so an instance holds only the key and IV specs.
 */
package com.valnelin.rainsound.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC with the app's key and IV, the encoding the push server shares with the app. Cipher
 * text travels as hex.
 */
public class MCrypt {

	private static final String IV = "r4inS0undIv2o13x";
	private static final String SECRET_KEY = "r4zeZ1rylA3k3f94";

	private IvParameterSpec ivspec = new IvParameterSpec(IV.getBytes());
	private SecretKeySpec keyspec = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");

	public byte[] encrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
		return cipher.doFinal(text.getBytes("UTF-8"));
	}

	public byte[] decrypt(String code) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
		return cipher.doFinal(hexToBytes(code));
	}

	public static String bytesToHex(byte[] data) {
		StringBuilder hex = new StringBuilder();
		for (byte b : data) {
			// The mask maps negative bytes into 0..255, so -1 becomes "ff", and %02x pads 10 to
			// "0a".
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	public static byte[] hexToBytes(String hex) {
		// Two hex digits make one byte; an odd last digit is dropped.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return data;
	}
}
