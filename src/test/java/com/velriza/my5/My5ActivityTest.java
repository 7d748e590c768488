/*
 * Drives My5Activity end to end under Robolectric, against AppRun's local backend, account and
 * cleared statics. Tests launch with startApp and read the cached prays through cached and the
 * preferences through prefs. They change server state with Connection calls, or local state by
 * rewriting the my_five table or the DAY_GET_MY_5 day, then open a second activity. Results are
 * read from the ViewPager's pages, from the server through serverPray, and from the static maps on
 * Games that AppRun clears before each test.
 */
package com.velriza.my5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.games.Games;
import com.google.gson.JsonParser;
import com.velriza.db.PrayDBDataSource;
import com.velriza.db.UserDBDataSource;
import com.velriza.net.Connection;
import com.velriza.obj.Pray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class My5ActivityTest extends AppRun {

	/**
	 * Day of year taken once at class load. Tests fake an older cache day with TODAY - 1, or with
	 * 2 when TODAY is 1, so the stored day always differs from today.
	 */
	private static final int TODAY = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

	private static SharedPreferences prefs() {
		return BaseActivity.getPrefs(RuntimeEnvironment.getApplication());
	}

	/**
	 * The 400 ms let the delayed move to the next page run, as the tap test shows.
	 */
	private static void prayAt(ViewPager pager, int position) throws Exception {
		page(pager, position).findViewById(R.id.btnPrayRepray).performClick();
		advance(400);
	}

	@Test
	public void startSignsInAndRegisters() throws Exception {
		startApp();
		// Registration leaves a token and a non-zero Id in the preferences.
		assertNotNull(token());
		long id = prefs().getLong("Id", 0);
		assertTrue(id != 0);
		UserDBDataSource users = new UserDBDataSource(RuntimeEnvironment.getApplication());
		users.open();
		// The stored name is the part of EMAIL before '@'.
		assertEquals("you", users.getUser(id, "users").getName());
		users.close();
	}

	@Test
	public void anAccountWithAPlusInItsAddressRegistersUnderThatAddress() throws Exception {
		ShadowAccountManager accounts = shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()));
		accounts.removeAllAccounts();
		accounts.addAccount(new Account("you+my5@mail.example", "com.google"));
		startApp();
		UserDBDataSource users = new UserDBDataSource(RuntimeEnvironment.getApplication());
		users.open();
		// The '+' and what follows it are kept in the name.
		assertEquals("you+my5", users.getUser(prefs().getLong("Id", 0), "users").getName());
		users.close();
	}

	@Test
	public void todaysFiveShowFromServerAndSameDayReopenUsesCache() throws Exception {
		My5Activity activity = startApp();
		// The tab strip's first child holds one tab per pray.
		LinearLayout tabs = (LinearLayout) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
		assertEquals(5, tabs.getChildCount());
		ArrayList<Pray> five = cached("my_five");
		assertEquals(5, five.size());
		assertEquals(five.get(0).getContent(), text(page(pager(activity), 0), R.id.Pray));

		// The server moves on; a reopen the same day still shows the cached count.
		HashMap<String, String> data = new HashMap<>();
		data.put("token", token());
		data.put("pray_id", String.valueOf(five.get(0).getId()));
		// The server's count moves up by one.
		Connection.postMethod("https://api.prayapp.example/pray/pray", data, "POST", null);
		My5Activity again = Robolectric.buildActivity(My5Activity.class).setup().get();
		advance(500);
		// The reopened page still shows the cached count, so a same-day launch did not fetch
		// again.
		assertEquals(String.valueOf(five.get(0).getPrays_count()), text(page(pager(again), 0), R.id.txtCountPrays));
	}

	@Test
	public void checkGetMy5FetchesWhenTheCacheIsFromAnotherDay() throws Exception {
		startApp();
		Pray first = cached("my_five").get(0);
		HashMap<String, String> data = new HashMap<>();
		data.put("token", token());
		data.put("pray_id", String.valueOf(first.getId()));
		Connection.postMethod("https://api.prayapp.example/pray/pray", data, "POST", null);
		// Marks the last fetch as an earlier day.
		prefs().edit().putInt(My5FragmentPrays.DAY_GET_MY_5, TODAY == 1 ? 2 : TODAY - 1).commit();

		My5Activity again = Robolectric.buildActivity(My5Activity.class).setup().get();
		String raised = String.valueOf(first.getPrays_count() + 1);
		// The new activity shows the server's raised count, so it fetched again.
		assertTrue(runUntil(() -> raised.equals(text(page(pager(again), 0), R.id.txtCountPrays))));
		// The fetch records today as its day.
		assertEquals(TODAY, prefs().getInt(My5FragmentPrays.DAY_GET_MY_5, 0));
	}

	@Test
	public void theCountdownsEndAtMidnightRefreshesTheFive() throws Exception {
		My5Activity activity = startApp();
		Pray first = cached("my_five").get(0);
		// Another user prays for it on the server.
		String other = JsonParser.parseString(Connection.getURLContent("https://api.app-backend.example/user/google-login?email=john.smith@mail.example&token=t&telephone=1", null))
				.getAsJsonObject().get("token").getAsString();
		HashMap<String, String> data = new HashMap<>();
		data.put("token", other);
		data.put("pray_id", String.valueOf(first.getId()));
		// Raises the server count from another user's token.
		Connection.postMethod("https://api.prayapp.example/pray/pray", data, "POST", null);

		Calendar midnight = Calendar.getInstance();
		midnight.add(Calendar.DAY_OF_YEAR, 1);
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		// Advances the main looper past the next local midnight by 2 s more. If now is 23:59:00,
		// that is 62 s.
		advance(midnight.getTimeInMillis() - System.currentTimeMillis() + 2000);
		String raised = String.valueOf(first.getPrays_count() + 1);
		// The midnight refresh brings the raised count, and the countdown title goes back to its
		// start text.
		assertTrue(runUntil(() -> raised.equals(text(page(pager(activity), 0), R.id.txtCountPrays))));
		assertEquals(activity.getString(R.string.countdown_my_five_title_start), text(activity.getWindow().getDecorView(), R.id.textCountdownTitle));
	}

	@Test
	public void getMy5ClearsMyFiveWhenTheFirstIdChanges() throws Exception {
		startApp();
		ArrayList<Pray> five = cached("my_five");
		// Rewrites the cached five with a changed first id, on an earlier day.
		five.get(0).setId(999);
		PrayDBDataSource prays = new PrayDBDataSource(RuntimeEnvironment.getApplication());
		UserDBDataSource users = new UserDBDataSource(RuntimeEnvironment.getApplication());
		prays.open();
		users.open();
		prays.deleteAllPrays("my_five");
		prays.savePrays(five, users, null, "my_five");
		prays.close();
		users.close();
		prefs().edit().putInt(My5FragmentPrays.DAY_GET_MY_5, TODAY == 1 ? 2 : TODAY - 1).commit();

		Robolectric.buildActivity(My5Activity.class).setup();
		// Waits until the fetch has stored today's day.
		assertTrue(runUntil(() -> prefs().getInt(My5FragmentPrays.DAY_GET_MY_5, 0) == TODAY));
		advance(100);
		ArrayList<Pray> now = cached("my_five");
		assertEquals(5, now.size());
		// No 999 remains, so the table was cleared rather than merged with the server's five.
		for (Pray pray : now)
			assertTrue(pray.getId() != 999);
	}

	@Test
	public void fewerThanFiveCachedOpenAndTheServerCompletesThem() throws Exception {
		startApp();
		ArrayList<Pray> five = cached("my_five");
		PrayDBDataSource prays = new PrayDBDataSource(RuntimeEnvironment.getApplication());
		UserDBDataSource users = new UserDBDataSource(RuntimeEnvironment.getApplication());
		prays.open();
		users.open();
		prays.deleteAllPrays("my_five");
		// Keeps only the first three in the cache.
		prays.savePrays(new ArrayList<>(five.subList(0, 3)), users, null, "my_five");
		prays.close();
		users.close();

		My5Activity again = Robolectric.buildActivity(My5Activity.class).setup().get();
		// Waits until the pull-to-refresh text is hidden.
		assertTrue(runUntil(() -> !again.findViewById(R.id.ptr_text).isShown()));
		// The fifth page now holds the server's fifth pray.
		assertEquals(five.get(4).getContent(), text(page(pager(again), 4), R.id.Pray));
	}

	@Test
	public void prayTapRaisesCountPostsAndMovesOnAndTheFifthFinishes() throws Exception {
		My5Activity activity = startApp();
		ViewPager pager = pager(activity);
		ArrayList<Pray> five = cached("my_five");
		View page = page(pager, 0);
		// A direct tap, without prayAt's wait, so the state just after the tap can be checked.
		page.findViewById(R.id.btnPrayRepray).performClick();
		// Right after the tap, the count shows one more, the comment button is shown and the pray
		// button is disabled.
		assertEquals(String.valueOf(five.get(0).getPrays_count() + 1), text(page, R.id.txtCountPrays));
		assertEquals(View.VISIBLE, page.findViewById(R.id.buttonComment).getVisibility());
		assertFalse(page.findViewById(R.id.btnPrayRepray).isEnabled());
		// The post reaches the server: can_pray turns false and the count rises by one.
		assertTrue(runUntil(() -> !serverPray(five.get(0).getId()).get("can_pray").getAsBoolean()));
		assertEquals(five.get(0).getPrays_count() + 1, serverPray(five.get(0).getId()).get("prays_count").getAsInt());
		advance(400);
		// The delayed move goes to page 1.
		assertEquals(1, pager.getCurrentItem());

		for (int i = 1; i < 5; i++)
			prayAt(pager, i);
		// Finishing the fifth adds a sixth page and moves to it.
		assertEquals(6, pager.getAdapter().getCount());
		assertEquals(5, pager.getCurrentItem());
		int year = Calendar.getInstance().get(Calendar.YEAR);
		// The finish keys are DAY_FINISH_MY_5 with the year and day of year joined by '_', and
		// YEAR_FINISH_MY_5 with the year.
		assertTrue(prefs().getBoolean(My5FragmentPrays.DAY_FINISH_MY_5 + year + "_" + TODAY, false));
		assertTrue(prefs().getBoolean(My5FragmentPrays.YEAR_FINISH_MY_5 + year, false));
		assertTrue(runUntil(() -> !serverPray(five.get(4).getId()).get("can_pray").getAsBoolean()));
	}

	@Test
	public void finishPageSharesAndThePollLeadsToStoreOrMail() throws Exception {
		My5Activity activity = startApp();
		ViewPager pager = pager(activity);
		for (int i = 0; i < 5; i++)
			prayAt(pager, i);
		View finish = page(pager, 5);
		finish.findViewById(R.id.buttonShare).performClick();
		// Sharing opens a chooser that wraps an ACTION_SEND.
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		finish.findViewById(R.id.rewardButtonYes).performClick();
		// The first yes starts nothing; the second opens the store page, and the button title
		// turns to thanks.
		assertNull(shadowOf(activity).getNextStartedActivity());
		finish.findViewById(R.id.rewardButtonYes).performClick();
		assertEquals("market://details?id=com.velriza.my5", shadowOf(activity).getNextStartedActivity().getDataString());
		assertEquals(activity.getString(R.string.thanks), text(finish, R.id.rewardButtonTitle));

		// A new screen has a new poll: no, then yes, asks for an e-mail.
		app.pause().stop().destroy();
		// A new activity shows a new poll on the finish page.
		My5Activity again = Robolectric.buildActivity(My5Activity.class).setup().get();
		advance(500);
		View poll = page(pager(again), 5);
		poll.findViewById(R.id.rewardButtonNo).performClick();
		// No, then yes, leads to a mail chooser with an ACTION_SENDTO to the infoMail address.
		poll.findViewById(R.id.rewardButtonYes).performClick();
		Intent mail = shadowOf(again).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		Intent sendTo = mail.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, sendTo.getAction());
		assertEquals(again.getString(R.string.infoMail), sendTo.getData().getSchemeSpecificPart());
	}

	@Test
	public void translateReplacesThePraysText() throws Exception {
		My5Activity activity = startApp();
		ViewPager pager = pager(activity);
		ArrayList<Pray> five = cached("my_five");
		int foreign = 0;
		// Finds the first cached pray whose language is not English.
		while (five.get(foreign).getLanguage().equals("en"))
			foreign++;
		View page = page(pager, foreign);
		assertEquals(View.VISIBLE, page.findViewById(R.id.buttonTranslate).getVisibility());
		page.findViewById(R.id.buttonTranslate).performClick();
		// The translation the backend returns is the text prefixed with "[en] ".
		String translated = "[en] " + five.get(foreign).getContent();
		assertTrue(runUntil(() -> translated.equals(text(page, R.id.Pray))));
		// The translate button is hidden once the text is replaced.
		assertEquals(View.GONE, page.findViewById(R.id.buttonTranslate).getVisibility());
	}

	@Test
	public void signedInPraysReachTheGamesAndAchievementsOpen() throws Exception {
		My5Activity activity = startApp();
		prayAt(pager(activity), 0);
		// One pray gives leaderboard score 1, the first-pray achievement and one step toward ten
		// prays.
		assertTrue(runUntil(() -> Games.Leaderboards.scores.containsKey(activity.getString(R.string.leaderboard_rezadores))));
		assertTrue(Games.Achievements.unlocked.contains(activity.getString(R.string.achievement_mi_primer_pray)));
		assertEquals(Integer.valueOf(1), Games.Achievements.steps.get(activity.getString(R.string.achievement_mis_10_prays)));
		assertEquals(Long.valueOf(1), Games.Leaderboards.scores.get(activity.getString(R.string.leaderboard_rezadores)));

		// Menu ids 1 and 2 open the achievements and leaderboards screens.
		activity.onOptionsItemSelected(new RoboMenuItem(1));
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shadowOf(activity).getNextStartedActivity().getAction());
		activity.onOptionsItemSelected(new RoboMenuItem(2));
		assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void signedOutAchievementsSignInFirstAndPraysWaitInTheOutbox() throws Exception {
		ShadowAccountManager accounts = shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()));
		accounts.removeAllAccounts();
		// Launched with no account on the device.
		My5Activity activity = Robolectric.buildActivity(My5Activity.class).setup().get();
		advance(100);
		// The automatic sign-in asks for an account; the user cancels.
		ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_ADD_ACCOUNT, signIn.intent.getAction());
		// The user cancels the first request to add an account.
		shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
		activity.enterPray(false, false, false, true);
		activity.enterPray(false, false, false, true);
		// Two prays entered while signed out unlock nothing yet.
		assertTrue(Games.Achievements.unlocked.isEmpty());

		// Opening achievements asks for sign-in again.
		activity.showAchievements();
		advance(100);
		signIn = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_ADD_ACCOUNT, signIn.intent.getAction());
		// The account is added: the connection pushes what waited, and registration runs.
		accounts.addAccount(new Account(EMAIL, "com.google"));
		// With the account added and the result OK, the two waiting prays are pushed and unlock
		// the first-pray achievement.
		shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, null);
		assertTrue(runUntil(() -> Games.Achievements.unlocked.contains(activity.getString(R.string.achievement_mi_primer_pray))));
		// Each pray that waited counts.
		assertEquals(Integer.valueOf(2), Games.Achievements.steps.get(activity.getString(R.string.achievement_20_mujeres__20_mujeres_felices)));
		// Each waiting pray adds a step, so two.
		assertEquals(Integer.valueOf(2), Games.Achievements.steps.get(activity.getString(R.string.achievement_mis_10_prays)));
		// Registration then stores a token.
		assertTrue(runUntil(() -> token() != null));
	}

	@Test
	public void checkForAchievementsCountsPraysAndStreaks() throws Exception {
		My5Activity activity = startApp();
		// Today and yesterday finished: the two-day streak unlocks and the three-day one does not.
		finishedDaysAgo(0);
		finishedDaysAgo(1);
		activity.enterPray(false, false, false, false);
		assertUnlocked(activity, true, R.string.achievement_mi_primer_pray, R.string.achievement_termina_mis_5_por_segundo_da_consecutivo);
		assertUnlocked(activity, false, R.string.achievement_da_3);
		// Adding the day before yesterday makes three days in a row.
		finishedDaysAgo(2);
		activity.enterPray(false, false, false, false);
		assertUnlocked(activity, true, R.string.achievement_da_3);
		assertUnlocked(activity, false, R.string.achievement_3_personas_menos_que_estn_solas_en_el_mundo);
		// A call with the second flag unlocks these two achievements.
		activity.enterPray(false, true, false, false);
		assertUnlocked(activity, true, R.string.achievement_3_personas_menos_que_estn_solas_en_el_mundo,
				R.string.achievement_1_pray__1_oracin_por_alguien_de_tu_pas_);
		activity.enterPray(false, false, true, false);
		activity.enterPray(false, false, false, false);
		// The fifth pray counts as the first My5 only when it finished the five.
		assertUnlocked(activity, false, R.string.achievement_mis_primeros_my5);
		// Five calls give five steps toward 500 prays and score 5. The third-flag call and the
		// second-flag call each add one step to their own achievement.
		assertEquals(Integer.valueOf(5), Games.Achievements.steps.get(activity.getString(R.string.achievement_mis_500_prays)));
		assertEquals(Integer.valueOf(1), Games.Achievements.steps.get(activity.getString(R.string.achievement_20_hombres__20_oraciones_escuchadas)));
		assertEquals(Integer.valueOf(1), Games.Achievements.steps.get(activity.getString(R.string.achievement_5_prays__5_oraciones_por_personas_de_tu_pas_)));
		assertEquals(Long.valueOf(5), Games.Leaderboards.scores.get(activity.getString(R.string.leaderboard_rezadores)));
	}

	@Test
	public void theFifthPrayThatFinishesUnlocksTheFirstMy5() throws Exception {
		My5Activity activity = startApp();
		for (int i = 0; i < 4; i++)
			activity.enterPray(false, false, false, false);
		// The fifth call sets the first flag and unlocks the first My5.
		activity.enterPray(true, false, false, false);
		assertUnlocked(activity, true, R.string.achievement_mis_primeros_my5);
	}

	/**
	 * Uses the app's key layout. Calendar handles year rollover: one day back from 1 January gives
	 * the previous year and its last day.
	 */
	private static void finishedDaysAgo(int days) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, -days);
		prefs().edit().putBoolean(My5FragmentPrays.DAY_FINISH_MY_5 + cal.get(Calendar.YEAR) + "_" + cal.get(Calendar.DAY_OF_YEAR), true)
				.putBoolean(My5FragmentPrays.YEAR_FINISH_MY_5 + cal.get(Calendar.YEAR), true).commit();
	}

	/**
	 * The message is the achievement's name, so a failure says which one.
	 */
	private static void assertUnlocked(My5Activity activity, boolean unlocked, int... ids) {
		for (int id : ids)
			assertEquals(activity.getString(id), unlocked, Games.Achievements.unlocked.contains(activity.getString(id)));
	}
}
