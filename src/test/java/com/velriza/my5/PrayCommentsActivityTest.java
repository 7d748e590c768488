/*
 * Robolectric tests of PrayCommentsActivity, the screen that shows one pray as a list header
 * followed by its comments. Each test opens the screen in one of three ways: through the main
 * screen's comment button (openFromFive), from "prayId" and "commentId" extras (openById), or from
 * a Pray parcel built in the test. It then acts on the screen or on the server, and checks the
 * result on both sides. serverComments and comment talk to the server directly, outside the
 * screen, so tests can seed comments and check what actually arrived. The returned-pray tests
 * check which comments come back in the result Intent.
 */
package com.velriza.my5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velriza.net.Connection;
import com.velriza.obj.Comment;
import com.velriza.obj.Pray;
import com.velriza.obj.User;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * startApp, pager, page, cached, text, token, serverPray, runUntil, advance and app are inherited
 * from AppRun; none is declared here.
 */
@RunWith(RobolectricTestRunner.class)
public class PrayCommentsActivityTest extends AppRun {

	/**
	 * A Spanish pray of the stand-in's data, with comments 1001 (English) and 1002 (Spanish).
	 */
	private static final long SPANISH_PRAY = 101;

	private static JsonArray serverComments(long prayId) throws Exception {
		// The server's comment array for the pray; tests read its last index as the newest
		// comment, so they rely on the server listing comments oldest first.
		return serverPray(prayId).getAsJsonArray("comments");
	}

	private static JsonObject comment(long prayId, String content) throws Exception {
		// Posts straight to the server with the stored token, outside the screen, so a pray can be
		// given a known number of comments; callers run startApp first so token() is set.
		HashMap<String, String> data = new HashMap<>();
		data.put("token", token());
		data.put("content", content);
		return JsonParser.parseString(Connection.postMethod("https://api.service.example/pray/" + prayId + "/comment", data, "POST", null))
				.getAsJsonObject();
	}

	private static PrayCommentsActivity openById(long prayId, long commentId) {
		// Only the two ids travel in the Intent, without a Pray parcel, so whatever the screen
		// shows has to come from the server; a commentId of 0 is what tests pass when they do not
		// check scrolling.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrayCommentsActivity.class)
				.putExtra("prayId", prayId).putExtra("commentId", commentId);
		// setup() runs create, start and resume, so the views and any work started in them exist
		// when this returns.
		return Robolectric.buildActivity(PrayCommentsActivity.class, intent).setup().get();
	}

	private static ListView list(Activity activity) {
		// Row 0 of this list is the pray header, so comment n sits at position n.
		return (ListView) activity.findViewById(R.id.listViewPrayComments);
	}

	private static void send(PrayCommentsActivity activity, String text) {
		((EditText) activity.findViewById(R.id.editTextSendComment)).setText(text);
		activity.findViewById(R.id.imageButtonSendComment).performClick();
	}

	/**
	 * The comments screen opened from the five's comment button.
	 */
	private PrayCommentsActivity openFromFive(Pray[] shown, boolean registered) throws Exception {
		// Page 0 of the pager is the first pray of the five.
		ViewPager pager = pager(startApp());
		View page = page(pager, 0);
		page.findViewById(R.id.btnPrayRepray).performClick();
		// The pray on page 0 is taken as the first cached entry; shown is a one-slot array so the
		// caller gets this pray back along with the activity.
		shown[0] = cached("my_five").get(0);
		// Five seeded comments make the header-plus-comments count 6 and give the returned pray
		// enough comments for the last-two rule.
		for (int i = 1; i <= 5; i++)
			comment(shown[0].getId(), "comment " + i);
		page.findViewById(R.id.buttonComment).performClick();
		// The main screen's request to start the comments screen is only recorded by the shadow;
		// the test builds the activity itself from that same Intent below.
		Intent intent = shadowOf(app.get()).getNextStartedActivity();
		assertEquals(PrayCommentsActivity.class.getName(), intent.getComponent().getClassName());
		// The token is dropped after the Intent is captured, so the screen still gets the pray
		// from the main screen but then sees a user who is not signed in.
		if (!registered)
			BaseActivity.getPrefs(app.get()).edit().remove("Token").commit();
		return Robolectric.buildActivity(PrayCommentsActivity.class, intent).setup().get();
	}

	@Test
	public void commentsFromAPraySendAndReturnTheLastTwo() throws Exception {
		Pray[] shown = new Pray[1];
		PrayCommentsActivity activity = openFromFive(shown, true);
		// The header shows the pray's author, and the title is sharePrayTitle formatted with that
		// same name.
		assertEquals(shown[0].getUser().getName(), text(activity.getWindow().getDecorView(), R.id.textName));
		assertEquals(activity.getString(R.string.sharePrayTitle, shown[0].getUser().getName()), activity.getTitle().toString());
		// The header, then the five comments from the server.
		assertTrue(runUntil(() -> list(activity).getCount() == 6));

		// A blank send must add nothing: the count of 6 waited for below is the five seeded
		// comments plus only the second send.
		send(activity, "   ");
		send(activity, " Praying for you ");
		assertTrue(runUntil(() -> serverComments(shown[0].getId()).size() == 6));
		// The stored content has lost its surrounding spaces, and it is the newest comment at
		// index 5.
		assertEquals("Praying for you", serverComments(shown[0].getId()).get(5).getAsJsonObject().get("content").getAsString());
		// The box is emptied once a comment is sent.
		assertEquals("", ((EditText) activity.findViewById(R.id.editTextSendComment)).getText().toString());

		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		Pray back = shadowOf(activity).getResultIntent().getParcelableExtra("pray");
		assertEquals(shown[0].getId(), back.getId());
		// Worked example: the pray has six comments (comment 1 to 5, then the new one), and only
		// the last two come back, in order "comment 5" then "Praying for you".
		assertEquals(2, back.getComments().size());
		assertEquals("comment 5", back.getComments().get(0).getContent());
		assertEquals("Praying for you", back.getComments().get(1).getContent());
	}

	@Test
	public void anUnregisteredCommentSignsInThenIsSent() throws Exception {
		Pray[] shown = new Pray[1];
		// Opened with the token removed, so the send has to sign in before it can post.
		PrayCommentsActivity activity = openFromFive(shown, false);
		send(activity, "After sign-in");
		// Both conditions are needed: a token must now exist, and the comment must have reached
		// the server under it.
		assertTrue(runUntil(() -> token() != null && serverComments(shown[0].getId()).size() == 6));
		assertEquals("After sign-in", serverComments(shown[0].getId()).get(5).getAsJsonObject().get("content").getAsString());
	}

	@Test
	public void commentsFromAnIdComeFromTheServerAndScrollToTheComment() throws Exception {
		startApp();
		// Thirty comments are added after the pray's two existing ones, so 1001 and 1002 stay
		// first in oldest-first order.
		for (int i = 1; i <= 30; i++)
			comment(SPANISH_PRAY, "comment " + i);
		PrayCommentsActivity activity = openById(SPANISH_PRAY, 1002);
		// The header and the pray's 32 comments.
		assertTrue(runUntil(() -> list(activity).getCount() == 33));
		assertEquals("María García", text(activity.getWindow().getDecorView(), R.id.textName));
		// The mention is a link.
		Spanned content = (Spanned) ((TextView) activity.getWindow().getDecorView().findViewById(R.id.Pray)).getText();
		// The mention is six characters long, so the range at to at+6 covers exactly it, and
		// exactly one ClickableSpan must lie on it.
		int at = content.toString().indexOf("@johns");
		assertEquals(1, content.getSpans(at, at + 6, ClickableSpan.class).length);
		// Lets 100 ms of queued work run, so the scroll to the comment is done before the
		// selection is read.
		advance(100);
		// The header is row 0, and comment 1002 is the second comment.
		assertEquals(2, list(activity).getSelectedItemPosition());
	}

	@Test
	public void aPrayTheServerDoesNotKnowLeavesTheScreenOpen() throws Exception {
		startApp();
		// Pray 999 is not in the server's data, so the server answers its fetch with 404.
		PrayCommentsActivity activity = openById(999, 0);
		// The refresh header hides when GetPrayFromServer has ended.
		assertTrue(runUntil(() -> !activity.findViewById(R.id.ptr_text).isShown()));
		// A failed fetch must leave the screen open rather than finish it.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void translatesThePrayAndAComment() throws Exception {
		startApp();
		PrayCommentsActivity activity = openById(SPANISH_PRAY, 0);
		// 3 rows: the header plus comments 1001 and 1002.
		assertTrue(runUntil(() -> list(activity).getCount() == 3));
		View header = activity.getWindow().getDecorView();
		String content = text(header, R.id.Pray);
		header.findViewById(R.id.buttonTranslate).performClick();
		// The expected text is the untranslated content with the server's "[en] " mark added in
		// front, so the request must ask for English and the header must show the answer.
		assertTrue(runUntil(() -> ("[en] " + content).equals(text(activity.getWindow().getDecorView(), R.id.Pray))));

		// The Spanish comment is the second; its row shows the translate button.
		View row = list(activity).getAdapter().getView(2, null, list(activity));
		assertEquals(View.VISIBLE, row.findViewById(R.id.buttonTranslateComment).getVisibility());
		row.findViewById(R.id.buttonTranslateComment).performClick();
		assertTrue(runUntil(() -> text(list(activity).getAdapter().getView(2, null, list(activity)), R.id.txtComment)
				.equals("[en] Mucha fuerza, estamos contigo.")));
	}

	@Test
	public void thankCommentMarksItOnTheServer() throws Exception {
		startApp();
		PrayCommentsActivity activity = openById(SPANISH_PRAY, 0);
		// ThankComment posts only once the pray has come.
		assertTrue(runUntil(() -> list(activity).getCount() == 3));
		// ThankComment is an inner class, so it needs an enclosing activity (activity.new); its
		// argument is the comment id as a string.
		Connection.executeAsyncTask(activity.new ThankComment(), "1001");
		assertTrue(runUntil(() -> serverComments(SPANISH_PRAY).get(0).getAsJsonObject().get("is_thanked").getAsBoolean()));
		// Comment 1002 at index 1 stays unthanked, which shows that the id picks which comment is
		// marked.
		assertFalse(serverComments(SPANISH_PRAY).get(1).getAsJsonObject().get("is_thanked").getAsBoolean());
	}

	@Test
	public void sendCommentBuildsTheBodyFromTheSavedContent() {
		SharedPreferences prefs = BaseActivity.getPrefs(RuntimeEnvironment.getApplication());
		// Without a saved "content" entry the body holds only the token; this relies on the
		// preferences of this test having no such entry yet.
		HashMap<String, String> body = PrayCommentsActivity.sendComment(prefs, "t1");
		assertEquals(1, body.size());
		assertEquals("t1", body.get("token"));
		prefs.edit().putString("content", "saved text").commit();
		// Once "content" is saved, sendComment copies it into the body under the same key.
		assertEquals("saved text", PrayCommentsActivity.sendComment(prefs, "t1").get("content"));
	}

	@Test
	public void aCommentThatFailsToPostComesBackToTheBox() throws Exception {
		// A token is stored so the screen treats the user as signed in; the server does not know
		// "t", and it does not know pray 999 either, so the post fails.
		BaseActivity.getPrefs(RuntimeEnvironment.getApplication()).edit().putString("Token", "t").commit();
		User user = new User();
		user.setName("Someone");
		// A pray the server does not know.
		Pray pray = new Pray(999, false, 0, "text", user, null, false, false, false, null, "en", null, 0, new ArrayList<Comment>(), false);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrayCommentsActivity.class).putExtra("pray", pray);
		PrayCommentsActivity activity = Robolectric.buildActivity(PrayCommentsActivity.class, intent).setup().get();
		send(activity, "Not lost");
		// The box is emptied when the comment is sent, so the text showing again means the failed
		// comment was put back rather than dropped.
		assertTrue(runUntil(() -> "Not lost".equals(((EditText) activity.findViewById(R.id.editTextSendComment)).getText().toString())));
		// Only the header row: a comment that failed to post is not added to the list.
		assertEquals(1, list(activity).getCount());
	}

	@Test
	public void setIntentKeepsTheLastTwoOfFiveOrMoreCommentsOfItsOwnPray() {
		// Both screens are open before either returns its pray.
		HashMap<Integer, PrayCommentsActivity> screens = new HashMap<>();
		// Counts 4 and 5 sit on either side of the five-comment threshold; building both screens
		// first means each setIntent must return its own pray, not that of the last screen built.
		for (int count : new int[] { 4, 5 }) {
			User user = new User();
			user.setName("Someone");
			ArrayList<Comment> comments = new ArrayList<>();
			for (int i = 1; i <= count; i++)
				comments.add(new Comment(i, 1, i, user, "c" + i, "en", false, false));
			Pray pray = new Pray(1, false, 0, "text", user, null, false, false, false, null, "en", null, 0, comments, false);
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrayCommentsActivity.class).putExtra("pray", pray);
			screens.put(count, Robolectric.buildActivity(PrayCommentsActivity.class, intent).setup().get());
		}
		for (int count : new int[] { 4, 5 }) {
			PrayCommentsActivity activity = screens.get(count);
			// Called directly to set the result Intent without pressing back.
			activity.setIntent();
			ArrayList<Comment> back = ((Pray) shadowOf(activity).getResultIntent().getParcelableExtra("pray")).getComments();
			// Worked example: with 5 comments only c4 and c5 come back, oldest first; with 4, all
			// of c1 to c4 come back.
			assertEquals(count == 5 ? 2 : 4, back.size());
			assertEquals("c" + count, back.get(back.size() - 1).getContent());
			assertEquals("c" + (count == 5 ? 4 : 1), back.get(0).getContent());
		}
	}
}
