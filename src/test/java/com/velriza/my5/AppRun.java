package com.velriza.my5;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.games.Games;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velriza.db.CommentDBDataSource;
import com.velriza.db.DBHelper;
import com.velriza.db.PrayDBDataSource;
import com.velriza.db.UserDBDataSource;
import com.velriza.net.Connection;
import com.velriza.obj.Pray;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

/**
 * What the host does for a run: the backend stand-in on 127.0.0.1 with Connection pointed at it,
 * a Google account on the device, fresh app statics, and a main looper that can be run until
 * something has happened.
 */
public abstract class AppRun {

	public static final String EMAIL = "you@mail.example";
	protected BackendServer backend;
	/**
	 * The last app that startApp launched.
	 */
	protected ActivityController<My5Activity> app;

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

	/**
	 * Launches My5Activity as Android would and runs it until today's five are shown and a first
	 * registration has closed its dialog (its onRegistered replaces the fragment).
	 */
	public My5Activity startApp() throws Exception {
		app = Robolectric.buildActivity(My5Activity.class).setup();
		final My5Activity activity = app.get();
		if (!runUntil(() -> token() != null && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing())
				&& pager(activity).getAdapter() != null && pager(activity).getAdapter().getCount() >= 5))
			throw new AssertionError("today's five did not arrive");
		advance(100);
		return activity;
	}

	public static ViewPager pager(My5Activity activity) {
		return (ViewPager) activity.findViewById(R.id.pager);
	}

	/**
	 * Shows the pager's page at this position, and gives its view.
	 */
	public static View page(ViewPager pager, int position) throws Exception {
		Field pagePosition = ViewPager.LayoutParams.class.getDeclaredField("position");
		pagePosition.setAccessible(true);
		pager.setCurrentItem(position, false);
		advance(50);
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pagePosition.getInt(pager.getChildAt(i).getLayoutParams()) == position)
				return pager.getChildAt(i);
		throw new AssertionError("no page " + position);
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static String token() {
		return BaseActivity.getPrefs(RuntimeEnvironment.getApplication()).getString("Token", null);
	}

	/**
	 * The pray as the server has it now, for the registered user.
	 */
	public static JsonObject serverPray(long id) throws Exception {
		return JsonParser.parseString(Connection.getURLContent("https://api.service.example/pray/" + id + "?token=" + token(), null))
				.getAsJsonObject();
	}

	/**
	 * The prays cached in a table, in their order.
	 */
	public static ArrayList<Pray> cached(String table) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		UserDBDataSource users = new UserDBDataSource(context);
		CommentDBDataSource comments = new CommentDBDataSource(context);
		PrayDBDataSource prays = new PrayDBDataSource(context);
		users.open();
		comments.open();
		prays.open();
		try {
			return prays.getAllPrays(users, comments, table, null);
		} finally {
			prays.close();
			comments.close();
			users.close();
		}
	}
}
