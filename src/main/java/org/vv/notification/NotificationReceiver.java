/*
 * Shows a reminder notification each time this broadcast arrives. Its text is a random word pair
 * from WordsLoader, with the "en" value above the "ch" value, and tapping it opens MainActivity as
 * a fresh task.
 */
package org.vv.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.HashMap;
import java.util.Random;

import org.vv.data.WordsLoader;
import org.vv.voa.MainActivity;
import org.vv.voa.R;

public class NotificationReceiver extends BroadcastReceiver {
    /**
     * Must match the id of the channel created below; on Android 8.0 and later, a notification
     * posted to a channel that doesn't exist is not shown.
     */
    private String NOTIFICATION_CHANNEL_ID = "VOA_01";

    /**
     * receive notification broadcast and show notification
     *
     * @param context current
     * @param intent  action
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        initNotification(context);
    }

    private void initNotification(Context context) {
        HashMap<String, String> randomWord = new WordsLoader().getRandomWords();
        Intent launchIntent = new Intent(context, MainActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_CANCEL_CURRENT cancels any earlier intent with request code 0 and builds a new one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setShowWhen(false)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(randomWord.get("en") + "\n" + randomWord.get("ch"))
                .setContentIntent(contentIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "VOA ENGLISH", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("IT'S TIME FOR ENGLISH");
            manager.createNotificationChannel(channel);
        }
        // nextInt(10000) + 5000 gives an id from 5000 to 14999, so a new reminder usually sits
        // beside an older one rather than replacing it.
        manager.notify(new Random().nextInt(10000) + 5000, builder.build());
    }
}
