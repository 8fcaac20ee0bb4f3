/*
 * Drives the reminders screen under Robolectric the way a user would, by tapping views found
 * through their shown text. It then checks the result in ReminderStore, in the shadow
 * AlarmManager, in the "reminder-settings" preferences and in toasts. Each test starts from a
 * rebuilt store with exact alarms allowed.
 */
package ru.dorrovex.app;

import android.app.*;
import android.content.*;
import android.media.RingtoneManager;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8 to 10 through the reminders screen. */
@RunWith(RobolectricTestRunner.class)
public class ReminderActivityTest
{
    private Context context;
    private ReminderStore store;
    private ShadowAlarmManager alarms;

    @Before public void setUp() throws Exception
    {
        // Rebuilding the store before any activity starts makes the screen bind to a store made on
        // this test's application, not on one kept from an earlier test.
        store = Screen.freshStore();
        context = RuntimeEnvironment.getApplication();
        alarms = shadowOf(context.getSystemService(AlarmManager.class));
    }

    private Activity start(Intent intent) { return Robolectric.buildActivity(ReminderActivity.class, intent).setup().get(); }
    private Activity start() { return start(new Intent(context, ReminderActivity.class)); }
    /**
     * Fills only the first shown EditText in view order, which these tests treat as the reminder's
     * title.
     */
    private void type(Activity screen, String text) { Screen.all(screen.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText(text); }

    @Test public void createEditSwitchCompleteAndDelete()
    {
        Activity screen = start();
        Screen.tap(screen, "Новое");
        type(screen, "Позвонить клиенту");
        Screen.tap(screen, "Сохранить");
        ReminderStore.Item item = store.all().get(0);
        assertEquals("Позвонить клиенту", item.title);
        // A new reminder's default time lies ahead, and its alarm is armed at exactly that
        // instant.
        assertTrue(item.next > System.currentTimeMillis());
        assertEquals(item.next, alarms.getNextScheduledAlarm().triggerAtTime);
        assertNotNull(Screen.find(screen, "Позвонить клиенту"));

        // Tapping the row opens the editor for that reminder, and saving updates it in place, so
        // the count stays at one.
        Screen.tap(screen, "Позвонить клиенту");
        type(screen, "Позвонить Ивану");
        Screen.tap(screen, "Сохранить");
        assertEquals("Позвонить Ивану", store.all().get(0).title);
        assertEquals(1, store.all().size());

        // Screen.tap matches by text prefix and climbs to the nearest clickable view. A second tap
        // must restore both the flag and the same trigger time.
        Screen.tap(screen, "Вкл");
        assertFalse(store.find(item.id).enabled);
        assertNull(alarms.getNextScheduledAlarm());
        Screen.tap(screen, "Вкл");
        assertTrue(store.find(item.id).enabled);
        assertEquals(item.next, alarms.getNextScheduledAlarm().triggerAtTime);

        // Opened by id, as the alarm screen does; the one-off is completed from its editor.
        screen = start(new Intent(context, ReminderActivity.class).putExtra("id", item.id));
        Screen.tap(screen, "Выполнить");
        assertTrue(store.find(item.id).done);
        assertNull(alarms.getNextScheduledAlarm());
        // The completed reminder's title must still be shown so it can be reopened for deletion.
        Screen.tap(screen, "Позвонить Ивану");
        Screen.tap(screen, "Удалить");
        assertNull(store.find(item.id));
        assertNotNull(Screen.find(screen, "Напоминаний пока нет"));
    }

    @Test public void voiceResultBecomesReminder()
    {
        Activity screen = start();
        Screen.tap(screen, "Голосом");
        // The speech request goes out through startActivityForResult, so it is read back from the
        // shadow and answered with receiveResult.
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("напомни завтра в 9 позвонить клиенту каждый день"))));
        Screen.tap(screen, "Сохранить");
        ReminderStore.Item item = store.all().get(0);
        // The words for "remind", "tomorrow at 9" and "every day" are taken out of the phrase,
        // leaving the title; they become rule 1 and a 09:00 anchor on the next day.
        assertEquals("позвонить клиенту", item.title);
        assertEquals(1, item.rule);
        assertEquals(LocalDate.now().plusDays(1).atTime(9, 0), LocalDateTime.parse(item.anchor));
    }

    @Test public void settingsLandUnderServiceKeys()
    {
        Activity screen = start();
        Screen.tap(screen, "Сигнал");
        Screen.tap(screen, "Вибрация");
        Screen.tap(screen, "Произносить");
        Screen.tap(screen, "Длительность");
        // clickOnItem acts on the latest AlertDialog, the duration list just opened, and its sixth
        // entry must store 60.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        Screen.tap(screen, "Мелодия");
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/internal/audio/media/7")));
        // Each default passed below is the opposite of the expected value, so a key that was never
        // written fails instead of passing by default.
        SharedPreferences prefs = context.getSharedPreferences("reminder-settings", 0);
        assertFalse(prefs.getBoolean("vibrate", true));
        assertTrue(prefs.getBoolean("speech", false));
        assertEquals(60, prefs.getInt("duration", 30));
        assertEquals("content://media/internal/audio/media/7", prefs.getString("sound", ""));
    }

    @Test public void editorRefusesEmptyTitlePastOneOffAndNoWeekday()
    {
        Activity screen = start();
        Screen.tap(screen, "Новое");
        Screen.tap(screen, "Сохранить");
        assertEquals("Введите текст напоминания", ShadowToast.getTextOfLatestToast());

        type(screen, "Отчёт");
        LocalDate yesterday = LocalDate.now().minusDays(1);
        // The date row is found by its label: for a new reminder this is the day of now plus five
        // minutes, in Russian, so just before midnight it already reads tomorrow.
        Screen.tap(screen, LocalDateTime.now().plusMinutes(5).format(DateTimeFormatter.ofPattern("EEEE, d MMMM", new Locale("ru"))));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from 0, hence the minus one; the positive click hands the
        // date to the editor.
        picker.updateDate(yesterday.getYear(), yesterday.getMonthValue() - 1, yesterday.getDayOfMonth());
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
        Screen.tap(screen, "Сохранить");
        assertEquals("Это время уже прошло", ShadowToast.getTextOfLatestToast());

        Screen.tap(screen, "Повтор");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        // Only the check boxes with two-letter labels are cleared, leaving no weekday chosen for
        // the fourth repeat choice.
        for (CheckBox day : Screen.all(screen.getWindow().getDecorView(), CheckBox.class, new ArrayList<>())) if (day.getText().length() == 2) day.setChecked(false);
        Screen.tap(screen, "Сохранить");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Выберите хотя бы один день недели"));
        assertTrue(store.all().isEmpty());
    }
}
