/*
 * Keeps a Google API client for Plus and Games, turns each pray the user enters into achievement
 * and leaderboard progress, and holds the signed-in user. enterPray raises counters in an
 * AccomplishmentsOutbox, sets achievement flags from those counters and from day-keyed
 * preferences, then either sends everything to Play Games or saves it locally. When the client
 * connects, onConnected sends a non-empty saved outbox and, if no "Token" preference exists,
 * starts GetGoogleTokenTask to register with the backend. Preferences, the cached user and the
 * connect-on-start switch are static, so every instance shares them. The client connects in
 * onStart and disconnects in onStop.
 */
package com.velriza.my5;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;
import com.google.example.games.basegameutils.BaseGameUtils;
import com.velriza.db.UserDBDataSource;
import com.velriza.net.Connection;
import com.velriza.obj.AccomplishmentsOutbox;
import com.velriza.obj.User;

import java.util.Calendar;

import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity
		implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	private final String TAG = "RegisterGPActivity";
	private static int RC_SIGN_IN = 9001;
	/**
	 * Request code for the achievements and leaderboards screens; onActivityResult acts only on
	 * RC_SIGN_IN, so their results are ignored.
	 */
	private static final int RC_UNUSED = 5001;
	/**
	 * Passed to GetGoogleTokenTask, which launches the recovery intent of a
	 * UserRecoverableAuthException with it.
	 */
	private static final int REQUEST_CODE_RECOVER_FROM_AUTH_ERROR = 1001;
	private static final int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 1002;
	/**
	 * Scope for GoogleAuthUtil.getToken; the "oauth2:" prefix asks for an OAuth 2.0 access token
	 * for the Plus login scope.
	 */
	private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/plus.login";
	/**
	 * Key prefixes for the flags enterPray writes: the day key adds only the day of year, for
	 * example "pray_day_45", and the year key adds the year.
	 */
	private static final String PRAY_DAY = "pray_day_";
	private static final String PRAY_YEAR = "pray_year_";
	/**
	 * Cached default SharedPreferences, filled once by getPrefs and shared by all instances.
	 */
	private static SharedPreferences prefs;
	public static User me;
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Set while a sign-in resolution screen is open, so a second onConnectionFailed does not start
	 * another one.
	 */
	private boolean mResolvingConnectionFailure = false;
	/**
	 * True only until the first connection failure, so only that failure opens sign-in by itself;
	 * later failures need signIn to set mSignInClicked.
	 */
	private boolean mAutoStartSignInFlow = true;
	private boolean mSignInClicked = false;
	/**
	 * The most recently created instance sets this value, and it then decides whether any instance
	 * connects in onStart.
	 */
	private static boolean connectOnStart = true;
	/**
	 * Starts empty and is replaced by the saved outbox when LoadLocal finishes on a background
	 * thread.
	 */
	private AccomplishmentsOutbox mOutbox = new AccomplishmentsOutbox();
	private Listener mListener = null;

	@Override
	@SuppressLint("NewApi")
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		// The four-argument onCreateView exists only from API 11, so older versions return null
		// instead of calling super.
		return (Build.VERSION.SDK_INT >= 11) ? super.onCreateView(parent, name, context, attrs) : null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Create the Google Api Client
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(Plus.API)
				.addScope(Plus.SCOPE_PLUS_LOGIN)
				.addApi(Games.API)
				.addScope(Games.SCOPE_GAMES)
				.build();
		// A null intent or a missing extra leaves connecting on; only an explicit false extra
		// turns it off.
		if(getIntent() != null && !getIntent().getBooleanExtra("connectOnStart", true))
			connectOnStart = false;
		else
			connectOnStart = true;

		// Loads the outbox saved by earlier sessions, so prays counted while signed out are kept.
		Connection.executeAsyncTask(new LoadLocal());
	}

	private class LoadLocal extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			mOutbox = mOutbox.loadLocal(BaseActivity.this.getApplicationContext());
			return null;
		}

	}

	public void setListener(Listener l){
		mListener = l;
	}

	/**
	 * The first context passed decides the instance; later calls return the cache whatever context
	 * they pass.
	 */
	public static SharedPreferences getPrefs(Context context) {
		if(prefs == null)
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs;
	}

	public static boolean checkIfRegistered(Context context) {
		// A null context counts as registered; otherwise the user is registered when a "Token"
		// string is stored, which GetGoogleTokenTask does after backend login.
		if(context == null || getPrefs(context).getString("Token", null) != null)
			return true;
		else
			return false;
	}

	/**
	 * Show achievements UI
	 */
	public void showAchievements(){
		// When signed out, this starts sign-in instead of opening the screen, so the user must ask
		// again after connecting.
		if(isSignedIn())
			startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), RC_UNUSED);
		else
			signIn();
	}

	/**
	 * Show all leaderboards
	 */
	public void showLeaderboard() {
		if(isSignedIn())
			startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient), RC_UNUSED);
		else
			signIn();
	}

	/**
	 * Is the user signed in?
	 */
	private boolean isSignedIn() {
		return (mGoogleApiClient != null && mGoogleApiClient.isConnected());
	}

	/**
	 * Call this whenever user press pray button.
	 *
	 * @param finishedMy5 whether the user finished his my5 or not.
	 * @param sameCountry whether the target is in the same country or not
	 * @param man  whether the target is a man
	 * @param woman  whether the target is a woman
	 */
	public void enterPray(boolean finishedMy5, boolean sameCountry, boolean man, boolean woman){

		// The order of these steps matters. Counts must be raised before checkForAchievements
		// reads them, and pushAccomplishments then sends or saves the result. For example, on the
		// first pray mPraysCount goes from 0 to 1, so mFirstPray is raised and sent in this same
		// call.
		Calendar cal = Calendar.getInstance();

		// Sets preference
		getPrefs(getApplicationContext()).edit()
				.putBoolean(PRAY_DAY + cal.get(Calendar.DAY_OF_YEAR), true)
				.putBoolean(PRAY_YEAR  + cal.get(Calendar.YEAR), true)
				.commit();

		updateLeaderboards(finishedMy5, sameCountry, man, woman);
		checkForAchievements(finishedMy5);
		pushAccomplishments();

	}

	/**
	 * Sets one-shot achievement flags in the outbox from the counts just updated and from per-day
	 * completion flags in preferences; pushAccomplishments clears each flag after its unlock.
	 */
	private void checkForAchievements(boolean finishedMy5) {
		// Check for achievements
		SharedPreferences prefs = getPrefs(getApplicationContext());

		// Each of the three days is read as day of year plus year, so the keys stay right across
		// New Year: on January 1, yesterday gives the previous year and day 365, or 366 in a leap
		// year.
		Calendar cal = Calendar.getInstance();
		int day_today = cal.get(Calendar.DAY_OF_YEAR);
		int year_today = cal.get(Calendar.YEAR);

		cal.add(Calendar.DAY_OF_YEAR, -1);
		int day_yesterday = cal.get(Calendar.DAY_OF_YEAR);
		int year_yesterday = cal.get(Calendar.YEAR);

		// For each day it checks, a streak flag needs both the day key (prefix, year, "_", day)
		// and the year key set in preferences. Yesterday and today together give two in a row;
		// adding the day before gives three.
		cal.add(Calendar.DAY_OF_YEAR, -1);
		int day_before_yesterday = cal.get(Calendar.DAY_OF_YEAR);
		int year_before_yesterday = cal.get(Calendar.YEAR);

		// The count tests use equality, so each one fires only on the pray that reaches that exact
		// count. The third pray raises mThreePeople. The fifth raises mFirstMy5 only if it also
		// finished my5. The sixth raises mMy5SecondDay only if exactly one finished my5 was
		// counted so far.
		if(mOutbox.mPraysCount == 1)
			mOutbox.mFirstPray = true;
				if(mOutbox.mPraysCount == 3)
				mOutbox.mThreePeople = true;
				if(mOutbox.mPraysCount == 5 && finishedMy5)
				mOutbox.mFirstMy5 = true;
				if(mOutbox.mPraysCount == 6 && mOutbox.mMy5Count == 1)
				mOutbox.mMy5SecondDay = true;
				// checks if finished yesterday and today also
				if(prefs.getBoolean(My5FragmentPrays.DAY_FINISH_MY_5 + year_yesterday + "_" + day_yesterday, false) && prefs.getBoolean(My5FragmentPrays.YEAR_FINISH_MY_5 + year_yesterday, false))
					if(prefs.getBoolean(My5FragmentPrays.DAY_FINISH_MY_5 + year_today + "_" + day_today, false) && prefs.getBoolean(My5FragmentPrays.YEAR_FINISH_MY_5 + year_today, false))
						mOutbox.mMy52DaysInARow = true;

				// checks if finished 2 days ago, yesterday and today also
				if(prefs.getBoolean(My5FragmentPrays.DAY_FINISH_MY_5 + year_yesterday + "_" + day_yesterday, false) && prefs.getBoolean(My5FragmentPrays.YEAR_FINISH_MY_5 + year_yesterday, false))
					if(prefs.getBoolean(My5FragmentPrays.DAY_FINISH_MY_5 + year_before_yesterday + "_" + day_before_yesterday, false) && prefs.getBoolean(My5FragmentPrays.YEAR_FINISH_MY_5 + year_before_yesterday, false))
						if(prefs.getBoolean(My5FragmentPrays.DAY_FINISH_MY_5 + year_today + "_" + day_today, false) && prefs.getBoolean(My5FragmentPrays.YEAR_FINISH_MY_5 + year_today, false))
							mOutbox.mMy53DaysInARow = true;
				// mSameCountry is nonzero if this pray raised it or an earlier one was not sent
				// yet, so this flag is raised again on each such pray.
				if(mOutbox.mSameCountry > 0)
				mOutbox.mFirstSameCountry = true;
						// Counts every pray until it is sent; it drives the increments of the
						// pray-count achievements.
						mOutbox.mNewPray++;
	}

	/**
	 * Raises the outbox counters for one pray: mPraysCount always, the others only when their
	 * argument is true. pushAccomplishments never resets mPraysCount or mMy5Count, while it zeroes
	 * the rest once they are sent.
	 */
	private void updateLeaderboards(boolean finishedMy5, boolean sameCountry, boolean man, boolean woman) {

				mOutbox.mPraysCount++;
				if(finishedMy5)
						mOutbox.mMy5Count++;
				if(sameCountry)
				mOutbox.mSameCountry++;
				if(man)
				mOutbox.mMan++;

				if(woman)
				mOutbox.mWoman++;

	}

	private void pushAccomplishments() {
		// When signed out, the flags and counters are saved so a later call, such as the one in
		// onConnected, can send them.
		if(!isSignedIn()) {
			// save them locally and push them later
			mOutbox.saveLocal(this);
			return;
		}
		// Each flag is cleared right after its unlock, so the saved outbox does not repeat it.
		if (mOutbox.mFirstPray) {
			Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_mi_primer_pray));
			mOutbox.mFirstPray = false;
			// JSONObject.put declares JSONException, hence the try; a failed log only prints the
			// trace, and the unlock still stands.
			try {
				Amplitude.logEvent("Achievement unlocked", new JSONObject().put("achievement", "achievement_mi_primer_pray"));
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		if (mOutbox.mThreePeople) {
			Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_3_personas_menos_que_estn_solas_en_el_mundo));
			mOutbox.mThreePeople = false;
			try {
				Amplitude.logEvent("Achievement unlocked", new JSONObject().put("achievement", "achievement_3_personas_menos_que_estn_solas_en_el_mundo"));
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		if (mOutbox.mFirstMy5) {
			Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_mis_primeros_my5));
			mOutbox.mFirstMy5 = false;
			try {
				Amplitude.logEvent("Achievement unlocked", new JSONObject().put("achievement", "achievement_mis_primeros_my5"));
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		if (mOutbox.mMy5SecondDay) {
			Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_rezar_por_mis_5_al_segundo_da));
			mOutbox.mMy5SecondDay = false;
			try {
				Amplitude.logEvent("Achievement unlocked", new JSONObject().put("achievement", "achievement_rezar_por_mis_5_al_segundo_da"));
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		if (mOutbox.mMy52DaysInARow) {
			Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_termina_mis_5_por_segundo_da_consecutivo));
			mOutbox.mMy52DaysInARow = false;
			try {
				Amplitude.logEvent("Achievement unlocked", new JSONObject().put("achievement", "achievement_termina_mis_5_por_segundo_da_consecutivo"));
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		if (mOutbox.mMy53DaysInARow) {
			Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_da_3));
			mOutbox.mMy53DaysInARow = false;
			try {
				Amplitude.logEvent("Achievement unlocked", new JSONObject().put("achievement", "achievement_da_3"));
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		if (mOutbox.mFirstSameCountry) {
			Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_1_pray__1_oracin_por_alguien_de_tu_pas_));
			mOutbox.mFirstSameCountry = false;
			try {
				Amplitude.logEvent("Achievement unlocked", new JSONObject().put("achievement", "achievement_1_pray__1_oracin_por_alguien_de_tu_pas_"));
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		if (mOutbox.mNewPray > 0) {
			// Each pray advances all five tiers by one step each.
			Games.Achievements.increment(mGoogleApiClient, getString(R.string.achievement_mis_10_prays), mOutbox.mNewPray);
			Games.Achievements.increment(mGoogleApiClient, getString(R.string.achievement_mis_50_prays), mOutbox.mNewPray);
			Games.Achievements.increment(mGoogleApiClient, getString(R.string.achievement_mis_100_prays), mOutbox.mNewPray);
			Games.Achievements.increment(mGoogleApiClient, getString(R.string.achievement_mis_200_prays), mOutbox.mNewPray);
			Games.Achievements.increment(mGoogleApiClient, getString(R.string.achievement_mis_500_prays), mOutbox.mNewPray);
			// Reset after sending, so the next push does not count the same prays again.
			mOutbox.mNewPray = 0;
		}

		// One step per pray: several man prays saved while signed out add one each.
		if (mOutbox.mMan > 0) {
			Games.Achievements.increment(mGoogleApiClient,  getString(R.string.achievement_20_hombres__20_oraciones_escuchadas), mOutbox.mMan);
			mOutbox.mMan = 0;
		}

		if (mOutbox.mWoman > 0) {
			Games.Achievements.increment(mGoogleApiClient, getString(R.string.achievement_20_mujeres__20_mujeres_felices), mOutbox.mWoman);
			mOutbox.mWoman = 0;
		}

		// Both same-country tiers get the full unsent count, so 2 unsent prays advance each tier
		// by 2.
		if (mOutbox.mSameCountry > 0) {
			Games.Achievements.increment(mGoogleApiClient, getString(R.string.achievement_5_prays__5_oraciones_por_personas_de_tu_pas_), mOutbox.mSameCountry);
			Games.Achievements.increment(mGoogleApiClient, getString(R.string.achievement_20_prays__20_oraciones_por_personas_de_tu_pas_), mOutbox.mSameCountry);
			mOutbox.mSameCountry = 0;
		}

		// The score is the running total mPraysCount, so each submit carries every pray counted so
		// far.
		Games.Leaderboards.submitScore(mGoogleApiClient,
				getString(R.string.leaderboard_rezadores),
				mOutbox.mPraysCount);

		// Saves the cleared flags and zeroed counters, so a restart does not send them again.
		mOutbox.saveLocal(this);
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.d(TAG, "onConnectionFailed(): attempting to resolve");
		if (mResolvingConnectionFailure) {
			Log.d(TAG, "onConnectionFailed(): already resolving");
			return;
		}

		// Resolution opens only for the first failure after creation or for a failure that follows
		// signIn; both triggers are used up here, so the next failure does nothing.
		if (mSignInClicked || mAutoStartSignInFlow) {
			mAutoStartSignInFlow = false;
			mSignInClicked = false;
			mResolvingConnectionFailure = true;

			if (!BaseGameUtils.resolveConnectionFailure(this, mGoogleApiClient,
							connectionResult, RC_SIGN_IN, getString(R.string.signin_other_error))) {
				// A false result means no resolution started, so the guard is lowered again.
				mResolvingConnectionFailure = false;
			}
		}
	}

	/**
	 * Marks the attempt as user-driven, so the next onConnectionFailed opens resolution even after
	 * the automatic try was used.
	 */
	public void signIn() {
		Amplitude.logEvent("Taps on Register");
		mSignInClicked = true;
		if(mGoogleApiClient != null)
			mGoogleApiClient.connect();
	}

	public void show(final String message){
		// Posts to the UI thread so GetGoogleTokenTask.doInBackground can call it from its
		// background thread.
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}});
	}

	/* Creates a dialog for an error message */
	public void showErrorDialog(final int code) {
		// GetGoogleTokenTask also calls this from background work, hence the post to the UI
		// thread.
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Dialog d = GooglePlayServicesUtil.getErrorDialog(code, BaseActivity.this,
						REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
				d.show();
			}});
	}

	public User getUserMe() {
		// Loads only while the cache is null. A stored Id of 0 returns null, a database error is
		// printed and also leaves null, and the source is closed on every path.
		if(me == null) {
			Long myId = getPrefs(this).getLong("Id", 0);
			if(myId != 0) {
				UserDBDataSource userDBDataSource = new UserDBDataSource(this);
				try{
					userDBDataSource.open();
					me = userDBDataSource.getUser(getPrefs(this).getLong("Id", 0), "users");

				}catch(Exception e){
					e.printStackTrace();
				}finally{
					userDBDataSource.close();
				}
			}
		}
		return me;
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Log.d(TAG, "onConnected(): connected to Google APIs");
		// No stored "Token" means backend registration never finished, so the account name is
		// fetched and the token task started; the outbox is pushed in either case.
		if(getPrefs(this).getString("Token", null)==null){
			String emailAccount = Plus.AccountApi.getAccountName(mGoogleApiClient);

			GetGoogleTokenTask ggt = new GetGoogleTokenTask(this, emailAccount, SCOPE, REQUEST_CODE_RECOVER_FROM_AUTH_ERROR);
			Connection.executeAsyncTask(ggt);
		}
		if(!mOutbox.isEmpty())
			pushAccomplishments();
	}

	/**
	 * GetGoogleTokenTask.onPostExecute calls this only with true; with no listener set, nothing
	 * happens.
	 */
	public void onPostExecutedGetGoogkeTokenTask(boolean result){
		if(mListener != null){
			if(result)
				mListener.onRegistered();
			else
				BaseGameUtils.makeSimpleDialog(this, getString(R.string.signin_other_error));
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.d(TAG, "onConnectionSuspended(): attempting to connect");
		if(mGoogleApiClient != null)
			mGoogleApiClient.connect();
	}



	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "onStart(): connecting");
		// Skipped when the creating intent passed connectOnStart as false; signIn can still
		// connect later.
		if (mGoogleApiClient != null && connectOnStart)
			mGoogleApiClient.connect();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop(): disconnecting");
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
	}

	/* ---------------------------------------------------------------------------------------------
	 * ------------------------------------------INTERFACE------------------------------------------
	 * --------------------------------------------------------------------------------------------- */
	public interface Listener{
		void onRegistered();
	}

	/* ---------------------------------------------------------------------------------------------
	 * ------------------------------------------LISTENERS------------------------------------------
	 --------------------------------------------------------------------------------------------- */

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
																	Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only the sign-in resolution result is handled. Both guards are lowered whatever the
		// outcome, so a later failure can resolve again, and on RESULT_OK the client reconnects,
		// which leads to onConnected.
		if (requestCode == RC_SIGN_IN) {
			mSignInClicked = false;
			mResolvingConnectionFailure = false;
			if (resultCode == RESULT_OK && mGoogleApiClient!= null) {
				mGoogleApiClient.connect();
				Amplitude.logEvent("Register: Success");
				Log.e(TAG, "Register success");
			} else {
				Amplitude.logEvent("Register: Error");
				Log.e(TAG, "error sign in: " + resultCode);
			}
		}
	}

}
