/*
 * Plays a stored mp3 for one item in the background and reports its state through broadcasts and
 * an ongoing notification. Commands arrive as intents to onStartCommand and are keyed by the int
 * extra "msg". Bound clients reach the same instance through MediaPlayerBinder for position,
 * duration and the sleep timer. A worker thread started in onCreate broadcasts the position about
 * once a second until onDestroy sets isStop. When a track ends, onCompletion picks the next item
 * from the shared Commons.playList and Commons.currentPosition according to Commons.playMode and
 * the auto_play preference, while a call-state listener and a TimerTool sleep timer can pause
 * playback.
 */
package org.vv.voa;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import org.vv.business.TimerTool;
import org.vv.data.Commons;
import org.vv.vo.Catelog;

public class MediaPlayerService extends Service implements Runnable, MediaPlayer.OnCompletionListener {
    private final static String TAG = "MediaPlayerService";

    /**
     * Created in onCreate and set to null in onDestroy after release. The worker thread also sets
     * it to null when a call on it throws IllegalStateException.
     */
    private MediaPlayer mediaPlayer;
    private final IBinder binder = new MediaPlayerBinder();
    /**
     * The item being played or last chosen, set by the PLAYNEW and SET_CATELOG commands and by
     * onCompletion. While it is null, several commands skip their broadcast and the getters return
     * 0.
     */
    private Catelog catelog = null;
    /**
     * Only the RINGING state acts, pausing the player if it is playing, and the other two states
     * only log. Nothing here resumes playback after the call.
     */
    PhoneStateListener listener = new PhoneStateListener() {


        @SuppressLint("LongLogTag")
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.i("", "挂断");
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.i("", "接听");
                    break;
                case TelephonyManager.CALL_STATE_RINGING: //电话等待接听
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                        }
                    }
                    break;
            }
        }
    };
    /**
     * volatile because onDestroy writes it on the main thread and the worker loop in run reads it
     * on its own thread.
     */
    private volatile boolean isStop = false;

    /**
     * Hands out the service instance itself, so bound clients call its public methods directly on
     * it.
     */
    public class MediaPlayerBinder extends Binder {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate()");

        // notifyUpdate uses notificationManager, so it must be set first. The first notification
        // shows the placeholder text and the pause icon, because catelog and mediaPlayer are both
        // still null at this point.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notifyUpdate();

        // On a fresh instance the field is null, so the first branch runs and registers this
        // service for completion callbacks.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(this);
        } else {
            mediaPlayer.reset();
        }

        // Call-state listening is registered only on API 28 and up, so on lower versions a ringing
        // call does not pause playback.
        if (Build.VERSION.SDK_INT >= 28) {
            TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        // Starts the progress loop in run, with the service itself passed as the Runnable.
        new Thread(this).start();
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "flags = " + flags + " startId = " + startId);

        // The system passes a null intent when it restarts a sticky service, and in that case the
        // service stops instead of resuming.
        if (intent == null) {
            //停止服务，方法onDestroy()会被调用
            this.stopSelf();
            return START_STICKY_COMPATIBILITY;
        }

        // Each command reads its own extras: the item travels as a Serializable under "catelog"
        // and a seek target under "progress".
        int msg = intent.getIntExtra("msg", -1);
        switch (msg) {
            // play() returns without playing when the item has no sound flag or its file is
            // missing, but the START broadcast and the notification refresh still go out.
            case Commons.MEDIA_PLAYER_PLAYNEW: //play；播放新内容
                catelog = (Catelog) intent.getSerializableExtra("catelog");
                if (catelog != null) {
                    play();
                    sendBroadcast(catelog.getId(), 0, 0, Commons.BROADCAST_MSG_MEDIA_PLAYER_START);
                    notifyUpdate();
                }
                break;

            // Resumes the loaded player from where it paused without reloading the file. total and
            // progress are sent as 0, and the update loop supplies the real numbers.
            case Commons.MEDIA_PLAYER_PLAY: //replay
                if (catelog != null) {
                    mediaPlayer.start();
                    sendBroadcast(catelog.getId(), 0, 0, Commons.BROADCAST_MSG_MEDIA_PLAYER_START);
                    notifyUpdate();
                }
                break;

            // Pauses even when no item is set. The broadcast needs an id, so it is skipped in that
            // case, but the notification still refreshes to the pause icon.
            case Commons.MEDIA_PLAYER_PAUSE: //暂停播放
                mediaPlayer.pause();
                if (catelog != null) {
                    sendBroadcast(catelog.getId(), 0, 0, Commons.BROADCAST_MSG_MEDIA_PLAYER_PAUSE);
                }
                notifyUpdate();
                break;

            // setPlayProgress ignores the seek unless the player is playing, so a seek sent while
            // paused has no effect.
            case Commons.MEDIA_PLAYER_SET_PROGRESS: //移动(从当前)播放位置
                int progress = intent.getIntExtra("progress", 0);
                setPlayProgress(progress);
                break;

            // The seek to 0 takes effect only if the player is playing. reset then returns the
            // player to the idle state and drops the loaded file, so a new PLAYNEW is needed to
            // play again.
            case Commons.MEDIA_PLAYER_STOP: //完全停止，不能恢复
                setPlayProgress(0);
                mediaPlayer.reset();
                if (catelog != null) {
                    sendBroadcast(catelog.getId(), 0, 0, Commons.BROADCAST_MSG_MEDIA_PLAYER_STOP);
                    notifyUpdate();
                }
                break;

            // Only records the item; nothing plays, and no broadcast or notification is sent.
            case Commons.MEDIA_PLAYER_SET_CATELOG:
                this.catelog = (Catelog) intent.getSerializableExtra("catelog");
                break;
        }

        // For apps targeting API 5 and up, the base method returns START_STICKY, so the system may
        // later restart the service with the null intent handled above.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Resets the player, then loads <id>.mp3 from the app's internal files directory and prepares
     * it synchronously before starting. For example, an item with id 42 plays files/42.mp3. A
     * missing file or a failing setDataSource or prepare leaves the player reset and silent.
     */
    private void play() {
        if (catelog != null && catelog.isHasSound()) {
            mediaPlayer.reset();
            File file = new File(getFilesDir(), catelog.getId() + ".mp3");
            if (!file.exists()) {
                return;
            }
            try {
                mediaPlayer.setDataSource(file.getAbsolutePath());
                mediaPlayer.prepare();
            } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
                e.printStackTrace();
                return;
            }

            mediaPlayer.start();
        }
    }

    /**
     * The position is in milliseconds, as MediaPlayer.seekTo takes it.
     */
    public void setPlayProgress(int position) {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.seekTo(position);
        }
    }

    @Override
    public void onDestroy() {
        // Set first so the worker loop ends at its next check, up to about a second later.
        isStop = true;
        super.onDestroy();
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (Build.VERSION.SDK_INT >= 28) {
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(listener, PhoneStateListener.LISTEN_NONE);
        }
        // A pending sleep timer would otherwise fire on the released player.
        cancelPauseClock();
        // Removes the ongoing notification, which the user cannot dismiss because of
        // FLAG_NO_CLEAR.
        notificationManager.cancel(NOTIFY_ID);
        Log.d(TAG, "onDestroy()");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Every state change and the progress tick go out under this one action, and state tells
     * receivers which one it is. total and progress are non-zero only on the update tick sent from
     * run.
     */
    private void sendBroadcast(int id, int total, int progress, int state) {
        Intent intent = new Intent();
        intent.setAction(Commons.MEDIAPLAY_RECEIVER);
        intent.putExtra("catelogId", id);
        intent.putExtra("total", total);
        intent.putExtra("progress", progress);
        intent.putExtra("state", state);
        MediaPlayerService.this.sendBroadcast(intent);
    }

    public boolean isPlaying() {
        return this.mediaPlayer.isPlaying();
    }

    /**
     * Returns 0 before any item is chosen, without asking the player.
     */
    public int getCurrentPosition() {
        if (catelog == null) {
            return 0;
        }
        return this.mediaPlayer.getCurrentPosition();
    }

    /**
     * Returns 0 before any item is chosen, without asking the player.
     */
    public int getDuration() {
        if (catelog == null) {
            return 0;
        }
        return this.mediaPlayer.getDuration();
    }

    public Catelog getCatelog() {
        return catelog;
    }

    @Override
    public void run() {
        // Ticks about once a second. Example: with a 180000 ms track at 42000 ms, receivers get
        // total=180000 and progress=42000 for the current item id.
        while (!isStop) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                e.printStackTrace();
            }
            try {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    int total = mediaPlayer.getDuration();
                    // The tick is skipped once the position reaches the duration, which is where
                    // onCompletion takes over.
                    if (mediaPlayer.getCurrentPosition() < total) {
                        int currentPosition = mediaPlayer.getCurrentPosition();

                        Log.d(TAG, "total=" + total + " currentPosition=" + currentPosition);

                        sendBroadcast(catelog.getId(), total, currentPosition, Commons.BROADCAST_MSG_MEDIA_PLAYER_UPDATE);
                    }
                }
            } catch (IllegalStateException e) {
                // The shared field is cleared, so notifyUpdate, setPlayProgress and this loop
                // treat the service as having no player from then on.
                mediaPlayer = null;
            }
        }
    }

    /**
     * Runs when a track ends, chooses the next item by Commons.playMode and plays it. auto_play
     * defaults to true when it was never saved.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        Log.d(TAG, "Commons.playMode " + Commons.playMode);
        SharedPreferences pref = getSharedPreferences("config", MODE_PRIVATE);
        boolean autoPlay = pref.getBoolean("auto_play", true);
        switch (Commons.playMode) {
            // With autoPlay on, the index moves on before the item is chosen; with it off, the
            // item at the index is chosen and the index moves on afterwards. Example with 3 items
            // and index 2: with autoPlay the index becomes 3, wraps to 0, and item 0 plays.
            // Without autoPlay, item 2 plays and the index is left at 3.
            case Commons.PLAY_MODE_LOOP: //list循环
                if (autoPlay) {
                    Commons.currentPosition++;
                }
                if (Commons.currentPosition >= Commons.playList.size()) {
                    Commons.currentPosition = 0;
                }

                if (Commons.playList.size() == 0) {
                    return;
                }

                // When the chosen item has no sound, the code first checks the whole list for a
                // flagged item whose file exists, then scans forward from the index. If no item
                // ahead is flagged, the index ends on the last item.
                if (!Commons.playList.get(Commons.currentPosition).isHasSound()) {
                    if (!hasSoundFileFrom(0)) {
                        mediaPlayer.reset();
                        return;
                    }
                    for (int i = Commons.currentPosition; i < Commons.playList.size(); i++) {
                        if (Commons.playList.get(i).isHasSound()) {
                            Commons.currentPosition = i;
                            break;
                        }
                        if (i == Commons.playList.size() - 1) {
                            Commons.currentPosition = Commons.playList.size() - 1;
                        }
                    }
                }

                catelog = Commons.playList.get(Commons.currentPosition);
                if (!autoPlay) {
                    Commons.currentPosition++;
                }
                play();
                sendBroadcast(catelog.getId(), 0, 0, Commons.BROADCAST_MSG_UPDATE_CATELOG);

                break;
            // With a single item, that item is played again. Otherwise an index is drawn from the
            // whole list, which can be the item that just ended.
            case Commons.PLAY_MODE_RANDOM: //列表随机
                if (Commons.playList.size() == 0) {
                    return;
                }
                if (Commons.playList.size() < 2) {
                    catelog = Commons.playList.get(0);
                    if (catelog.isHasSound()) {
                        play();
                    }
                    return;
                }

                // Seeded from the clock on each completion.
                Random ran = new Random(System.currentTimeMillis());
                int nextInt = ran.nextInt(Commons.playList.size());
                if (!Commons.playList.get(nextInt).isHasSound()) {
                    if (!hasSoundFileFrom(0)) {
                        mediaPlayer.reset();
                        return;
                    }
                    // Draws again until a flagged item comes up. The check above found one, so some
                    // draw hits an item flagged isHasSound.
                    while (true) {
                        nextInt = ran.nextInt(Commons.playList.size());
                        if (Commons.playList.get(nextInt).isHasSound()) {
                            break;
                        }
                    }
                }

                Commons.currentPosition = nextInt;
                catelog = Commons.playList.get(Commons.currentPosition);
                if (catelog.isHasSound()) {
                    play();
                    sendBroadcast(catelog.getId(), 0, 0, Commons.BROADCAST_MSG_UPDATE_CATELOG);
                }
                break;

            // Replays the same item; auto_play and the list are not consulted.
            case Commons.PLAY_MODE_SINGLE: //单曲播放
                if (catelog.isHasSound()) {
                    play();
                    sendBroadcast(catelog.getId(), 0, 0, Commons.BROADCAST_MSG_UPDATE_CATELOG);
                }
                break;
            // Works like the loop mode but without wrapping, so past the last index the player is
            // stopped and nothing more plays. Example: with 3 items, index 2 and autoPlay on, the
            // index becomes 3, equal to the list size, and playback stops.
            case Commons.PLAY_MODE_ORDER: //顺序播放
                if (autoPlay) {
                    Commons.currentPosition++;
                }
                if (Commons.currentPosition >= Commons.playList.size()) {
                    mediaPlayer.stop();
                } else {
                    if (!Commons.playList.get(Commons.currentPosition).isHasSound()) {
                        // Only items from the current index on count, as the search below goes
                        // forward.
                        if (!hasSoundFileFrom(Commons.currentPosition)) {
                            mediaPlayer.reset();
                            return;
                        }
                        // The check above proved that a flagged item exists at or after the index,
                        // so this walk stops inside the list.
                        while (!Commons.playList.get(Commons.currentPosition).isHasSound()) {
                            Commons.currentPosition++;
                        }
                    }

                    catelog = Commons.playList.get(Commons.currentPosition);

                    if (!autoPlay) {
                        Commons.currentPosition++;
                    }

                    play();
                    sendBroadcast(catelog.getId(), 0, 0, Commons.BROADCAST_MSG_UPDATE_CATELOG);
                }
                break;
        }
    }

    /** Whether an item from index start on is flagged isHasSound and has its file on disk. */
    private boolean hasSoundFileFrom(int start) {
        // Checks items in index order and stops at the first match. A start at or past the list
        // size returns false at once.
        for (int i = start; i < Commons.playList.size(); i++) {
            Catelog data = Commons.playList.get(i);
            File file = new File(getFilesDir(), data.getId() + ".mp3");
            if (data.isHasSound() && file.exists()) {
                return true;
            }
        }
        return false;
    }

    NotificationManager notificationManager;
    /**
     * Used as the notification id and as the PendingIntent request code, and cancelled under the
     * same id in onDestroy.
     */
    private static final int NOTIFY_ID = 85070612;

    /**
     * Rebuilds and reposts the single ongoing notification under NOTIFY_ID, so each call replaces
     * the previous one. The text is the item title or a placeholder, the icon reflects whether the
     * player is playing at call time, and the content info shows the list size.
     */
    private void notifyUpdate() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        builder.setAutoCancel(false);
        builder.setContentTitle("VOA 每日英语");
        if (catelog == null) {
            builder.setContentText("暂无播放内容");
        } else {
            builder.setContentText(catelog.getTitle());
        }
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            builder.setSmallIcon(R.drawable.player_play);
        } else {
            builder.setSmallIcon(R.drawable.player_pause);
        }
        builder.setWhen(System.currentTimeMillis());
        Resources res = this.getResources();
        Bitmap btm = BitmapFactory.decodeResource(res, R.drawable.ic_launcher);
        builder.setLargeIcon(btm);
        builder.setContentInfo(String.valueOf(Commons.playList.size()));

        // API 26 and up require a channel. Creating it again with the same id on each call updates
        // the existing channel rather than adding a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String description = "Sample Channel description";
            int importance = NotificationManager.IMPORTANCE_MIN;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "channel name", importance);
            channel.setDescription(description);
            notificationManager.createNotificationChannel(channel);
        } else {
            //Android 8.0 以下使用
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setDefaults(8);
        }

        // A tap on the notification brings MainActivity's launcher task to the front, or starts it
        // if it is not running.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        builder.setContentIntent(PendingIntent.getActivity(this, NOTIFY_ID, intent, 0));

        Notification notify = builder.build();
        notify.flags |= Notification.FLAG_ONGOING_EVENT;
        notify.flags |= Notification.FLAG_NO_CLEAR;
        notificationManager.notify(NOTIFY_ID, notify);
    }

    /**
     * Instance initializers run before onCreate, so this id is already set when onCreate first
     * calls notifyUpdate.
     */
    private String NOTIFICATION_CHANNEL_ID = "VOA_STATE";
    // 是否开启定时暂停
    private boolean openPauseClock = false;
    /////////////////
    //定时暂停功能//
    ////////////////
    public boolean isOpenPauseClock(){
        // openPauseClock is true from startPauseClock until the timer fires or cancelPauseClock
        // runs.
        return openPauseClock;
    }

    //获得定时暂停时间剩余时间
    public int getPauseClockTime(){
        // Reads from the shared TimerTool instance, so every caller sees the same remaining time.
        return TimerTool.getInstance().getSurplusTime();
    }

    public void cancelPauseClock(){
        TimerTool.getInstance().pauseTime();
        openPauseClock = false;
    }

    //开始定时暂停时间
    public void startPauseClock(int time){
        // Sets the total, installs the listener and only then starts the task, so the listener is
        // in place before the timer can run.
        TimerTool.getInstance().setTotalTime(time);
        //设置定时暂停任务
        TimerTool.getInstance().setTimeListener(new TimerTool.TimeListener() {
            // Per-step ticks are left empty here; only the timeout acts on playback.
            @Override
            public void timePerTarget(int minuteTarget) {

            }

            @Override
            public void timeout() {
                // Pauses and then broadcasts with the current item id, if an item is set. A second
                // broadcast follows with id -1.
                mediaPlayer.pause();
                openPauseClock = false;
                if (catelog != null) {
                    sendBroadcast(catelog.getId(), 0, 0, Commons.BROADCAST_MSG_MEDIA_PLAYER_PAUSE);
                }
                sendBroadcast(-1, 0, 0, Commons.BROADCAST_MSG_PAUSE_CLOCK_TIME_OUT);
                notifyUpdate();
            }
        });
        //开始定时暂停任务
        TimerTool.getInstance().beginTimeTask();
        // Set after the task starts; bound clients read it through isOpenPauseClock.
        openPauseClock = true;
    }
}
