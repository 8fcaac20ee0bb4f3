/*
 * Handles reminder alarms, notification actions and system changes. For a fire, it records the
 * firing in the store, reschedules the item and starts the alert service with item.lastFire as the
 * token. If the start is refused, it posts a missed notice instead. Complete and snooze pass the
 * token from the action, and only a non-null store result dismisses the alert and reschedules.
 * Boot, package update, clock, time zone and exact-alarm permission changes rebuild all alarms on
 * a separate thread.
 */
package ru.dorrovex.app;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReminderReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        long id = intent.getLongExtra("id", 0);
        ReminderStore store = ReminderStore.get(context);
        if (ReminderScheduler.FIRE.equals(action)) {
            ReminderStore.Item item = store.fire(id, intent.getLongExtra("at", 0), System.currentTimeMillis());
            // A null result from fire ends handling with no alert and no rescheduling.
            if (item == null) return;
            ReminderScheduler.schedule(context, item);
            Intent service = new Intent(context, ReminderAlarmService.class).putExtra("id", id).putExtra("token", item.lastFire);
            try {
                // From the background this can be refused with an exception, so the reminder is
                // shown as missed instead.
                context.startForegroundService(service);
            } catch (RuntimeException ignored) {
                ReminderAlarmService.missed(context, item);
            }
            return;
        }
        if (ReminderScheduler.COMPLETE.equals(action) || ReminderScheduler.SNOOZE.equals(action)) {
            ReminderStore.Item item = ReminderScheduler.COMPLETE.equals(action)
                    ? store.complete(id, intent.getLongExtra("token", -1))
                    : store.snooze(id, intent.getLongExtra("token", -1), Math.max(1, Math.min(1440, intent.getIntExtra("minutes", 5))));
            if (item != null) {
                ReminderScheduler.dismiss(context, id);
                ReminderScheduler.schedule(context, item);
            }
            return;
        }
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                || Intent.ACTION_TIME_CHANGED.equals(action) || Intent.ACTION_TIMEZONE_CHANGED.equals(action)
                || AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED.equals(action)) {
            // goAsync keeps the broadcast alive while rebuild runs off the main thread; finish
            // sits in finally so it runs even if rebuild throws.
            PendingResult pending = goAsync();
            new Thread(() -> {
                try {
                    ReminderScheduler.rebuild(context, Intent.ACTION_TIMEZONE_CHANGED.equals(action));
                } finally {
                    pending.finish();
                }
            }, "restore-reminders").start();
        }
    }
}
