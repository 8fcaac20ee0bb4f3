/*
 * Full-screen alarm for a fired reminder, shown over the lock screen. show() reads the reminder id
 * from the intent, finishes if the item is missing or done, and keeps its lastFire as a token that
 * snooze and complete pass back to the store. The buttons stop the sound through
 * ReminderAlarmService's "stop" action, snooze or complete the item and reschedule it, or open the
 * reminder screen. A new intent rebuilds the screen for its id.
 */
package ru.dorrovex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public class ReminderAlarmActivity extends Activity
{
    private long id;
    /**
     * The item's lastFire at the moment the screen was built; it is sent along with the id to
     * snooze() and complete().
     */
    private long token;

    @Override public void onCreate(Bundle state)
    {
        super.onCreate(state);
        ReminderUi.theme(this);
        // API 27 and later use the Activity methods; older versions use the window flags those
        // methods replace.
        if (Build.VERSION.SDK_INT >= 27) { setShowWhenLocked(true); setTurnScreenOn(true); }
        else getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // The screen stays on for as long as the alarm is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        show();
    }

    /**
     * The new intent replaces the old one before show() runs, so id, token and the layout all
     * follow the latest reminder.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); show(); }

    private void show()
    {
        id = getIntent().getLongExtra("id", 0);
        ReminderStore.Item item = ReminderStore.get(this).find(id);
        if (item == null || item.done) { finish(); return; }
        token = item.lastFire;
        LinearLayout root = ReminderUi.column(this);
        root.setBackgroundColor(ReminderUi.BG); root.setPadding(dp(24), dp(24), dp(24), dp(24));
        TextView caption = ReminderUi.title(this, "Напоминатор", 20);
        ReminderUi.add(root, caption, 48, 0);
        LinearLayout center = ReminderUi.column(this); center.setGravity(Gravity.CENTER);
        root.addView(center, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.reminder_icon);
        mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
        center.addView(mark, new LinearLayout.LayoutParams(dp(100), dp(100)));
        TextView subject = ReminderUi.title(this, item.title, 27);
        subject.setGravity(Gravity.CENTER); ReminderUi.add(center, subject, LinearLayout.LayoutParams.WRAP_CONTENT, 22);
        // Shows the last firing time in the device's time zone, with Russian month names, as day,
        // month, hour and minute; a lastFire of 0 or less shows a generic label.
        String time = item.lastFire > 0 ? Instant.ofEpochMilli(item.lastFire).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("d MMMM · HH:mm", new Locale("ru"))) : "Напоминание";
        TextView when = ReminderUi.text(this, time, 16, ReminderUi.MUTED); when.setGravity(Gravity.CENTER); ReminderUi.add(center, when, LinearLayout.LayoutParams.WRAP_CONTENT, 15);
        Button stop = ReminderUi.button(this, "Остановить звук", false); ReminderUi.add(root, stop, 48, 10);
        stop.setOnClickListener(v -> stopSound());
        Button snooze = ReminderUi.button(this, "Отложить", false); ReminderUi.add(root, snooze, 50, 12);
        snooze.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle("Отложить на").setItems(new String[]{"5 минут","15 минут","30 минут","1 час","2 часа","18 часов","24 часа"}, (dialog, which) -> {
            // Indexes match the labels above: which=5, "18 часов", gives 1080 minutes. Both arrays
            // must keep the same order and length.
            int[] minutes = {5,15,30,60,120,1080,1440};
            ReminderStore.Item updated = ReminderStore.get(this).snooze(id, token, minutes[which]);
            // The old alarm is dismissed and the returned item scheduled only when the store
            // returns an item; the screen closes either way.
            if (updated != null) { ReminderScheduler.dismiss(this, id); ReminderScheduler.schedule(this, updated); }
            finish();
        }).show());
        Button done = ReminderUi.button(this, "Выполнить", true); ReminderUi.add(root, done, 52, 12);
        // Completing works the same way: a returned item has its alarm dismissed and is then
        // passed to schedule again.
        done.setOnClickListener(v -> { ReminderStore.Item updated = ReminderStore.get(this).complete(id, token); if (updated != null) { ReminderScheduler.dismiss(this, id); ReminderScheduler.schedule(this, updated); } finish(); });
        Button open = ReminderUi.button(this, "Открыть напоминание", false); ReminderUi.add(root, open, 46, 10);
        // The sound is stopped first because closing this screen does not stop it.
        open.setOnClickListener(v -> { stopSound(); startActivity(new Intent(this, ReminderActivity.class).putExtra("id", id)); finish(); });
        setContentView(root);
    }

    private int dp(int value) { return ReminderUi.dp(this, value); }
    /**
     * Any exception from starting the service is ignored, so the buttons still close the screen.
     */
    private void stopSound() { try { startService(new Intent(this, ReminderAlarmService.class).setAction("stop").putExtra("id", id)); } catch (Exception ignored) {} }
    /**
     * Back stops the sound and closes the screen, leaving the reminder neither snoozed nor
     * completed.
     */
    @Override public void onBackPressed() { stopSound(); finish(); }
}
