package org.vv.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class NotificationUtils {
    /**
     * set alarm settings
     *
     * @param context current
     * @param enable  true to schedule the reminder, false to cancel it
     */
    public static void setReminder(Context context, boolean enable) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Both branches build the same intent with request code 0, so cancel matches the alarm
        // that was scheduled.
        PendingIntent broadcastIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, NotificationReceiver.class),0);
        if (enable) {
            // first reminder in two days, then every two days
            long time = Calendar.getInstance().getTimeInMillis() + AlarmManager.INTERVAL_DAY * 2;
            // Inexact repeating lets the system shift delivery to batch alarms. RTC_WAKEUP wakes
            // the device.
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, time, AlarmManager.INTERVAL_DAY * 2, broadcastIntent);
        } else {
            alarmManager.cancel(broadcastIntent);
        }
    }
}
