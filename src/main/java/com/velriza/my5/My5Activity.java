package com.velriza.my5;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.velriza.alarm.AlarmReceiver;
import com.velriza.db.CommentDBDataSource;
import com.velriza.db.PrayDBDataSource;
import com.velriza.db.UserDBDataSource;
import com.velriza.obj.Pray;

import java.util.ArrayList;

/**
 * The launcher: shows today's five, arms the nightly reminder and signs in through BaseActivity.
 */
public class My5Activity extends BaseActivity implements BaseActivity.Listener {

	private static final String TAG = "My5Activity";
	private static final int MENU_ACHIEVEMENTS = 1;
	private static final int MENU_LEADERBOARD = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListener(this);
		if (getIntent() != null && getIntent().getBooleanExtra("fromAlarm", false))
			Log.i(TAG, "Opened from the reminder");
		AlarmReceiver.setAlarm(this, true);
		if (savedInstanceState == null)
			showMy5();
	}

	/**
	 * The fragment gets the five cached in "my_five", if any, so that a same-day reopen shows them
	 * without asking the server again (My5FragmentPrays.checkGetMy5).
	 */
	private void showMy5() {
		UserDBDataSource userDBDataSource = new UserDBDataSource(this);
		CommentDBDataSource commentDBDataSource = new CommentDBDataSource(this);
		PrayDBDataSource prayDBDataSource = new PrayDBDataSource(this);
		ArrayList<Pray> cached = null;
		try {
			userDBDataSource.open();
			commentDBDataSource.open();
			prayDBDataSource.open();
			cached = prayDBDataSource.getAllPrays(userDBDataSource, commentDBDataSource, "my_five", null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			prayDBDataSource.close();
			commentDBDataSource.close();
			userDBDataSource.close();
		}
		getSupportFragmentManager().beginTransaction()
				.replace(android.R.id.content, new My5FragmentPrays(cached != null && !cached.isEmpty() ? cached : null))
				.commit();
	}

	/**
	 * On a first start the five were asked for before there was a token, so they are fetched again
	 * with the new one.
	 */
	@Override
	public void onRegistered() {
		showMy5();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_ACHIEVEMENTS, Menu.NONE, R.string.achievements);
		menu.add(Menu.NONE, MENU_LEADERBOARD, Menu.NONE, R.string.leaderboard);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_ACHIEVEMENTS:
				showAchievements();
				return true;
			case MENU_LEADERBOARD:
				showLeaderboard();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
