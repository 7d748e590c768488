/*
 * Registers the signed-in Google account with the app's backend on a background thread. It gets a
 * Google OAuth token, exchanges it for an app token, fetches the user with that app token, then
 * stores Id and Token in the default preferences and the user in the local database. A progress
 * dialog is shown in onPreExecute and dismissed in onPostExecute, which notifies BaseActivity only
 * when the result is true. Errors reach the user through the activity's show and showErrorDialog,
 * which post to the UI thread.
 */
package com.velriza.my5;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.amplitude.api.Amplitude;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.velriza.db.UserDBDataSource;
import com.velriza.net.Connection;
import com.velriza.obj.User;
import com.velriza.util.Utils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.TimeZone;

public class GetGoogleTokenTask extends AsyncTask<String, Void, Boolean> {
	protected BaseActivity mActivity;
	protected String mScope;
	protected String mEmail;
	protected int mRequestCode;
	/**
	 * Stays null if creation in onPreExecute fails; the dismiss in onPostExecute is guarded for
	 * that case.
	 */
	protected ProgressDialog progressDialog = null;
 
	public GetGoogleTokenTask(BaseActivity activity, String email, String scope, int requestCode) {
			this.mActivity = activity;
			this.mScope = scope;
			this.mEmail = email;
			this.mRequestCode = requestCode;
	}
	
	@Override
	protected void onPreExecute() {
		// A dialog failure is only printed, and the task runs on without a dialog.
		try{
			this.progressDialog = new ProgressDialog(mActivity);
			this.progressDialog.setCancelable(false);
			this.progressDialog.setMessage(mActivity.getString(R.string.registerConnecting));
			this.progressDialog.show();
		}catch(Exception e){
			e.printStackTrace();
		}
		super.onPreExecute();
	}
 
	@Override
	protected Boolean doInBackground(String... params) {
		boolean saved = false;
 
		try {
			// Null when fetchToken has already handled an error, and the result then stays false.
			String token = fetchToken();
			 
			if (token != null) {
				// Backend login sends the email, Google token and phone number, each URL-encoded,
				// and expects a JSON object that holds the app's own token.
				Gson gson = new GsonBuilder().create();
			    JsonParser jParser = new JsonParser();  

			    //Getting the token string from returning json object
			    String result = Connection.getURLContent(
			    		"https://api.app-backend.example/user/google-login" +
			    		"?email="+URLEncoder.encode(mEmail, "UTF-8")+"&token="+URLEncoder.encode(token, "UTF-8")+"&telephone="+URLEncoder.encode(Utils.getPhoneNumber(mActivity), "UTF-8") ,
			    		null);
			    
		        // The response must be a JSON object. A missing "token" gives null and a false
		        // result; network and parse errors land in the catch below, which shows the
		        // sign-in error and also gives false.
		        JsonElement jData = jParser.parse(result);
		        String appToken = gson.fromJson(jData.getAsJsonObject().get("token"), new TypeToken<String>(){}.getType());
		        
		        //Getting the user
			    if(appToken!= null)
					saved = getUserInfoWithToken(appToken, mActivity);
			}else
				mActivity.show(mActivity.getString(R.string.signin_other_error));
		} catch (Exception e) {
			e.printStackTrace();
			mActivity.show(mActivity.getString(R.string.signin_other_error));
		}
		return saved;
	}
	
	/**
	 * The activity is notified only on success; on false onPostExecutedGetGoogkeTokenTask is not
	 * called at all.
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		try{
			// Guarded because the dialog may be null.
			this.progressDialog.dismiss();
		}catch(Exception e){
			e.printStackTrace();
		}
		if(result)
			mActivity.onPostExecutedGetGoogkeTokenTask(result);
		super.onPostExecute(result);	
	}
	
	/**
	 * Fetches the user with the app token, the time zone ID and a two-letter language, such as
	 * "en" from "en_US"; a locale string shorter than two characters throws and goes to the catch.
	 */
	private boolean getUserInfoWithToken(String token, BaseActivity context) {
		final UserDBDataSource userDBDataSource = new UserDBDataSource(context);
		boolean saved = false;
		try{
			String myUser = Connection.getURLContent(
		   		"https://api.app-backend.example/user?" +
		   			"token="+token+
		   			"&timezone="+TimeZone.getDefault().getID()+
		   			"&language="+Locale.getDefault().toString().substring(0, 2),
		   		null);
			Gson gson = new GsonBuilder().create();
		    JsonParser jParser = new JsonParser();  
            JsonElement jData = jParser.parse(myUser);
            JsonObject jObject = jData.getAsJsonObject();
            User userMe = gson.fromJson(jObject, User.class);
        
         	if(userMe!=null){
         		// These are the same default preferences that BaseActivity.getPrefs returns, so
         		// checkIfRegistered sees the token once this commit is done.
         		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
         		SharedPreferences.Editor editor = prefs.edit();
         		editor.putLong("Id", userMe.getId());
         		editor.putString("Token", token);
         		editor.commit();
         		
         	    Amplitude.setUserId(userMe.getUser_name());

         		userDBDataSource.open();
	            userDBDataSource.saveUser(userMe, false, "users");
	            // Set only after saveUser returns without throwing.
	            saved = true;
         	}
		}catch(Exception e){
			e.printStackTrace();
			context.show(context.getString(R.string.signin_other_error));
			return false;
		}finally{
			// Closes the data source on every path, including the early return from the catch.
			userDBDataSource.close();
		}
		return saved;
	}
 
	protected void onError(String msg, Exception e) {
		mActivity.show(msg);
	}
 
	/**
	 * Get a authentication token if one is not available. If the error is not recoverable then
	 * it displays the error message on parent activity.
	 */
	protected String fetchToken() throws IOException {
		try {
			// getToken blocks on the network, so this must run inside doInBackground.
			return GoogleAuthUtil.getToken(mActivity, mEmail, mScope);
		} catch (GooglePlayServicesAvailabilityException playEx) {
			// Play Services is unavailable: an error dialog is shown and null is returned.
			mActivity.showErrorDialog(playEx.getConnectionStatusCode());
		} catch (UserRecoverableAuthException userRecoverableException) {
			// The user must grant access, so the consent screen opens and this run returns null,
			// which ends the task with false.
			mActivity.startActivityForResult(
					userRecoverableException.getIntent(),
					mRequestCode);
		} catch (GoogleAuthException fatalException) {
			onError("Unrecoverable error " + fatalException.getMessage(), fatalException);
		}
		return null;
	}
 
	}
