/*
 * Maps reminders to exact AlarmManager alarms, notification ids and PendingIntents. Every intent
 * puts the reminder id in its data URI, so PendingIntents for different reminders stay distinct
 * despite sharing request code 0. A later one for the same reminder replaces the earlier through
 * FLAG_UPDATE_CURRENT. schedule cancels before it sets anything. rebuild walks every reminder
 * under the store lock, records overdue ones as missed and schedules what remains.
 */
package ru.dorrovex.app;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

final class ReminderScheduler {
    static final String FIRE = "ru.dorrovex.app.REMINDER_FIRE";
    static final String COMPLETE = "ru.dorrovex.app.REMINDER_DONE";
    static final String SNOOZE = "ru.dorrovex.app.REMINDER_SNOOZE";

    /**
     * Below API 31 exact alarms need no runtime check; on newer systems the permission can be
     * revoked, and schedule then sets no alarm.
     */
    static boolean exact(Context context) {
        return Build.VERSION.SDK_INT < 31 || ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms();
    }

    static int notificationId(long id) {
        // E.g. id 42 gives 10042; the modulo keeps the result within int range, at most
        // 1_000_009_999.
        return 10_000 + (int) (id % 1_000_000_000L);
    }

    static PendingIntent alarm(Context context, ReminderStore.Item item) {
        Intent intent = new Intent(context, ReminderReceiver.class)
                .setAction(FIRE)
                .setData(Uri.parse("ba-reminder://alarm/" + item.id))
                .putExtra("id", item.id)
                .putExtra("at", item.next);
        // PendingIntent matching ignores extras but compares data, so the id in the URI alone
        // identifies the alarm.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void cancel(Context context, long id) {
        // An item carrying only the id builds an equal PendingIntent, which is enough to cancel
        // whatever was scheduled.
        ReminderStore.Item empty = new ReminderStore.Item();
        empty.id = id;
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarm(context, empty));
    }

    static void schedule(Context context, ReminderStore.Item item) {
        if (item == null) return;
        cancel(context, item.id);
        // Runs after the cancel, so a disabled, done or unscheduled item is left with no alarm.
        if (!item.enabled || item.done || item.next <= 0 || !exact(context)) return;
        try {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP, Math.max(System.currentTimeMillis() + 1000, item.next), alarm(context, item));
        } catch (SecurityException ignored) {
        }
    }

    static PendingIntent open(Context context, long id, boolean window) {
        Intent intent = new Intent(context, window ? ReminderAlarmActivity.class : ReminderActivity.class)
                .setData(Uri.parse("ba-reminder://open/" + id))
                .putExtra("id", id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static PendingIntent action(Context context, String action, ReminderStore.Item item) {
        Intent intent = new Intent(context, ReminderReceiver.class)
                .setAction(action)
                .setData(Uri.parse("ba-reminder://action/" + item.id + "/" + item.lastFire + "/" + action))
                .putExtra("id", item.id)
                .putExtra("token", item.lastFire)
                .putExtra("minutes", 5);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void dismiss(Context context, long id) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId(id));
        try {
            // The start can throw IllegalStateException in the background; the notification above
            // is still cancelled.
            context.startService(new Intent(context, ReminderAlarmService.class).setAction("stop").putExtra("id", id));
        } catch (IllegalStateException ignored) {
        }
    }

    static void rebuild(Context context, boolean zoneChanged) {
        synchronized (ReminderStore.LOCK) {
            ReminderStore store = ReminderStore.get(context);
            long now = System.currentTimeMillis();
            for (ReminderStore.Item item : store.all()) {
                if (!item.enabled || item.done) {
                    cancel(context, item.id);
                    continue;
                }
                // After a time zone change, floating reminders that are not snoozed get next
                // recomputed from now.
                if (zoneChanged && item.floating && !item.snoozed) {
                    item.next = item.after(now);
                    store.save(item);
                }
                // Anything more than a minute overdue is recorded through fire and shown as
                // missed, then re-read so the checks below see the stored state.
                if (item.next > 0 && item.next <= now - 60_000) {
                    ReminderStore.Item missed = store.fire(item.id, item.next, now);
                    if (missed != null) ReminderAlarmService.missed(context, missed);
                    item = store.find(item.id);
                }
                // An item with no next time but a nonzero rule gets a fresh one from after(now)
                // before scheduling.
                if (item.next == 0 && item.rule != 0) {
                    item.next = item.after(now);
                    store.save(item);
                }
                schedule(context, item);
            }
        }
    }
}
