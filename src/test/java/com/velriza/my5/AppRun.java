package com.velriza.my5;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.games.Games;
import com.velriza.db.DBHelper;
import com.velriza.net.Connection;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/**
 * What the host does for a run: the backend stand-in on 127.0.0.1 with Connection pointed at it,
 * a Google account on the device, fresh app statics, and a main looper that can be run until
 * something has happened.
 */
public abstract class AppRun {

	public static final String EMAIL = "you@mail.example";
	protected BackendServer backend;

	@Before
	public void startHost() throws Exception {
		backend = BackendServer.start(0);
		System.setProperty(Connection.BACKEND_PROPERTY, backend.baseUrl());
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(EMAIL, "com.google"));
		// The app keeps these in statics; each run starts from a new device.
		setStatic(BaseActivity.class, "prefs", null);
		setStatic(BaseActivity.class, "me", null);
		setStatic(DBHelper.class, "mInstance", null);
		setStatic(DBHelper.class, "mDataBase", null);
		Games.Achievements.unlocked.clear();
		Games.Achievements.steps.clear();
		Games.Leaderboards.scores.clear();
	}

	@After
	public void stopHost() {
		backend.stop();
		System.clearProperty(Connection.BACKEND_PROPERTY);
	}

	static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/**
	 * Runs the main looper, while background tasks finish, until the condition holds (10 s at most).
	 */
	public static boolean runUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return true;
			Thread.sleep(20);
		}
		return false;
	}

	/**
	 * Lets time pass on the main looper, e.g. for postDelayed work.
	 */
	public static void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
	}
}
