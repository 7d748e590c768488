/*
 * Holds achievement flags and counters waiting to be delivered, and keeps them on the device
 * between runs. saveLocal turns the whole object into JSON with Gson, encrypts it with
 * AesCbcWithIntegrity and stores it under the preference key "accox". loadLocal reverses those
 * steps and returns a new instance rather than filling this one.
 */
package com.velriza.obj;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velriza.my5.BaseActivity;
import com.velriza.my5.R;
import com.velriza.util.Utils;

public class AccomplishmentsOutbox {

	private final String TAG = "AccomplishmentsOutbox";

	public boolean mFirstPray = false;
	public boolean mThreePeople = false;
	public boolean mFirstMy5 = false;
	public boolean mMy5SecondDay = false;
	public boolean mMy52DaysInARow = false;
	public boolean mMy53DaysInARow = false;
	public boolean mFirstSameCountry = false;
	public int mNewPray = 0;
	public int mPraysCount = 0;
	public int mMy5Count = 0;
	public int mWoman = 0;
	public int mMan = 0;
	public int mSameCountry = 0;

	/**
	 * True only when every flag is false and every counter is zero. A new field must also be
	 * checked here, or an outbox holding only that field reads as empty.
	 */
	public boolean isEmpty()
	{
		if (!mFirstPray &&
				!mThreePeople && !mFirstMy5 &&
				!mMy5SecondDay &&
				!mMy52DaysInARow &&
				!mMy53DaysInARow &&
				!mFirstSameCountry &&
				mNewPray == 0 &&
				mPraysCount == 0 &&
				mMy5Count == 0 &&
				mWoman == 0 &&
				mMan == 0 &&
				mSameCountry == 0)
			return true;

		return false;

	}

	public void	saveLocal(Context ctx)
	{
		try {

			SharedPreferences.Editor editor = BaseActivity.getPrefs(ctx).edit();

			Gson g = new GsonBuilder().create();
			// Gson writes every non-static, non-transient field, so adding or renaming a field
			// changes the stored JSON; fields missing from stored JSON keep their declared
			// defaults on load.
			String jsonString = g.toJson(this);

			// encrypt returns null if key derivation or encryption throws, and that null is what
			// gets stored.
			String	ky = encrypt(jsonString, ctx);
			editor.putString("accox", ky);


			// commit writes synchronously; its boolean result is ignored, and any exception above
			// is only printed.
			editor.commit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public AccomplishmentsOutbox	loadLocal(Context ctx)
	{
		AccomplishmentsOutbox	outbox;

		try {

			SharedPreferences prefs = BaseActivity.getPrefs(ctx);

			Gson  g = new GsonBuilder().create();

			JsonParser parser = new JsonParser();
			String	ky = prefs.getString("accox", "");
			// Any failure from here through fromJson lands in the catch below.
			ky = decrypt(ky, ctx);
			JsonElement jData = parser.parse(ky);
			JsonObject jObject = jData.getAsJsonObject();

			outbox = g.fromJson(jObject, AccomplishmentsOutbox.class);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// Falls back to a fresh instance with all flags false and all counters zero, so
			// callers never receive null.
			outbox = new AccomplishmentsOutbox();
		}

		return outbox;
	}

	private String encrypt(String textToEncrypt, Context ctx)
	{
		String encryptedString = null;

		try {

			// The key is rebuilt on every call: the ky string resource goes through
			// Utils.stringTransform with 149, is reversed, then passed to keys. decrypt must
			// derive it the same way or stored data cannot be read.
			AesCbcWithIntegrity.SecretKeys key = AesCbcWithIntegrity.keys(new StringBuilder(Utils.stringTransform(ctx.getString(R.string.ky),
					149)).reverse().toString());

			AesCbcWithIntegrity.CipherTextIvMac cipherTextIvMac = AesCbcWithIntegrity.encrypt(textToEncrypt, key);

			// The text form written here is what the CipherTextIvMac(String) constructor in
			// decrypt parses back.
			encryptedString = cipherTextIvMac.toString();

		}
		catch (Exception e) {

		}

		return encryptedString;
	}

	private String decrypt(String textToDecrypt, Context ctx)
	{
		String decryptedString = null;

		try {
			AesCbcWithIntegrity.SecretKeys key = AesCbcWithIntegrity.keys(new StringBuilder(Utils.stringTransform(ctx.getString(R.string.ky),
					149)).reverse().toString());


			AesCbcWithIntegrity.CipherTextIvMac cipherTextIvMac = new AesCbcWithIntegrity.CipherTextIvMac(textToDecrypt);

			// If parsing or decryption throws, the exception is swallowed and null is returned.
			decryptedString = AesCbcWithIntegrity.decryptString(cipherTextIvMac, key);
		}
		catch (Exception e) {

		}

		return decryptedString;
	}
}
