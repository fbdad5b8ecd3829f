/*
 * Runs as a started service only, since binding returns null. While MODE is 1 it keeps one
 * AudioConfig and a Timer that calls its start() repeatedly. With any other MODE it stops itself
 * at once. The start intent's action decides whether it runs in the foreground with a
 * low-importance notification. A restart action rebuilds the timer so that a changed period takes
 * effect. onDestroy cancels the timer and releases the AudioConfig.
 */
package service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.microcadsystems.serge.selnovex.R;

import java.util.Timer;
import java.util.TimerTask;

import audio.AudioConfig;
import system.AppUtils;

/**
 * Music mode (MODE 1): analyses the microphone with AudioConfig on a timer whose period is the
 * FOREGROUND_SPEED setting's, and sends the colours it computes.
 */
public class HeavyService extends Service {

    // false: AudioConfig records continuously and each tick analyses the newest frame
    public static boolean singleCapture;

    /**
     * Created on the first accepted start and reused by every later start command.
     */
    private AudioConfig audioConfig;
    private Timer timer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Checked on every start command, so starting the service after MODE has changed from 1
        // makes it stop itself.
        if (AppUtils.getIntPref(this, "MODE") != 1) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A null intent has no action, so only the BACKGROUND setting can then bring the service
        // to the foreground.
        String action = intent == null ? null : intent.getAction();
        if ("ACTION_BACKGROUND_OFF".equals(action)) {
            stopForeground(true);
        } else if ("ACTION_BACKGROUND_ON".equals(action) || AppUtils.getIntPref(this, "BACKGROUND") == 1) {
            // Uses the notification channel API from level 26; creating a channel that already
            // exists with this id does not add a second one.
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("audio", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            startForeground(1, new Notification.Builder(this, "audio")
                    .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                    .setContentTitle(getString(R.string.app_name)).build());
        }
        if (audioConfig == null) audioConfig = new AudioConfig(this, true);
        // A timer that is already running is kept unless the restart action asks for a new one.
        if (timer == null || "ACTION_RESTART_TIMER_FOREGROUND".equals(action)) startTimer();
        // START_STICKY lets the system restart the service with a null intent, which the action
        // lookup above allows for.
        return START_STICKY;
    }

    private void startTimer() {
        // Cancels the previous timer so only one keeps calling start().
        if (timer != null) timer.cancel();
        // The period is the element of the integer array at the stored index; an unset index
        // selects element 0. Timer rejects a period of 0 or less with IllegalArgumentException.
        long period = AppUtils.getIntArrayPref(this, "FOREGROUND_SPEED", R.array.integer_foreground_speed);
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread, first with no delay and then at a fixed delay,
                // so a slow run postpones later runs rather than bunching them.
                audioConfig.start();
            }
        }, 0, period);
    }

    @Override
    public void onDestroy() {
        if (timer != null) timer.cancel();
        if (audioConfig != null) audioConfig.release();
        super.onDestroy();
    }
}
