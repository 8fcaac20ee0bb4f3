/*
 * Plays the alarm chain end to end under Robolectric. A reminder is scheduled, the shadow
 * AlarmManager fires it, the receiver asks to start ReminderAlarmService, and the test builds that
 * service from the captured intent. The tests check the alert, stale and refused firings, the
 * alarm screen, the notification actions, and the restore after system broadcasts. The tests share
 * a rebuilt store, the "reminder-settings" preferences and a list of every MediaPlayer created.
 * The default time zone is put back after each test.
 */
package ru.dorrovex.app;

import android.app.*;
import android.content.*;
import android.media.*;
import android.os.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.time.*;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11 to 14: the alarm chain as Android delivers it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReminderChainTest.FullScreen.class)
public class ReminderChainTest
{
    /** Android grants alarm apps the full-screen intent; Robolectric does not. */
    @Implements(NotificationManager.class) public static class FullScreen extends ShadowNotificationManager
    {
        /**
         * Returning true lets the service attach a full-screen intent, which the alert test
         * requires.
         */
        @Implementation protected boolean canUseFullScreenIntent() { return true; }
    }

    /**
     * One day in milliseconds: the step a daily reminder's next takes after a firing or a
     * completion in these tests.
     */
    private static final long DAY = 86_400_000L;
    private Context context;
    private ReminderStore store;
    private ShadowAlarmManager alarms;
    /**
     * Filled by the create listener in setUp, so a test can tell whether a sound player was made
     * and whether it plays.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private final TimeZone zone = TimeZone.getDefault();

    @Before public void setUp() throws Exception
    {
        store = Screen.freshStore();
        context = RuntimeEnvironment.getApplication();
        alarms = shadowOf(context.getSystemService(AlarmManager.class));
        // Registers the default alarm ringtone as a 1000 ms clip with no preparation delay, since
        // ShadowMediaPlayer needs media info for a data source before it can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After public void restoreZone() { TimeZone.setDefault(zone); }
    /**
     * Runs what is queued on the main looper, so broadcasts and pending intents sent by a test are
     * handled before the checks.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    private SharedPreferences settings() { return context.getSharedPreferences("reminder-settings", Context.MODE_PRIVATE); }

    /** A reminder anchored hours from now; next counts from 1.5 s ago, so 0 hours is due now. */
    private ReminderStore.Item saved(int rule, int hours, boolean floating)
    {
        ReminderStore.Item item = new ReminderStore.Item();
        item.title = "Планёрка"; item.rule = rule; item.anchor = LocalDateTime.now().plusHours(hours).withNano(0).toString(); item.floating = floating;
        item.created = System.currentTimeMillis();
        // withNano(0) can put the anchor up to a second before created, so counting from 1.5 s
        // earlier still returns today's anchor, not tomorrow's.
        item.next = item.after(item.created - 1500);
        store.save(item);
        return item;
    }

    /**
     * Robolectric only records a service start, so the service is built with the captured intent
     * and onStartCommand is called by hand.
     */
    private ReminderAlarmService alert(ReminderStore.Item item)
    {
        ReminderScheduler.schedule(context, item);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        Intent started = shadowOf((Application) context).getNextStartedService();
        assertEquals(ReminderAlarmService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(ReminderAlarmService.class, started).create().startCommand(0, 1).get();
    }

    @Test public void reminderFiresAlertsAndStopsItself()
    {
        // A 10 s alert, so the self-stop can be caught between 9 and 10 s of looper time.
        settings().edit().putInt("duration", 10).apply();
        ReminderStore.Item item = saved(1, 0, true);
        ReminderAlarmService service = alert(item);
        // Firing stores the delivered occurrence as lastFire and moves a daily reminder on by one
        // day, arming the alarm there.
        assertEquals(item.next, store.find(item.id).lastFire);
        assertEquals(item.next + DAY, store.find(item.id).next);
        assertEquals(item.next + DAY, alarms.peekNextScheduledAlarm().triggerAtTime);
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("personal-reminder-alert-v1", shown.getChannelId());
        assertNotNull(shown.fullScreenIntent);
        assertTrue(players.get(0).isPlaying());
        ShadowVibrator vibrator = shadowOf(context.getSystemService(Vibrator.class));
        assertTrue(vibrator.isVibrating());
        // idleFor advances the looper clock. At 9 s the service still runs; at 10 s its delayed
        // stop has run, and the vibration is cancelled with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertFalse(shadowOf(service).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(vibrator.isCancelled());
    }

    /**
     * True when any posted notification carries the missed-reminder text, whatever its id or
     * channel.
     */
    private boolean missedNotice()
    {
        for (Notification notice : shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications())
            if ("Пропущенное напоминание".equals(notice.extras.getString(Notification.EXTRA_TEXT))) return true;
        return false;
    }

    @Test public void quietStaleAndRefusedFirings()
    {
        settings().edit().putBoolean("vibrate", false).apply();
        ReminderStore.Item quiet = saved(0, 0, true);
        quiet.quiet = true; store.save(quiet);
        // A quiet one-off uses the quiet channel with no full-screen intent, no player and no
        // vibration, and after firing it has no next time, stored as 0.
        Notification shown = shadowOf(alert(quiet)).getLastForegroundNotification();
        assertEquals("personal-reminder-quiet-v1", shown.getChannelId());
        assertNull(shown.fullScreenIntent);
        assertTrue(players.isEmpty());
        assertFalse(shadowOf(context.getSystemService(Vibrator.class)).isVibrating());
        assertEquals(0, store.find(quiet.id).next);

        // The same alarm delivered again is stale: nothing fires.
        Intent alarm = new Intent(context, ReminderReceiver.class).setAction(ReminderScheduler.FIRE).putExtra("id", quiet.id).putExtra("at", quiet.next);
        new ReminderReceiver().onReceive(context, alarm);
        assertFalse(missedNotice());
        assertNull(shadowOf((Application) context).getNextStartedService());
        // Started directly with the stale intent, the service is still expected to post a
        // foreground notification.
        assertTrue(shadowOf(Robolectric.buildService(ReminderAlarmService.class, alarm).create().startCommand(0, 1).get()).getLastForegroundNotificationId() > 0);

        // Android refuses the foreground start: a missed notice is posted instead.
        ReminderStore.Item refused = saved(1, 0, true);
        // Throws IllegalStateException, as Android does when it refuses a foreground start from
        // the background; every other call goes to the real context.
        Context background = new ContextWrapper(context) { @Override public ComponentName startForegroundService(Intent service) { throw new IllegalStateException("not allowed"); } };
        // The reused intent gets the new id and occurrence. The receiver must post a missed notice
        // and still move the daily reminder on by one day.
        new ReminderReceiver().onReceive(background, alarm.putExtra("id", refused.id).putExtra("at", refused.next));
        assertTrue(missedNotice());
        assertEquals(refused.next + DAY, store.find(refused.id).next);
    }

    private Activity alarmScreen(long id) { return Robolectric.buildActivity(ReminderAlarmActivity.class, new Intent(context, ReminderAlarmActivity.class).putExtra("id", id)).setup().get(); }

    @Test public void alarmScreenStopsSnoozesCompletesAndOpens()
    {
        ReminderStore.Item item = saved(1, 0, true);
        alert(item);
        // The occurrence that fired; completing later counts from it, not from the snoozed time.
        long fired = store.find(item.id).lastFire;
        Activity screen = alarmScreen(item.id);
        Screen.tap(screen, "Остановить звук");
        Intent stop = shadowOf((Application) context).getNextStartedService();
        // Action and id are joined into one string so a single assert checks both.
        assertEquals("stop" + item.id, stop.getAction() + stop.getLongExtra("id", 0));
        Screen.tap(screen, "Отложить");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ReminderStore.Item snoozed = store.find(item.id);
        assertTrue(snoozed.snoozed);
        // The second snooze choice is 15 minutes. It is checked within 2 s because the clock keeps
        // running during the test.
        assertEquals(System.currentTimeMillis() + 15 * 60_000L, snoozed.next, 2000);
        assertEquals(snoozed.next, alarms.peekNextScheduledAlarm().triggerAtTime);
        assertTrue(screen.isFinishing());

        screen = alarmScreen(item.id);
        Screen.tap(screen, "Выполнить");
        // Completing a snoozed daily reminder drops the snooze: next is one day after the
        // occurrence that fired.
        assertEquals(fired + DAY, store.find(item.id).next);
        screen = alarmScreen(item.id);
        Screen.tap(screen, "Открыть напоминание");
        Intent editor = shadowOf(screen).getNextStartedActivity();
        assertEquals(ReminderActivity.class.getName() + item.id, editor.getComponent().getClassName() + editor.getLongExtra("id", 0));
        // The item is turned into a one-off with id 0, saved and completed. The alarm screen must
        // then finish at once for it and for id 404.
        item.rule = 0; item.id = 0; store.save(item); store.complete(item.id, 0);
        assertTrue(alarmScreen(item.id).isFinishing());
        assertTrue(alarmScreen(404).isFinishing());
    }

    @Test public void notificationActionsSnoozeAndComplete() throws Exception
    {
        ReminderStore.Item item = saved(1, 0, true);
        Notification shown = shadowOf(alert(item)).getLastForegroundNotification();
        long fired = store.find(item.id).lastFire;
        // actions[0] snoozes for about five minutes; actions[1] completes, putting next one day
        // past the fired occurrence.
        shown.actions[0].actionIntent.send();
        idle();
        assertEquals(System.currentTimeMillis() + 5 * 60_000L, store.find(item.id).next, 2000);
        shown.actions[1].actionIntent.send();
        idle();
        ReminderStore.Item done = store.find(item.id);
        assertEquals(fired + DAY, done.next);
        // The same notification's snooze is now stale.
        shown.actions[0].actionIntent.send();
        idle();
        assertEquals(done.next, store.find(item.id).next);
    }

    private void broadcast(String action) throws Exception
    {
        context.sendBroadcast(new Intent(action));
        idle();
        // Waits for any thread named restore-reminders, so work done there has finished before the
        // checks run.
        for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread.getName().equals("restore-reminders")) thread.join();
    }

    @Test public void restoresAfterBootAndZoneChange() throws Exception
    {
        // Moscow first, so the later switch to Yekaterinburg moves the offset two hours ahead,
        // from +3 to +5.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"));
        ReminderStore.Item overdue = saved(1, -72, true);
        // Three minutes overdue: boot must post a missed notice and move this reminder into the
        // future.
        overdue.next = System.currentTimeMillis() - 3 * 60_000L; store.save(overdue);
        ReminderStore.Item floating = saved(1, 3, true);
        ReminderStore.Item fixed = saved(1, 2, false);
        ReminderStore.Item snoozed = saved(1, 3, true);
        long snoozedNext = store.snooze(snoozed.id, 0, 30).next;
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertTrue(missedNotice());
        assertTrue(store.find(overdue.id).next > System.currentTimeMillis());
        // Four reminders, four alarms: each one is armed again.
        assertEquals(4, alarms.getScheduledAlarms().size());

        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Yekaterinburg"));
        broadcast(Intent.ACTION_TIMEZONE_CHANGED);
        // A floating reminder keeps its wall-clock time, so with the zone two hours ahead it comes
        // 2 h earlier. The fixed reminder and the snoozed one keep their instants.
        assertEquals(floating.next - 2 * 3_600_000L, store.find(floating.id).next);
        assertEquals(fixed.next, store.find(fixed.id).next);
        assertEquals(snoozedNext, store.find(snoozed.id).next);
        for (String action : new String[]{Intent.ACTION_MY_PACKAGE_REPLACED, Intent.ACTION_TIME_CHANGED, AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED})
        {
            // Every alarm is cancelled first, so a count of four can only come from this broadcast
            // arming them again; the action is the failure message.
            alarms.getScheduledAlarms().forEach(alarm -> context.getSystemService(AlarmManager.class).cancel(alarm.operation));
            broadcast(action);
            assertEquals(action, 4, alarms.getScheduledAlarms().size());
        }
    }
}
