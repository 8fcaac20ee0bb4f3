package ru.dorrovex.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Vibrator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11 to 14: the alarm chain as Android delivers it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReminderChainTest.FullScreen.class)
public class ReminderChainTest
{
    /** Android grants alarm apps the full-screen intent; Robolectric's NotificationManager does not say so. */
    @Implements(NotificationManager.class) public static class FullScreen extends ShadowNotificationManager
    {
        @Implementation protected boolean canUseFullScreenIntent() { return true; }
    }

    private static final long DAY = 86_400_000L;
    private Context context;
    private ReminderStore store;
    private ShadowAlarmManager alarms;
    private final List<MediaPlayer> players = new ArrayList<>();
    private final TimeZone zone = TimeZone.getDefault();

    @Before public void setUp() throws Exception
    {
        Screen.freshStore();
        context = RuntimeEnvironment.getApplication();
        store = ReminderStore.get(context);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After public void restoreZone() { TimeZone.setDefault(zone); }

    /** A reminder saved as the editor saves it; next counts from 1.5 s ago, so an anchor of now is due. */
    private ReminderStore.Item saved(int rule, LocalDateTime anchor, boolean floating)
    {
        ReminderStore.Item item = new ReminderStore.Item();
        item.title = "Планёрка"; item.rule = rule; item.anchor = anchor.toString(); item.floating = floating;
        item.created = System.currentTimeMillis();
        item.next = item.after(item.created - 1500);
        store.save(item);
        return item;
    }

    private ServiceController<ReminderAlarmService> alert(ReminderStore.Item item)
    {
        ReminderScheduler.schedule(context, item);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ReminderAlarmService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(ReminderAlarmService.class, started).create().startCommand(0, 1);
    }

    @Test public void reminderFiresAlertsAndStopsItself()
    {
        context.getSharedPreferences("reminder-settings", Context.MODE_PRIVATE).edit().putInt("duration", 10).apply();
        ReminderStore.Item item = saved(1, LocalDateTime.now().withNano(0), true);
        ServiceController<ReminderAlarmService> service = alert(item);
        ReminderStore.Item fired = store.find(item.id);
        assertEquals(item.next, fired.lastFire);
        assertEquals(item.next + DAY, fired.next);
        assertEquals(fired.next, alarms.peekNextScheduledAlarm().triggerAtTime);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("personal-reminder-alert-v1", shown.getChannelId());
        assertNotNull(shown.fullScreenIntent);
        assertTrue(players.get(0).isPlaying());
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(vibrator).isCancelled());
    }

    private boolean missedNotice()
    {
        for (Notification notice : shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if ("Пропущенное напоминание".equals(notice.extras.getString(Notification.EXTRA_TEXT))) return true;
        return false;
    }

    @Test public void quietStaleAndRefusedFirings()
    {
        context.getSharedPreferences("reminder-settings", Context.MODE_PRIVATE).edit().putBoolean("vibrate", false).apply();
        ReminderStore.Item quiet = saved(0, LocalDateTime.now().withNano(0), true);
        quiet.quiet = true; store.save(quiet);
        ServiceController<ReminderAlarmService> service = alert(quiet);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("personal-reminder-quiet-v1", shown.getChannelId());
        assertNull(shown.fullScreenIntent);
        assertTrue(players.isEmpty());
        assertFalse(shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertEquals(0, store.find(quiet.id).next);

        // The same alarm delivered again is stale: nothing fires.
        Intent alarm = new Intent(context, ReminderReceiver.class).setAction(ReminderScheduler.FIRE).putExtra("id", quiet.id).putExtra("at", quiet.next);
        new ReminderReceiver().onReceive(context, alarm);
        assertFalse(missedNotice());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // Android refuses the foreground start: a missed notice is posted instead.
        ReminderStore.Item refused = saved(1, LocalDateTime.now().withNano(0), true);
        Context background = new ContextWrapper(context) { @Override public android.content.ComponentName startForegroundService(Intent service) { throw new IllegalStateException("not allowed"); } };
        new ReminderReceiver().onReceive(background, alarm.putExtra("id", refused.id).putExtra("at", refused.next));
        assertTrue(missedNotice());
        assertEquals(refused.next + DAY, store.find(refused.id).next);
    }

    @Test public void alarmScreenStopsSnoozesCompletesAndOpens()
    {
        ReminderStore.Item item = saved(1, LocalDateTime.now().withNano(0), true);
        alert(item);
        long fired = store.find(item.id).lastFire;
        Intent open = new Intent(context, ReminderAlarmActivity.class).putExtra("id", item.id);
        Activity screen = Robolectric.buildActivity(ReminderAlarmActivity.class, open).setup().get();
        Screen.tap(screen, "Остановить звук");
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("stop", stop.getAction());
        assertEquals(item.id, stop.getLongExtra("id", 0));
        Screen.tap(screen, "Отложить");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ReminderStore.Item snoozed = store.find(item.id);
        assertTrue(snoozed.snoozed);
        assertEquals(System.currentTimeMillis() + 15 * 60_000L, snoozed.next, 2000);
        assertEquals(snoozed.next, alarms.peekNextScheduledAlarm().triggerAtTime);
        assertTrue(screen.isFinishing());

        screen = Robolectric.buildActivity(ReminderAlarmActivity.class, open).setup().get();
        Screen.tap(screen, "Выполнить");
        assertEquals(fired + DAY, store.find(item.id).next);
        screen = Robolectric.buildActivity(ReminderAlarmActivity.class, open).setup().get();
        Screen.tap(screen, "Открыть напоминание");
        Intent editor = shadowOf(screen).getNextStartedActivity();
        assertEquals(ReminderActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(item.id, editor.getLongExtra("id", 0));
        store.complete(item.id, 0);
        item.rule = 0; item.id = 0; store.save(item); store.complete(item.id, 0);
        assertTrue(Robolectric.buildActivity(ReminderAlarmActivity.class, new Intent(context, ReminderAlarmActivity.class).putExtra("id", item.id)).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(ReminderAlarmActivity.class).setup().get().isFinishing());
    }

    @Test public void notificationActionsSnoozeAndComplete() throws Exception
    {
        ReminderStore.Item item = saved(1, LocalDateTime.now().withNano(0), true);
        Notification shown = shadowOf(alert(item).get()).getLastForegroundNotification();
        long fired = store.find(item.id).lastFire;
        shown.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(System.currentTimeMillis() + 5 * 60_000L, store.find(item.id).next, 2000);
        shown.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        ReminderStore.Item done = store.find(item.id);
        assertEquals(fired + DAY, done.next);
        // The same notification's snooze is now stale.
        shown.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(done.next, store.find(item.id).next);
    }

    private void broadcast(String action) throws Exception
    {
        context.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread.getName().equals("restore-reminders")) thread.join();
    }

    @Test public void restoresAfterBootAndZoneChange() throws Exception
    {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"));
        ReminderStore.Item overdue = saved(1, LocalDateTime.now().minusDays(3), true);
        overdue.next = System.currentTimeMillis() - 3 * 60_000L; store.save(overdue);
        ReminderStore.Item floating = saved(1, LocalDateTime.now().plusHours(3).withNano(0), true);
        ReminderStore.Item fixed = saved(1, LocalDateTime.now().plusHours(2).withNano(0), false);
        ReminderStore.Item snoozed = saved(1, LocalDateTime.now().plusHours(3).withNano(0), true);
        long snoozedNext = store.snooze(snoozed.id, 0, 30).next;
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertTrue(missedNotice());
        assertTrue(store.find(overdue.id).next > System.currentTimeMillis());
        assertEquals(4, alarms.getScheduledAlarms().size());

        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Yekaterinburg"));
        broadcast(Intent.ACTION_TIMEZONE_CHANGED);
        assertEquals(floating.next - 2 * 3_600_000L, store.find(floating.id).next);
        assertEquals(fixed.next, store.find(fixed.id).next);
        assertEquals(snoozedNext, store.find(snoozed.id).next);
        for (String action : new String[]{Intent.ACTION_MY_PACKAGE_REPLACED, Intent.ACTION_TIME_CHANGED, AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED})
        {
            alarms.getScheduledAlarms().forEach(alarm -> ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation));
            broadcast(action);
            assertEquals(action, 4, alarms.getScheduledAlarms().size());
        }
    }
}
