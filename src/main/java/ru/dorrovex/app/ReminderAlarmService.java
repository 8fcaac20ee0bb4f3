/*
 * Plays the alert for a fired reminder as a foreground service. A start that carries a reminder id
 * and a firing token shows the alert notification. Unless the reminder is quiet, it then holds a
 * wake lock and starts looping sound, vibration and optional speech, and all of it stops after a
 * configured number of seconds. The static helpers create the two channels and build the
 * notification with its snooze and complete actions, and the receiver and scheduler use them to
 * post missed-reminder notices. Each alert run is tagged with the generation counter, so a stop
 * timer or speech callback left from an earlier run does nothing.
 */
package ru.dorrovex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

public class ReminderAlarmService extends Service {
    private static final String ALERT = "personal-reminder-alert-v1";
    private static final String QUIET = "personal-reminder-quiet-v1";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private Vibrator vibrator;
    private TextToSpeech speech;
    private PowerManager.WakeLock wake;
    /**
     * Id of the reminder most recently started as an alert, 0 before any; a "stop" start is
     * compared against it, and release does not reset it.
     */
    private long sounding;
    /**
     * Bumped by release and by each new alert; delayed callbacks capture the value and act only
     * while it is unchanged.
     */
    private int generation;

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Both channels are silent and never vibrate, because the service plays its own sound;
     * creating a channel again with an existing id only updates its name and description, so
     * repeated calls are harmless.
     */
    static void channels(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel alert = new NotificationChannel(
                ALERT, "Напоминатор — окно и сигнал",
                NotificationManager.IMPORTANCE_HIGH
        );
        alert.setDescription("Сигнал воспроизводится Напоминатором. Разрешите всплывающие уведомления.");
        alert.setSound(null, null);
        alert.enableVibration(false);
        alert.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(alert);
        NotificationChannel quiet = new NotificationChannel(
                QUIET, "Напоминатор — тихие",
                NotificationManager.IMPORTANCE_LOW
        );
        quiet.setSound(null, null);
        quiet.enableVibration(false);
        manager.createNotificationChannel(quiet);
    }

    /**
     * Missed notices and quiet reminders go to the low-importance channel; the snooze and complete
     * actions carry item.lastFire, so they act only on this firing.
     */
    static Notification notification(Context context, ReminderStore.Item item, boolean missed) {
        channels(context);
        boolean quiet = item.quiet || missed;
        Notification.Builder builder = new Notification.Builder(context, quiet ? QUIET : ALERT)
                .setSmallIcon(R.drawable.ic_reminder_notification)
                .setContentTitle(item.title)
                .setContentText(missed ? "Пропущенное напоминание" : "Пора выполнить напоминание")
                .setCategory(Notification.CATEGORY_ALARM)
                .setColor(ReminderUi.GOLD)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setAutoCancel(false)
                .setContentIntent(ReminderScheduler.open(context, item.id, true))
                .addAction(new Notification.Action.Builder(
                        null, "Отложить · 5 мин",
                        ReminderScheduler.action(context, ReminderScheduler.SNOOZE, item)
                ).build())
                .addAction(new Notification.Action.Builder(
                        null, "Выполнить",
                        ReminderScheduler.action(context, ReminderScheduler.COMPLETE, item)
                ).build());
        NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        // canUseFullScreenIntent exists only from API 34, so the version check short-circuits
        // before it on older systems; missed or quiet notices never get a full-screen window.
        if (!missed && item.window && !item.quiet && (Build.VERSION.SDK_INT < 34 || manager.canUseFullScreenIntent())) {
            builder.setFullScreenIntent(ReminderScheduler.open(context, item.id, true), true);
        }
        return builder.build();
    }

    /**
     * Posts under the same notification id as the alert, so a later dismiss clears either one; a
     * SecurityException from notify is swallowed so the caller carries on.
     */
    static void missed(Context context, ReminderStore.Item item) {
        try {
            ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE)).notify(ReminderScheduler.notificationId(item.id), notification(context, item, true));
        } catch (SecurityException ignored) {}
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if ("stop".equals(intent.getAction())) {
            // A stop for a different reminder leaves the current alert playing; DETACH keeps the
            // notification shown after the service leaves the foreground.
            if (sounding == intent.getLongExtra("id", 0) || sounding == 0) {
                release();
                stopForeground(STOP_FOREGROUND_DETACH);
                stopSelf();
            }
            return START_NOT_STICKY;
        }
        long id = intent.getLongExtra("id", 0);
        long token = intent.getLongExtra("token", -1);
        ReminderStore.Item item = ReminderStore.get(this).find(id);
        // The token must equal item.lastFire, so a start left over from a superseded firing
        // (snoozed, completed or fired again) is ignored. Such a start still came through
        // startForegroundService, and Android ends the app when it never reaches startForeground:
        // unless an alert already holds the foreground, a quiet notification that no reminder
        // uses is shown and removed at once.
        if (item == null || item.done || item.lastFire != token) {
            if (sounding == 0) {
                channels(this);
                startForeground(1, new Notification.Builder(this, QUIET).setSmallIcon(R.drawable.ic_reminder_notification).build());
                stopForeground(STOP_FOREGROUND_REMOVE);
            }
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Silences any earlier alert and drops its stop timer before this one starts; its
        // generation bump plus the one below make earlier callbacks stale.
        release();
        sounding = item.id;
        int current = ++generation;
        // Uses the reminder's notification id so that dismiss cancels this exact notification.
        startForeground(ReminderScheduler.notificationId(item.id), notification(this, item, false));
        SharedPreferences preferences = getSharedPreferences("reminder-settings", MODE_PRIVATE);
        if (!item.quiet) {
            try {
                wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BusinessAssistant:reminder");
                // Times out after 65 s, just past the 60 s maximum duration, so the lock ends even
                // if release never runs.
                wake.acquire(65_000);
            } catch (Exception ignored) {}
            try {
                String saved = preferences.getString("sound", "");
                // An empty saved sound means the default alarm tone; if the device has none, the
                // default notification tone is tried.
                Uri uri = saved.isEmpty() ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM) : Uri.parse(saved);
                if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                player = new MediaPlayer();
                player.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
                player.setDataSource(this, uri);
                player.setLooping(true);
                player.prepare();
                player.start();
            } catch (Exception ignored) {
                if (player != null) {
                    player.release();
                    player = null;
                }
            }
            if (preferences.getBoolean("vibrate", true)) {
                try {
                    vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    // Pattern 0 ms wait, 400 ms on, 600 ms off, repeating from index 0 until
                    // release cancels it.
                    vibrator.vibrate(VibrationEffect.createWaveform(new long[]{0, 400, 600}, 0));
                } catch (Exception ignored) {}
            }
            if (preferences.getBoolean("speech", false)) {
                // The engine starts asynchronously; the generation and null checks stop speech
                // when the alert was released or replaced before it was ready.
                speech = new TextToSpeech(this, status -> {
                    if (status == TextToSpeech.SUCCESS && current == generation && speech != null) {
                        speech.setLanguage(new Locale("ru", "RU"));
                        speech.speak(item.title, TextToSpeech.QUEUE_FLUSH, null, "reminder-" + item.id);
                    }
                });
            }
        }
        // Seconds clamped to 5..60 with 30 as the default, e.g. a stored 90 gives 60 and a stored
        // 2 gives 5.
        int duration = Math.max(5, Math.min(60, preferences.getInt("duration", 30)));
        handler.postDelayed(() -> {
            // Only the run that posted this timer may end the service; a newer alert has a
            // different generation.
            if (current == generation) {
                release();
                stopForeground(STOP_FOREGROUND_DETACH);
                stopSelf();
            }
        }, duration * 1000L);
        return START_NOT_STICKY;
    }

    /**
     * Can be called repeatedly: every resource is nulled after being freed, and
     * removeCallbacksAndMessages(null) drops all pending stop timers.
     */
    private void release() {
        generation++;
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            try {
                // stop() throws when the player never reached a started or prepared state;
                // release() still frees it.
                player.stop();
            } catch (Exception ignored) {}
            player.release();
            player = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
        if (speech != null) {
            speech.stop();
            speech.shutdown();
            speech = null;
        }
        if (wake != null) {
            if (wake.isHeld()) wake.release();
            wake = null;
        }
    }

    @Override public void onDestroy() {
        release();
        super.onDestroy();
    }
}
