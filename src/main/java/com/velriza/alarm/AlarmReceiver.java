package com.velriza.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.amplitude.api.Amplitude;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {
	
	/**
	 * Constructor
	 */
	public AlarmReceiver() {
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Every delivery (a boot) reschedules the reminder for 22:00 the next day. After that
		// ServiceNotification re-arms it each night, so the reminder recurs daily.
		setAlarm(context, false);
	}

	public static void setAlarm(Context context, boolean today){
		if (context != null) {
			// Find the alarm manager
	        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	        // Find Intent
	        Intent i = new Intent(context, ServiceNotification.class);
	        // Request code 0 and the same ServiceNotification intent give the same PendingIntent
	        // each time, so cancel removes any earlier alarm and only one stays pending.
	        PendingIntent pi = PendingIntent.getService(context, 0, i, 0);
	        am.cancel(pi);
	        // Set the alarm to fire
	        Calendar calendar = Calendar.getInstance();
	        // today=false always targets tomorrow. With today=true, 21:30 gives 22:00 today, but
	        // 23:15 moves to 22:00 tomorrow.
	        if (!today) {
	        	calendar.add(Calendar.DAY_OF_YEAR, 1);
	        }else{
		        int hour_now = calendar.get(Calendar.HOUR_OF_DAY);
		        if (hour_now >= 22) {
		        	calendar.add(Calendar.DAY_OF_YEAR, 1);
		        }
	        }
	        calendar.set(Calendar.HOUR_OF_DAY, 22);
	        calendar.set(Calendar.MINUTE, 0);
	        calendar.set(Calendar.SECOND, 0);
	        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
	        Amplitude.logEvent("Set alarm");
		}
	}
	
	/**
	 * Builds the same intent and request code as setAlarm, so this matches and cancels that alarm.
	 */
	public static void cancelAlarm(Context context) {
		if (context != null) {
			// Find the alarm manager
	        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	        // Find Intent
	        Intent i = new Intent(context, ServiceNotification.class);
	        PendingIntent pi = PendingIntent.getService(context, 0, i, 0);
	        am.cancel(pi);
	    }
	}
}
