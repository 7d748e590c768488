package com.velriza.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.amplitude.api.Amplitude;
import com.velriza.my5.My5Activity;
import com.velriza.my5.My5FragmentPrays;
import com.velriza.my5.R;

import java.util.Calendar;

/**
 * Started by the alarm. It posts the reminder unless today's five are finished (today's and this
 * year's finish flags both set), arms the next day's alarm, then stops itself.
 */
public class ServiceNotification extends Service {
	
	private SharedPreferences prefs;
	private PowerManager.WakeLock mWakeLock;

    /**
     * Simply return null, since our Service will not be communicating with
     * any other components. It just does its work silently.
     */
    @Override
    public IBinder onBind(Intent intent) {
      return null;
    }
    
    /**
     * Called by the system when the service is started; the work is done
     * in handleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	handleIntent(intent);
        return START_NOT_STICKY;
    }
    @Override
    public void onDestroy() {
  	  // The lock is taken in handleIntent. The null check covers a destroy before any intent was
  	  // handled.
  	  if(mWakeLock != null) {
        	mWakeLock.release();
     }
   	super.onDestroy();
    }
    
    private void handleIntent(Intent intent) {
    	// obtain the wake lock
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the preferences are read and the
        // notification is posted.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My5");
        mWakeLock.acquire();
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Calendar cal = Calendar.getInstance();
		int day_today = cal.get(Calendar.DAY_OF_YEAR);
		int year_today = cal.get(Calendar.YEAR);
		// The day key holds the year and the day of year. For example, 14 February 2026 gives
		// "day_finish_my_5_2026_45", so a flag set on day 45 of another year does not match.
		if (!prefs.getBoolean(My5FragmentPrays.DAY_FINISH_MY_5 + year_today + "_" + day_today, false) || 
				!prefs.getBoolean(My5FragmentPrays.YEAR_FINISH_MY_5 + year_today, false)) {
			notifyAlarm();
		}
		// The alarm starts this service, not AlarmReceiver, so the next reminder is armed here.
		AlarmReceiver.setAlarm(this, false);
		// The wake lock is released in onDestroy, which follows this stop.
		stopSelf();
    }
    
    private void notifyAlarm() {
    	createNotification();
    }
    
    private void createNotification() {
        Intent resultIntent = new Intent(this, My5Activity.class);
		// Lets My5Activity tell that it was opened from this reminder.
		resultIntent.putExtra("fromAlarm", true);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Adds the activity's declared parents to the back stack, so Back from the opened screen
        // goes up instead of leaving the app.
        stackBuilder.addParentStack(My5Activity.class);
        stackBuilder.addNextIntent(resultIntent);
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with request code 0, so the current
        // extras are used.
        PendingIntent contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_stat_my5_5)
						.setWhen(System.currentTimeMillis())
						.setAutoCancel(true)
						.setLights(Color.RED, 1500, 1500)
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                        .setContentTitle(getString(R.string.my_five_notification_title))
                        .setContentText(getString(R.string.my_five_notification))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(getString(R.string.my_five_notification))
                                .setBigContentTitle(getString(R.string.my_five_notification_title)));
		mBuilder.setContentIntent(contentIntent);
		NotificationManager mNotificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 0 makes a new reminder replace the previous one instead of adding another.
		mNotificationManager.notify(0, mBuilder.build());
		Amplitude.logEvent("Show notification alarm");
    }
}
