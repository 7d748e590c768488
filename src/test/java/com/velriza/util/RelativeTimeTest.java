package com.velriza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Utils.getDatestamp takes seconds and reads them through RelativeTime.
 */
@RunWith(RobolectricTestRunner.class)
public class RelativeTimeTest {

	private static final long DAY = 86400000L;

	private final Context context = RuntimeEnvironment.getApplication();

	private String datestamp(long millis) {
		return Utils.getDatestamp(context, millis / 1000);
	}

	private static String format(String pattern, long millis) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(millis / 1000 * 1000);
	}

	@Test
	public void eachBranchOfTheRelativeDate() {
		long now = System.currentTimeMillis();
		Calendar midnight = Calendar.getInstance();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		long today = midnight.getTimeInMillis();

		// Today, and a time later today: the clock time.
		assertEquals(format("HH:mm", now - 60000), datestamp(now - 60000));
		assertEquals(format("HH:mm", now + 60000), datestamp(now + 60000));
		// Yesterday.
		String yesterday = datestamp(today - 3600000);
		assertTrue(yesterday, yesterday.startsWith(context.getString(com.velriza.my5.R.string.yesterday)) && yesterday.endsWith("23:00"));
		// Earlier this week: the weekday, once the week's Monday lies before the day before
		// yesterday; otherwise the day count.
		long twoDaysAgo = today - 2 * DAY + 3600000;
		int weekday = midnight.get(Calendar.DAY_OF_WEEK);
		boolean thisWeek = weekday >= Calendar.WEDNESDAY;
		assertEquals(thisWeek ? format("EEEE", twoDaysAgo) : (now - twoDaysAgo) / DAY + " days", datestamp(twoDaysAgo));
		// Within 30 days: the day count; older: the date.
		assertEquals("10 days", datestamp(now - 10 * DAY));
		assertEquals(format("dd/MM/yy", now - 40 * DAY), datestamp(now - 40 * DAY));
	}
}
