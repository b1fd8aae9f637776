/*
 * Stores encrypted app data as files in the app's private files directory, grouped by feature
 * code: the PIN under system/PIN, everything else under user/. Each save method picks the folder
 * with getDirectory, derives a file name, encrypts the content through Encryption with a
 * name-based second argument and writes it; the matching read method must rebuild the same name
 * and argument. JSON records go to "<name>_data" files, pictures to files named picName, and the
 * PIN to a file called PIN. Failures are logged or swallowed and show up as false, empty or null
 * results.
 */
package com.melravel.fullsecurity.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class FileHelper {
	/**
	 * Feature codes passed to getDirectory; each maps to one folder.
	 */
	public static final String digitalVaultFeature = "DV";
	public static final String digitalVaultSecuredPhoto = "SP";
	public static final String digitalVaultSecuredNote = "SN";
	public static final String digitalVaultCreditCard = "CC";
	public static final String digitalVaultOtherCard = "OC";
	public static final String passwordManagerFeature = "PW";
	public static final String PINFeature = "PIN";
	public static final String appLockFeature = "AL";

	private Context appContext;
	private Encryption encryption;

	// Constructor
	public FileHelper(Context context) {
		this.appContext = context;
		encryption = new Encryption(this.appContext);
	}

	/**
	 * Writes the PIN, encrypted with the PIN feature code as second argument, to system/PIN/PIN,
	 * replacing any earlier file; returns false if the write throws.
	 */
	public boolean savePin(String pin) {
		String encryptedPin = encryption.encrypt(pin, PINFeature);

		boolean status = false;
		File directory = getDirectory(PINFeature);
		try {
			FileOutputStream fos = new FileOutputStream(
					(directory.getAbsolutePath() + "/" + "PIN"));
			fos.write(encryptedPin.getBytes());
			fos.close();
			status = true;
		} catch (IOException e) {
		}
		return status;
	}

	// Returns the stored (encrypted) pin as written by savePin
	public String getSavedPin() {
		File directory = getDirectory(PINFeature);
		File file = new File(
				(directory.getAbsolutePath() + "/" + "PIN"));

		// Read text from file
		String pin = "";

		// The buffer is sized from the file length; a missing file has length 0 and opening it
		// throws, so the result stays empty. Nothing is decrypted here.
		int len = (int) file.length();
		byte[] encryptedPin = new byte[len];
		try {
			BufferedInputStream buf = new BufferedInputStream(
					new FileInputStream(file));
			buf.read(encryptedPin, 0, encryptedPin.length);
			buf.close();

			pin = new String(encryptedPin);

		} catch (FileNotFoundException e) {
			Log.e("FileHelper", "Cannot find pin file");
		} catch (IOException e) {
			Log.e("FileHelper", "Getting pin file - IOException");
		}
		return pin;
	}

	public boolean storeJsonObject(JSONObject obj, String feature) {
		boolean status = false;

		File directory = getDirectory(feature);
		String filename;

		try {
			String objStr = obj.toString();
			
			// Password entries are named title_username when iscustom is true, else name_username;
			// other features use name alone, e.g. " My Card " becomes My_Card, stored as
			// My_Card_data. A missing key throws JSONException and returns false before any write.
			if (feature.equals(passwordManagerFeature)) {
				if (obj.getBoolean("iscustom")) {
					filename = removeWhiteSpace(obj.getString("title") + "_"
							+ obj.getString("username"));
				} else {
					filename = removeWhiteSpace(obj.getString("name") + "_"
							+ obj.getString("username"));
				}
			}else{
				filename = removeWhiteSpace(obj.getString("name"));
			}

			// The file name is also the encryption argument, so getJsonObject must be given this
			// same base name.
			String encryptedObjStr = encryption.encrypt(objStr, filename);

			FileOutputStream fos = new FileOutputStream(
					(directory.getAbsolutePath() + "/" + filename + "_data"));
			fos.write(encryptedObjStr.getBytes());
			fos.close();

		} catch (JSONException e) {
			Log.e("FileHelper",
					"error parsing JSON object");
			return status;
		} catch (Exception e) {
			return status;
		}
		Log.d("FileHelper", "saved json to " + filename);
		status = true;
		return status;
	}

	public JSONObject getJsonObject(String name, String feature) {
		JSONObject obj = null;
		File directory = getDirectory(feature);
		// name must be the base used when storing, since it builds both the file name and the
		// decryption argument. Returns null if the file is missing or unreadable or the decrypted
		// text isn't valid JSON.
		String filename = removeWhiteSpace(name) + "_data";

		File file = new File((directory.getAbsolutePath() + "/" + filename));

		int len = (int) file.length();
		byte[] encryptedObj = new byte[len];

		try {
			BufferedInputStream buf = new BufferedInputStream(
					new FileInputStream(file));
			buf.read(encryptedObj, 0, encryptedObj.length);
			buf.close();

			String encryptedObjString = new String(encryptedObj);

			String decryptedObjString = encryption.decrypt(
					encryptedObjString, removeWhiteSpace(name));
			obj = new JSONObject(decryptedObjString);

		} catch (FileNotFoundException e) {
			Log.e("FileHelper", "Cannot find data file");
		} catch (IOException e) {
			Log.e("FileHelper",
					"Getting picture file - IOException");
		} catch (JSONException e) {
			Log.e("FileHelper", "error parsing JSON object", e);
		}
		return obj;
	}

	public boolean deleteJSONObject(String name, String feature) {
		File directory = getDirectory(feature);
		// Same naming as getJsonObject; false when nothing was deleted, including a missing file.
		String filename = removeWhiteSpace(name) + "_data";

		File file = new File((directory.getAbsolutePath() + "/" + filename));

		boolean deleted = file.delete();
		return deleted;

	}

	/**
	 * Compresses to JPEG at quality 80, Base64-encodes it, and encrypts with feature + picName as
	 * argument, e.g. "SP" + "img1" gives "SPimg1". The encrypted string is Base64-decoded before
	 * writing, so the file holds raw bytes that getPicture re-encodes to get the same string back.
	 */
	public boolean savePicture(Bitmap pic, String picName, String feature) {
		File directory = getDirectory(feature);
		boolean status = false;

		byte[] byteFile = convertBitmapToByteArray(pic);

		String picStr = Base64.encodeToString(byteFile, Base64.DEFAULT);

		String key = feature + picName;
		String encryptedPicStr = encryption.encrypt(picStr, key);

		// Write encrypted file
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(
					(directory.getAbsolutePath() + "/" + picName));
			fos.write(Base64.decode(encryptedPicStr, Base64.DEFAULT));
			fos.close();
			status = true;
		} catch (IOException e) {
			Log.e("FileHelper", "writing byte array to file failed");
		}

		return status;
	}

	public Bitmap getPicture(String picName, String feature) {
		Bitmap pic = null;
		File directory = getDirectory(feature);
		byte[] decryptedByteArray = null;

		File file = new File((directory.getAbsolutePath() + "/" + picName));

		int length = (int) file.length();
		// An absent or empty file has length 0, so the method returns null without reading.
		if (length > 0) {
			byte[] encryptedByteArray = new byte[length];
			try {
				BufferedInputStream buf = new BufferedInputStream(
						new FileInputStream(file));
				buf.read(encryptedByteArray, 0, encryptedByteArray.length);
				buf.close();

				String encryptedByteArrayString = Base64.encodeToString(
						encryptedByteArray, Base64.DEFAULT);

				// Must equal the argument savePicture used for this feature and picName.
				String key = feature + picName;
				String decryptedByteArrayString = encryption.decrypt(
						encryptedByteArrayString, key);

				decryptedByteArray = Base64.decode(decryptedByteArrayString,
						Base64.DEFAULT);

			} catch (FileNotFoundException e) {
				Log.e("FileHelper", "Cannot find picture file");
			} catch (IOException e) {
				Log.e("FileHelper",
						"Getting picture file - IOException");
			}
			pic = convertByteArrayToBitmap(decryptedByteArray);
		}

		return pic;
	}

	private byte[] convertBitmapToByteArray(Bitmap pic) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		pic.compress(Bitmap.CompressFormat.JPEG, 80, stream);
		byte[] bFile = stream.toByteArray();
		return bFile;
	}

	private Bitmap convertByteArrayToBitmap(byte[] bytearr) {
		ByteArrayInputStream bais = new ByteArrayInputStream(bytearr, 0,
				bytearr.length);
		Bitmap pic = BitmapFactory.decodeStream(bais);
		return pic;
	}

	/**
	 * Creates user/ and system/ on every call, then the feature folder; mkdir returns false when a
	 * folder already exists, which isDirectory tells apart from a real failure. feature must be
	 * one of the eight codes above, as only those map to a folder.
	 */
	public File getDirectory(String feature) {
		File userDir = new File(appContext.getFilesDir(), "user");

		if (!userDir.mkdir()) {
			if (!userDir.isDirectory())
				Log.e("FileHelper", "Creating user directory failed");
		}

		File sysDir = new File(appContext.getFilesDir(), "system");

		if (!sysDir.mkdir()) {
			if (!sysDir.isDirectory())
				Log.e("FileHelper", "Creating system directory failed");
		}

		File directory = null;

		switch (feature) {
		case digitalVaultFeature:
			directory = new File((userDir.getAbsolutePath() + "/"
					+ "digitalVault"));
			break;
		case digitalVaultSecuredPhoto:
			directory = new File((userDir.getAbsolutePath() + "/"
					+ "digitalVault/securedPhoto"));
			break;
		case digitalVaultSecuredNote:
			directory = new File((userDir.getAbsolutePath() + "/"
					+ "digitalVault/securedNote"));
			break;
		case digitalVaultCreditCard:
			directory = new File((userDir.getAbsolutePath() + "/"
					+ "digitalVault/creditCard"));
			break;
		case digitalVaultOtherCard:
			directory = new File((userDir.getAbsolutePath() + "/"
					+ "digitalVault/otherCard"));
			break;
		case appLockFeature:
			directory = new File((userDir.getAbsolutePath() + "/"
					+ "appLock"));
			break;
		case passwordManagerFeature:
			directory = new File((userDir.getAbsolutePath() + "/"
					+ "passwordManager"));
			break;
		case PINFeature:
			directory = new File((sysDir.getAbsolutePath() + "/"
					+ "PIN"));
			break;
		}

		if (!directory.mkdir()) {
			if (!directory.isDirectory())
				Log.e("FileHelper", "Creating directory failed");
		}

		return directory;
	}

	public boolean deletePicture(String picName, String feature) {
		File directory = getDirectory(feature);

		File file = new File(
				(directory.getAbsolutePath() + "/" + picName));
		boolean deleted = file.delete();

		return deleted;
	}

	/**
	 * Trims the ends and turns each remaining space into an underscore, e.g. "a b  c" becomes
	 * "a_b__c"; tabs and other whitespace stay.
	 */
	public String removeWhiteSpace(String origin) {
		return origin.trim().replace(" ", "_");
	}

}
