/*
 * Exercises the SQLite data sources for users, comments and prays inside Robolectric's
 * application. Before each test, AppRun's setup clears the database helper's statics, and this
 * class opens a fresh user, comment and pray source. After the test they are closed in reverse
 * order. One fixture pray carries an author, two comments by other users and two mentions. It is
 * saved and read back, sent through a Parcel, and used to check rollback of failing saves, the
 * merge rules of saveUser, the my_five checked flag and the delete paths.
 */
package com.velriza.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.util.Base64;

import com.velriza.my5.AppRun;
import com.velriza.obj.AesCbcWithIntegrity;
import com.velriza.obj.Comment;
import com.velriza.obj.Mentions;
import com.velriza.obj.Pray;
import com.velriza.obj.User;

import java.security.GeneralSecurityException;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StoreTest extends AppRun {

	/**
	 * The Robolectric application, shared by the three sources and by DBHelper in the delete test.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private UserDBDataSource users;
	private CommentDBDataSource comments;
	private PrayDBDataSource prays;

	/**
	 * The pray source's save and read calls are handed the user and comment sources, so all three
	 * are opened here.
	 */
	@Before
	public void open() throws Exception {
		users = new UserDBDataSource(context);
		comments = new CommentDBDataSource(context);
		prays = new PrayDBDataSource(context);
		users.open();
		comments.open();
		prays.open();
	}

	/**
	 * Closed in the reverse of the order they were opened.
	 */
	@After
	public void close() {
		prays.close();
		comments.close();
		users.close();
	}

	/**
	 * Gives every user the same city and country, so a read-back can check a field beyond the
	 * name.
	 */
	private static User user(long id, String name) {
		User user = new User();
		user.setId(id);
		user.setName(name);
		user.setCity("Lyon");
		user.setCountry("France");
		return user;
	}

	/**
	 * Pray 7 by Ann (id 1) holds comments 11 and 12 on pray 7, by Bo (2) and Cy (3), and mentions
	 * of ann and bo. Content type, featured flag and comment count are set after construction, so
	 * assertWhole also checks fields written through setters.
	 */
	private static Pray pray() {
		ArrayList<Comment> list = new ArrayList<>();
		list.add(new Comment(11, 7, 100, user(2, "Bo"), "first", "en", false, true));
		list.add(new Comment(12, 7, 200, user(3, "Cy"), "second", "fr", true, false));
		Pray pray = new Pray(7, false, 1000, "Pray for @ann and @bo", user(1, "Ann"), null, true, false, false, null, "fr", "o7", 4, list, false);
		ArrayList<Mentions> mentions = new ArrayList<>();
		mentions.add(new Mentions(1, "ann"));
		mentions.add(new Mentions(2, "bo"));
		pray.setMentions(mentions);
		pray.setContent_type(Pray.SOLVED);
		pray.setFeatured(true);
		pray.setComments_count(2);
		return pray;
	}

	/**
	 * Samples every part of the fixture: the pray's own fields, its author, both comments in their
	 * saved order with their authors and flags, and both mentions. Used after the database round
	 * trip and the Parcel round trip alike.
	 */
	private static void assertWhole(Pray back) {
		assertEquals(7, back.getId());
		assertEquals("Pray for @ann and @bo", back.getContent());
		assertEquals("Ann", back.getUser().getName());
		assertEquals("Lyon", back.getUser().getCity());
		assertTrue(back.isCan_pray());
		assertEquals(4, back.getPrays_count());
		assertEquals(Pray.SOLVED, back.getContent_type());
		assertTrue(back.isFeatured());
		assertEquals(2, back.getComments_count());
		assertEquals(2, back.getComments().size());
		assertEquals("second", back.getComments().get(1).getContent());
		assertEquals("Cy", back.getComments().get(1).getUser().getName());
		assertTrue(back.getComments().get(1).is_solved());
		assertTrue(back.getComments().get(0).is_thanked());
		assertEquals(2, back.getMentions().size());
		assertEquals("bo", back.getMentions().get(1).getUsername());
		assertEquals(2, back.getMentions().get(1).getId());
	}

	@Test
	public void aPrayWithItsUserCommentsAndMentionsReadsBackWhole() {
		prays.savePray(pray(), users, comments, "prays");
		assertWhole(prays.getPray(7, users, comments, "prays"));
	}

	@Test
	public void aSaveThatFailsIsRolledBackAndGivesMinusOne() {
		// The pray has comments and there is no comment source.
		assertEquals(-1, prays.savePray(pray(), users, null, "prays"));
		// getPray finds nothing, so no part of the failed save outlived the -1.
		assertNull(prays.getPray(7, users, comments, "prays"));
		// The second pray of the batch has no user.
		Pray second = pray();
		// A distinct id keeps the two prays of the batch from colliding.
		second.setId(8);
		second.setUser(null);
		ArrayList<Pray> batch = new ArrayList<>();
		batch.add(pray());
		batch.add(second);
		// The whole batch gives -1, and the first, complete pray is not left behind either.
		assertEquals(-1, prays.savePrays(batch, users, comments, "prays"));
		assertNull(prays.getPray(7, users, comments, "prays"));
	}

	@Test
	public void aPrayParcelRoundTripKeepsEverything() {
		Parcel parcel = Parcel.obtain();
		pray().writeToParcel(parcel, 0);
		// Rewinds to the start so the read sees what was just written.
		parcel.setDataPosition(0);
		assertWhole(Pray.CREATOR.createFromParcel(parcel));
		parcel.recycle();
	}

	@Test
	public void theOutboxCipherRoundTripsAndRejectsAnAlteredText() throws Exception {
		// Keys are parsed from two base64 parts joined by ':'.
		AesCbcWithIntegrity.SecretKeys keys = AesCbcWithIntegrity.keys(
				Base64.encodeToString(new byte[16], Base64.NO_WRAP) + ":" + Base64.encodeToString(new byte[32], Base64.NO_WRAP));
		// toString gives the sealed text whose last ':'-separated part is altered below.
		String sealed = AesCbcWithIntegrity.encrypt("{\"mPraysCount\":3}", keys).toString();
		assertEquals("{\"mPraysCount\":3}", AesCbcWithIntegrity.decryptString(new AesCbcWithIntegrity.CipherTextIvMac(sealed), keys));
		// Index of the first character after the last ':'.
		int cipher = sealed.lastIndexOf(':') + 1;
		// Swaps just that character: an 'A' becomes 'B' and anything else becomes 'A', so the text
		// always differs by exactly one character.
		String altered = sealed.substring(0, cipher) + (sealed.charAt(cipher) == 'A' ? 'B' : 'A') + sealed.substring(cipher + 1);
		// Decryption must throw GeneralSecurityException; reaching fail means the altered text was
		// accepted.
		try {
			AesCbcWithIntegrity.decryptString(new AesCbcWithIntegrity.CipherTextIvMac(altered), keys);
			fail("an altered text was read");
		} catch (GeneralSecurityException expected) {
		}
	}

	@Test
	public void saveUserKeepsStoredCountsDateAndFollowStateWhenTheyAreMissing() {
		User stored = user(5, "Eve");
		stored.setFollowers_count(12);
		stored.setFollowing_count(5);
		stored.setPrays_count(3);
		stored.setDay(1);
		stored.setMonth(2);
		stored.setYear(1990);
		stored.setFollowing(true);
		stored.setHobby("chess");
		// Saved with the follow flag true, so the follow state is stored.
		users.saveUser(stored, true, "users");
		assertEquals("chess", users.getUser(5, "users").getHobby());

		User incoming = user(5, "Eve B");
		// The incoming copy has no counts, date or follow state, and is saved with false; only the
		// name changes, and the stored values survive.
		users.saveUser(incoming, false, "users");
		User now = users.getUser(5, "users");
		assertEquals("Eve B", now.getName());
		assertEquals(12, now.getFollowers_count());
		assertEquals(3, now.getPrays_count());
		assertEquals(1990, now.getYear());
		assertTrue(now.isFollowing());

		// One count or date part given: written as it is. The follow state is saved when asked.
		incoming.setFollowing_count(7);
		// Once one count and one date part are given, every count and date part is written as
		// given, so the unset followers count and year become 0.
		incoming.setDay(3);
		incoming.setFollowing(false);
		users.saveUser(incoming, true, "users");
		now = users.getUser(5, "users");
		assertEquals(0, now.getFollowers_count());
		assertEquals(7, now.getFollowing_count());
		assertEquals(3, now.getDay());
		assertEquals(0, now.getYear());
		assertFalse(now.isFollowing());
		// True for user 5 after a save with true; false for user 6, which was never saved.
		assertTrue(users.isFollowingStateDownloaded(5, "users"));
		assertFalse(users.isFollowingStateDownloaded(6, "users"));
	}

	@Test
	public void savePraysKeepsTheCheckedStateOnlyInMyFive() {
		Pray checked = pray();
		checked.setMy_five_checked(true);
		ArrayList<Pray> list = new ArrayList<>();
		list.add(checked);
		// The checked pray is written to both tables.
		prays.savePrays(list, users, comments, "my_five");
		prays.savePrays(list, users, comments, "prays");

		// A fresh, unchecked copy of the same pray.
		list.set(0, pray());
		prays.savePrays(list, users, comments, "my_five");
		// Saving into my_five copies the stored checked state into the passed object itself, not
		// only into the table.
		assertTrue(list.get(0).isMy_five_checked());
		assertTrue(prays.getAllPrays(users, comments, "my_five", null).get(0).isMy_five_checked());
		// The list item is now checked again, so this save stores true in prays.
		prays.savePrays(list, users, comments, "prays");
		list.set(0, pray());
		// A second unchecked save then overwrites it: the prays table keeps no earlier checked
		// state.
		prays.savePrays(list, users, comments, "prays");
		assertFalse(prays.getPray(7, users, comments, "prays").isMy_five_checked());
	}

	@Test
	public void deletesDeleteDatabaseAndLogCursorInfo() throws Exception {
		prays.savePray(pray(), users, comments, "prays");
		// Deletes report one row each; comment 11 goes and comment 12 stays on pray 7.
		assertEquals(1, comments.deleteComment(11));
		assertEquals(1, comments.getComments(7, users).size());
		assertEquals(1, users.deleteUser(3));
		assertNull(users.getUser(3, "users"));
		// Ann and Bo remain after Cy (3) is deleted.
		assertEquals(2, users.getAllUsers().size());
		assertEquals(1, prays.deletePray(7, "prays"));
		assertNull(prays.getPray(7, users, comments, "prays"));
		prays.savePray(pray(), users, comments, "my_five");
		assertEquals(1, prays.deleteAllPrays("my_five"));
		// Saving into my_five stored Cy again, so users 1, 2 and 3 are removed.
		assertEquals(3, users.deleteAllUsers("users"));

		users.saveUser(user(9, "Ida"), false, "users");
		// A raw query on the users table, holding only Ida.
		Cursor cursor = DBHelper.getInstance(context).getMyWritableDatabase().query("users", null, null, null, null, null, null);
		DBHelper.logCursorInfo(cursor);
		cursor.close();
		DBHelper.getInstance(context).close();
		boolean logged = false;
		// Passes if any line under DEBUG_TAG reports one result or shows the name.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(DBHelper.DEBUG_TAG))
			logged |= item.msg.contains("Results:1") || item.msg.contains("Ida");
		assertTrue(logged);

		// Deleting needs a context: true with one, false with null.
		assertTrue(DBHelper.getInstance(context).deleteDatabase(context));
		assertFalse(DBHelper.getInstance(context).deleteDatabase(null));
		// After deletion the source reopens on a new database: Ida is gone until saved again.
		users.open();
		assertNull(users.getUser(9, "users"));
		users.saveUser(user(9, "Ida"), false, "users");
		assertEquals("Ida", users.getUser(9, "users").getName());
		users.close();
	}
}
