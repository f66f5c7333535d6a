/*
 * Puts every stored clock back into AlarmManager after the device boots, since its alarms are
 * cleared on reboot. setAlarmTime loads all clocks. startClock turns each open clock into one
 * alarm per selected weekday. For each weekday, setClock moves the clock's time to that day's next
 * occurrence and then registers a one-shot or weekly alarm aimed at AlarmReceiver, with the clock
 * id as an extra.
 */
package org.vv.voa;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.vv.dao.DBManager;
import org.vv.vo.Clock;

public class SystemBootReceiver extends BroadcastReceiver {
	private static final String TAG = "SystemBootReceiver";
	/**
	 * 7*24*3600*1000 = 604,800,000 ms, one week, which still fits in an int before it widens to
	 * long.
	 */
	private final static long weekMillisSecond = 7 * 24 * 3600 * 1000;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			Log.d(TAG, "receive Intent.ACTION_BOOT_COMPLETED, reset alarm times");
			setAlarmTime(context);
		}
	}

	private void setAlarmTime(Context context) {
		DBManager.getInstance().init(context);
		ArrayList<Clock> allClock = DBManager.getInstance().getAllClock();
		for (final Clock clock : allClock) {
			startClock(context, clock);
		}
		DBManager.getInstance().closeDB();
	}

	public void setOnceClock(Context context, long startMillis, int clockId,
			int id) {
		Log.d(TAG, "start once alarm clock id=" + id + " startMillis="
				+ startMillis);
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra("clockId", clockId);
		// The request code keeps one PendingIntent per clock and weekday. FLAG_UPDATE_CURRENT
		// reuses a matching one and refreshes its clockId extra.
		PendingIntent p = PendingIntent.getBroadcast(context, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, startMillis, p);
	}

	public void setRepeatClock(Context context, long startMillis,
			long repeatMillis, int clockId, int id) {
		Log.d(TAG, "start repeat alarm clock id=" + id + " startMillis="
				+ startMillis);
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra("clockId", clockId);
		PendingIntent p = PendingIntent.getBroadcast(context, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// Fires first at wall-clock time startMillis, waking the device, and then every
		// repeatMillis after that.
		am.setRepeating(AlarmManager.RTC_WAKEUP, startMillis, repeatMillis, p);
	}

	public void startClock(Context context, Clock clock) {
		if (clock.isOpen()) {
			if (clock.isOpen()) {
				if (clock.isMon()) {
					setClock(context, clock, Calendar.MONDAY);
				}
				if (clock.isTue()) {
					setClock(context, clock, Calendar.TUESDAY);
				}
				if (clock.isWed()) {
					setClock(context, clock, Calendar.WEDNESDAY);
				}
				if (clock.isThu()) {
					setClock(context, clock, Calendar.THURSDAY);
				}
				if (clock.isFri()) {
					setClock(context, clock, Calendar.FRIDAY);
				}
				if (clock.isSat()) {
					setClock(context, clock, Calendar.SATURDAY);
				}
				if (clock.isSun()) {
					setClock(context, clock, Calendar.SUNDAY);
				}
			}
		}
	}

	private void setClock(Context context, Clock clock, int dayOfWeek) {
		// Must run first, because it overwrites the clock's alarm time that the calls below read.
		// Hour and minute survive the rewrite, so later weekdays for the same clock are still
		// computed correctly.
		nearestDayOfWeek(clock, dayOfWeek);
		// Gives each weekday its own request code. For example, Monday (Calendar.MONDAY is 2) with
		// clock 7 gives 200007.
		int id = dayOfWeek * 100000 + clock.getId();
		if (clock.isRepeat()) {
			setRepeatClock(context, clock.getAlarmTime(), weekMillisSecond,
					clock.getId(), id);
		} else {
			setOnceClock(context, clock.getAlarmTime(), clock.getId(), id);
		}
	}

	/**
	 * Places the stored hour and minute on dayOfWeek within the current week. If that moment has
	 * already passed, it moves one week ahead: a Monday 08:00 clock checked on Tuesday lands on
	 * next Monday 08:00.
	 */
	public void nearestDayOfWeek(Clock clock, int dayOfWeek) {
		Calendar alarmTimeCalendar = Calendar.getInstance(Locale.getDefault());
		alarmTimeCalendar.setTimeInMillis(clock.getAlarmTime());
		int hour = alarmTimeCalendar.get(Calendar.HOUR_OF_DAY);
		int minute = alarmTimeCalendar.get(Calendar.MINUTE);

		Calendar c = Calendar.getInstance(Locale.getDefault());
		c.set(Calendar.DAY_OF_WEEK, dayOfWeek);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		Calendar currentCalendar = Calendar.getInstance(Locale.getDefault());
		if (c.getTimeInMillis() < currentCalendar.getTimeInMillis()) {
			c.add(Calendar.DAY_OF_MONTH, 7);
		}
		// Seconds and milliseconds are zeroed only after the past-time check, so that check still
		// carries the current seconds.
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		clock.setAlarmTime(c.getTimeInMillis());
	}
}
