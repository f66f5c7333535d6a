/*
 * Shows the alarm to the user when a scheduled broadcast fires: onReceive looks up the clock whose
 * id the scheduler put in the intent and passes its message, sound and vibrate setting to
 * notifyUpdate, which posts one insistent notification that opens MainActivity.
 */
package org.vv.voa;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import androidx.core.app.NotificationCompat;
import android.util.Log;

import org.vv.dao.DBManager;
import org.vv.vo.Clock;

public class AlarmReceiver extends BroadcastReceiver {

	private static final String TAG = "AlarmReceiver";
	/**
	 * Used both as the notification id and as the PendingIntent request code, so each new alarm
	 * replaces the previous notification.
	 */
	private static final int NOTIFICATION_ID = 2102022;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "收到闹钟广播");
		// -1 marks an intent with no clock id, and then nothing is shown.
		int clockId = intent.getIntExtra("clockId", -1);
		Log.d(TAG, "intent---clockId =" + clockId);
		if (clockId != -1) {
			DBManager.getInstance().init(context);
			Clock clock = DBManager.getInstance().getClock(clockId);
			String message = clock.getMsg();
			// Only an empty message falls back to the default reminder text.
			if ("".equals(message)) {
				message = "闹铃提醒";
			}
			notifyUpdate(context, message, clock.getAlarmMusic(),
					clock.isVibrate());
		} else {
			Log.d(TAG, "intent---clockId ==-1");
		}
	}

	private void notifyUpdate(Context context, String message, String alarmMusic,
			boolean vibrate) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setAutoCancel(false);
		builder.setContentTitle("VOA 每日英语");
		builder.setContentText(message);
		builder.setSmallIcon(R.drawable.ic_lock_idle_alarm);
		builder.setWhen(System.currentTimeMillis());
		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_launcher);
		builder.setLargeIcon(largeIcon);
		builder.setContentInfo("闹钟提醒");

		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClass(context, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this request code, so tapping
		// always uses the intent built here.
		PendingIntent pi = PendingIntent.getActivity(context, NOTIFICATION_ID,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);
		builder.setContentIntent(pi);

		Notification notification = builder.build();
		// 设置响铃声或震动
		notification.sound=Uri.parse(alarmMusic);
		// The sound is always set from the stored URI string, while vibration is added only when
		// the clock asks for it.
		if(vibrate){
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		notification.ledARGB = Color.GREEN;
		notification.ledOnMS = 300;
		notification.ledOffMS = 1000;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		// INSISTENT repeats the sound until the user dismisses or opens the notification.
		// AUTO_CANCEL is set after build, so tapping removes the notification despite
		// setAutoCancel(false).
		notification.flags |= Notification.FLAG_INSISTENT;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notificationManager.notify(NOTIFICATION_ID, notification);
	}
}
