/*
 * Robolectric tests for the nightly reminder: AlarmReceiver is expected to schedule the next 22:00
 * through AlarmManager and to re-arm it on boot, and ServiceNotification to post a notification
 * that opens My5Activity unless today is marked finished in the default SharedPreferences. The
 * shadow AlarmManager exposes the next scheduled alarm, and times are compared in whole seconds.
 */
package com.velriza.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;

import com.velriza.my5.My5Activity;
import com.velriza.my5.My5FragmentPrays;
import com.velriza.my5.R;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

	private long armedAt() {
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		// -1 marks that no alarm is scheduled, which the cancel test checks for.
		return alarm == null ? -1 : alarm.triggerAtTime;
	}

	/**
	 * Builds the expected trigger, 22:00:00 on today plus the given days in the current default
	 * zone, in seconds; dividing by 1000 drops the milliseconds that Calendar.getInstance leaves
	 * in place.
	 */
	private static long at22(int daysFromToday) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, daysFromToday);
		cal.set(Calendar.HOUR_OF_DAY, 22);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		return cal.getTimeInMillis() / 1000;
	}

	@Test
	public void setAlarmArmsTheReminderAt22AndCancelAlarmRemovesIt() {
		// With false the expected trigger is tomorrow's 22:00 whatever the hour is now.
		AlarmReceiver.setAlarm(context, false);
		assertEquals(at22(1), armedAt() / 1000);
		AlarmReceiver.cancelAlarm(context);
		assertEquals(-1, armedAt());
	}

	@Test
	public void setAlarmForTodayIsTomorrowOnceItIs22() {
		TimeZone saved = TimeZone.getDefault();
		try {
			int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
			for (int localHour : new int[] { 12, 23 }) {
				// Picks a zone offset that makes the local hour localHour right now: at 05 UTC, 12
				// gives ((12-5+36)%24)-12 = 7, so UTC+7 reads 12:00, and 23 gives
				// ((23-5+36)%24)-12 = -6, so UTC-6 reads 23:00 on the day before. Adding 36 keeps
				// the sum positive and the offset stays within -12 to 11.
				int offset = ((localHour - utcHour + 36) % 24) - 12;
				TimeZone.setDefault(new SimpleTimeZone(offset * 3600000, "test"));
				AlarmReceiver.setAlarm(context, true);
				// Before 22 the reminder is due later today; at 23 today's time has passed, so it
				// moves to tomorrow. at22 runs in the same test zone, so both sides agree on the
				// day.
				assertEquals(at22(localHour < 22 ? 0 : 1), armedAt() / 1000);
			}
		} finally {
			// Restoring the default zone keeps later tests from running in the shifted one.
			TimeZone.setDefault(saved);
		}
	}

	@Test
	public void bootAndEveryDeliveryReArmTheReminder() {
		// setPackage limits the query to this app's own receivers, so the check shows the manifest
		// registers AlarmReceiver for the boot broadcast.
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName());
		boolean registered = false;
		for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(boot, 0))
			registered |= info.activityInfo.name.equals(AlarmReceiver.class.getName());
		assertTrue(registered);
		new AlarmReceiver().onReceive(context, boot);
		assertEquals(at22(1), armedAt() / 1000);
	}

	/**
	 * Marks a day as finished under the keys the fragment uses: one for the year and day, one for
	 * the year.
	 */
	private void finished(int year, int day) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(My5FragmentPrays.DAY_FINISH_MY_5 + year + "_" + day, true)
				.putBoolean(My5FragmentPrays.YEAR_FINISH_MY_5 + year, true).commit();
	}

	@Test
	public void theServiceNotifiesUnlessTodayIsFinishedAndTheNotificationOpensMy5() {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int today = cal.get(Calendar.DAY_OF_YEAR);
		// Finished on this day last year and on another day this year: tonight's reminder comes.
		finished(year - 1, today);
		// Day 1 has no earlier day in the same year, so day 2 is used as the other day.
		finished(year, today == 1 ? 2 : today - 1);
		// startCommand's arguments are the flags and the start id; each run builds a fresh
		// service.
		Robolectric.buildService(ServiceNotification.class).create().startCommand(0, 1);
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
		// The alarm starts the service, which arms tomorrow's reminder.
		assertEquals(at22(1), armedAt() / 1000);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals(context.getString(R.string.my_five_notification_title), shadowOf(notification).getContentTitle().toString());
		// The last of the saved intents is the screen that opens on top, so that one is checked.
		Intent[] opened = shadowOf(notification.contentIntent).getSavedIntents();
		Intent open = opened[opened.length - 1];
		assertEquals(My5Activity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromAlarm", false));
		// Creating the activity with this intent must log under its TAG, which shows the fromAlarm
		// extra is read at launch.
		Robolectric.buildActivity(My5Activity.class, open).create();
		boolean told = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("My5Activity"))
			told |= item.msg.contains("reminder");
		assertTrue(told);

		// Clearing the first notification lets the count below show that the second run posts
		// nothing.
		manager.cancelAll();
		// Now this year's key for today is set, so the service has to stay silent.
		finished(year, today);
		Robolectric.buildService(ServiceNotification.class).create().startCommand(0, 2);
		assertEquals(0, shadowOf(manager).getAllNotifications().size());
	}
}
