/*
 * Formats a millisecond timestamp as a short label relative to now: clock time, a yesterday
 * prefix, a weekday, a day count or a date. Day and week boundaries come from a default-locale
 * Calendar, and the first case they match picks a SimpleDateFormat pattern. Any exception yields
 * an empty string.
 */
package com.velriza.util;

import android.content.Context;

import com.velriza.my5.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class RelativeTime {
	
	/**
	 * show_only_past_hour affects only past timestamps; when true, weekday and date labels add
	 * hour and minute and the day count is never used.
	 */
	public static String getRelativeTime(Context context, long _time, boolean show_only_past_hour) {

		// Ladda Tider
		try {

			long now = System.currentTimeMillis();

			Calendar cal = Calendar.getInstance(Locale.getDefault());

			// Truncates to local midnight; tomorrow and yesterday come from stepping this same
			// calendar one day forward, then two back.
			cal.clear(Calendar.MINUTE);
			cal.clear(Calendar.SECOND);
			cal.clear(Calendar.MILLISECOND);
			cal.set(Calendar.HOUR_OF_DAY, 0);

			long today = cal.getTimeInMillis();

			cal.add(Calendar.DAY_OF_YEAR, 1);

			long tomorrow = cal.getTimeInMillis();

			cal.add(Calendar.DAY_OF_YEAR, -2);

			long yesterday = cal.getTimeInMillis();

			String result = "";

			// Start of the current week (Monday) and of the next week
			cal = Calendar.getInstance(Locale.getDefault());

			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.clear(Calendar.MINUTE);
			cal.clear(Calendar.SECOND);
			cal.clear(Calendar.MILLISECOND);
			// Which Monday this gives depends on the locale's first day of week.
			cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

			long this_week_days = cal.getTimeInMillis();

			cal.add(Calendar.WEEK_OF_YEAR, 1);

			long next_week_days = cal.getTimeInMillis();

			SimpleDateFormat formatter = null;

			if (now > _time) {
				if (_time > today) {
					formatter = new SimpleDateFormat("HH':'mm", Locale.getDefault());
				} else if (today > _time && _time >= yesterday) {
					formatter = new SimpleDateFormat("'" + context.getString(R.string.yesterday) + ", ' HH':'mm", Locale.getDefault());
				} else if (today > _time && _time >= this_week_days && show_only_past_hour == false) {

					formatter = new SimpleDateFormat("EEEE", Locale.getDefault());

				} else if (today > _time && _time >= this_week_days) {

					formatter = new SimpleDateFormat("EEEE', 'HH':'mm", Locale.getDefault());

				} else if (show_only_past_hour == false) {

					// Within roughly a month: show the number of days
					if (now - _time < 2592000000L) {
						// Long division truncates before the float cast, so 2.9 elapsed days gives
						// 2 and the rounding changes nothing; the limit above is 30 days.
						int days = Math.round(((float) ((now - _time) / 86400000)));
						result = days + " " + context.getString(R.string.days);
					} else {
						formatter = new SimpleDateFormat("dd'/'MM'/'yy", Locale.getDefault());
					}

				} else {
					formatter = new SimpleDateFormat("dd MMM', 'HH':'mm", Locale.getDefault());
				}
			} else {
				// A timestamp equal to now also lands here.
				if (_time < tomorrow) {
					formatter = new SimpleDateFormat("HH':'mm", Locale.getDefault());
				} else if (_time < next_week_days) {
					formatter = new SimpleDateFormat("EEEE', 'HH':'mm", Locale.getDefault());
				} else {
					formatter = new SimpleDateFormat("dd MMM', 'HH':'mm", Locale.getDefault());
				}
			}

			// formatter is null only in the day-count case, where result already holds the text.
			if (formatter != null) {
				return formatter.format(_time);
			} else {
				return result;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}
	
}
