package com.melravel.fullsecurity.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of the app's records, pictures and PIN. Each key is derived from its key name and
 * a random secret made once per install and kept in the app's private storage. The same text and
 * key name always give the same output, so an encrypted PIN can be compared with the stored one.
 * A tag (HMAC) after the cipher bytes lets decrypt refuse damaged data or a wrong key name, which
 * the cipher's padding alone does not always notice.
 */
public class Encryption {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final String SECRET_PREFS = "encryption";
	private static final String SECRET_KEY = "secret";
	private static final int TAG_LENGTH = 16;

	private final byte[] secret;

	public Encryption(Context context) {
		secret = getInstallSecret(context.getApplicationContext());
	}

	// Returns Base64 text of the cipher bytes and their tag
	public String encrypt(String text, String keyName) {
		try {
			byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, keyName).doFinal(text.getBytes(UTF8));
			byte[] sealed = Arrays.copyOf(encrypted, encrypted.length + TAG_LENGTH);
			System.arraycopy(tag(encrypted, keyName), 0, sealed, encrypted.length, TAG_LENGTH);
			return Base64.encodeToString(sealed, Base64.DEFAULT);
		} catch (GeneralSecurityException e) {
			Log.e("Encryption", "encrypting failed", e);
			return "";
		}
	}

	// Takes Base64 text from encrypt back to the original; "" on a wrong key or damaged data
	public String decrypt(String text, String keyName) {
		try {
			byte[] sealed = Base64.decode(text, Base64.DEFAULT);
			byte[] encrypted = Arrays.copyOf(sealed, Math.max(0, sealed.length - TAG_LENGTH));
			if (!MessageDigest.isEqual(tag(encrypted, keyName),
					Arrays.copyOfRange(sealed, encrypted.length, sealed.length))) {
				throw new GeneralSecurityException("damaged data or wrong key name");
			}
			return new String(cipher(Cipher.DECRYPT_MODE, keyName).doFinal(encrypted), UTF8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			Log.e("Encryption", "decrypting failed", e);
			return "";
		}
	}

	private byte[] tag(byte[] encrypted, String keyName) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secret, "HmacSHA256"));
		mac.update(keyName.getBytes(UTF8));
		mac.update((byte) 0);
		return Arrays.copyOf(mac.doFinal(encrypted), TAG_LENGTH);
	}

	private Cipher cipher(int mode, String keyName) throws GeneralSecurityException {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		digest.update(secret);
		byte[] hash = digest.digest(keyName.getBytes(UTF8));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(Arrays.copyOfRange(hash, 0, 16), "AES"),
				new IvParameterSpec(Arrays.copyOfRange(hash, 16, 32)));
		return cipher;
	}

	private static synchronized byte[] getInstallSecret(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SECRET_PREFS, Context.MODE_PRIVATE);
		String stored = prefs.getString(SECRET_KEY, null);
		if (stored == null) {
			byte[] fresh = new byte[32];
			new SecureRandom().nextBytes(fresh);
			stored = Base64.encodeToString(fresh, Base64.NO_WRAP);
			prefs.edit().putString(SECRET_KEY, stored).commit();
		}
		return Base64.decode(stored, Base64.NO_WRAP);
	}
}
