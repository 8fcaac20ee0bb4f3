/*
 * Checks the rules behind the jobs with fixed inputs. It covers ReminderTime.next for each rule,
 * zone and bad argument, ReminderStore's order and its guards on fire, complete and snooze,
 * ReminderSpeech on Russian phrases, ReleaseVersion.newerThan, and ReminderClockView's taps. Times
 * are built in UTC so the expected instants are fixed.
 */
package ru.dorrovex.app;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.time.*;
import java.util.*;

import static org.junit.Assert.*;

/** The rules the jobs rest on: ReminderTime, ReminderStore, ReminderSpeech, ReleaseVersion and the clock's taps. */
@RunWith(RobolectricTestRunner.class)
public class ReminderRulesTest
{
    private static long at(String time) { return LocalDateTime.parse(time).toInstant(ZoneOffset.UTC).toEpochMilli(); }
    /**
     * Asks from Tuesday 10 March 12:00 for the next time of a fixed anchor on Saturday 31 January
     * 09:00, all in UTC.
     */
    private static long next(int rule, int mask, int days) { return ReminderTime.next("2026-01-31T09:00", "UTC", false, rule, mask, days, at("2026-03-10T12:00"), "UTC"); }

    @Test public void reminderTimeRules()
    {
        // An anchor still ahead is itself the next time; once passed, the same one-off gives 0.
        assertEquals(at("2026-01-31T09:00"), ReminderTime.next("2026-01-31T09:00", "UTC", false, 0, 31, 1, at("2026-01-01T00:00"), "UTC"));
        assertEquals(0, next(0, 31, 1));
        // From 10 March the expected results are: rule 1 the next day, rule 2 the next Saturday,
        // rule 3 with mask 1 Monday 16 March, rule 4 31 March, rule 5 30 April and rule 6 the next
        // 31 January. Rule 7 with 10 days gives 31 January plus four steps, 12 March.
        assertEquals(at("2026-03-11T09:00"), next(1, 31, 1));
        assertEquals(at("2026-03-14T09:00"), next(2, 31, 1));
        assertEquals(at("2026-03-16T09:00"), next(3, 1, 1));
        assertEquals(at("2026-03-31T09:00"), next(4, 31, 1));
        assertEquals(at("2026-04-30T09:00"), next(5, 31, 1));
        assertEquals(at("2027-01-31T09:00"), next(6, 31, 1));
        assertEquals(at("2026-03-12T09:00"), next(7, 31, 10));
        // Fixed, 09:00 Moscow is 06:00 UTC; floating, 09:00 is read in the current zone, which is
        // UTC.
        assertEquals(at("2026-03-11T06:00"), ReminderTime.next("2026-01-31T09:00", "Europe/Moscow", false, 1, 31, 1, at("2026-03-10T12:00"), "UTC"));
        assertEquals(at("2026-03-11T09:00"), ReminderTime.next("2026-01-31T09:00", "Europe/Moscow", true, 1, 31, 1, at("2026-03-10T12:00"), "UTC"));
        // Rejected: rule 3 with an empty mask, rules 8 and -1, and a day step of 0 or 36501.
        for (int[] bad : new int[][]{{3, 0, 1}, {8, 31, 1}, {-1, 31, 1}, {7, 31, 0}, {7, 31, 36501}})
            assertThrows(IllegalArgumentException.class, () -> next(bad[0], bad[1], bad[2]));
    }

    @Test public void storeOrderAndOccurrenceChecks() throws Exception
    {
        ReminderStore store = Screen.freshStore();
        long due = at("2026-03-10T12:00");
        // Pairs of next and created. The two rows due at the same instant sort newer-created
        // first, the later one follows, and next 0 comes last.
        long[][] rows = {{0, 5}, {due + 60_000, 1}, {due, 2}, {due, 3}};
        List<Long> ids = new ArrayList<>();
        for (long[] row : rows)
        {
            ReminderStore.Item item = new ReminderStore.Item();
            item.title = "r"; item.rule = 1; item.anchor = "2026-03-10T12:00"; item.zone = "UTC"; item.floating = false; item.next = row[0]; item.created = row[1];
            ids.add(store.save(item));
        }
        List<Long> order = new ArrayList<>();
        for (ReminderStore.Item item : store.all()) order.add(item.id);
        assertEquals(List.of(ids.get(3), ids.get(2), ids.get(1), ids.get(0)), order);

        long id = ids.get(2);
        // fire(id, occurrence, now) refuses a call 2000 ms early and one whose occurrence is not
        // the stored next. At 1500 ms early it fires and moves next on by one day.
        assertNull(store.fire(id, due, due - 2000));
        assertNull(store.fire(id, due + 1, due));
        assertEquals(due + 86_400_000L, store.fire(id, due, due - 1500).next);
        // complete accepts only the occurrence that fired, and only once.
        assertNull(store.complete(id, due - 1));
        assertNotNull(store.complete(id, due));
        assertNull(store.complete(id, due));
        ReminderStore.Item once = store.find(ids.get(0));
        once.rule = 0; store.save(once);
        store.complete(once.id, 0);
        assertTrue(store.find(once.id).done);
        assertNull(store.snooze(once.id, 0, 5));
    }

    @Test public void speechParsing()
    {
        LocalDateTime now = LocalDateTime.parse("2026-03-10T20:00:30");
        // now is 20:00:30, so "in 15 minutes" gives 20:15 with the seconds dropped, and the lead
        // words leave the title.
        ReminderSpeech.Parsed relative = ReminderSpeech.parse("Через 15 минут позвонить Ивану", now);
        assertEquals(LocalDateTime.parse("2026-03-10T20:15"), relative.at);
        assertEquals("позвонить Ивану", relative.title);
        // 18:30 has passed by 20:00, so the time falls on the next day, and the "2" before it is
        // not read as a time.
        assertEquals(LocalDateTime.parse("2026-03-11T18:30"), ReminderSpeech.parse("Петров 2 отчёта в 18:30", now).at);
        assertEquals(LocalDateTime.parse("2026-03-11T09:00"), ReminderSpeech.parse("завтра в 9 часов планёрка", now).at);
        ReminderSpeech.Parsed daily = ReminderSpeech.parse("Напомни пожалуйста послезавтра в 7 каждый день зарядка", now);
        assertEquals(LocalDateTime.parse("2026-03-12T07:00"), daily.at);
        assertTrue(daily.daily);
        assertEquals("зарядка", daily.title);
        // Hour 25 is not a time: the whole phrase stays the title, and at falls back to five
        // minutes from now, to the minute.
        ReminderSpeech.Parsed late = ReminderSpeech.parse("встреча в 25 часов", now);
        assertFalse(late.hasTime);
        assertEquals("встреча в 25 часов", late.title);
        assertEquals(LocalDateTime.parse("2026-03-10T20:05"), late.at);
    }

    @Test public void releaseVersionNewerThan()
    {
        // Against code 4 on SDK 35, code 5 with minSdk 26 passes. An equal code, minSdk 25 or 36,
        // a blank name and a 41-character name are each refused.
        assertTrue(new ReleaseVersion(5, "1.5", 26).newerThan(4, 35));
        for (ReleaseVersion refused : new ReleaseVersion[]{new ReleaseVersion(4, "1.4", 26), new ReleaseVersion(5, "1.5", 25), new ReleaseVersion(5, "1.5", 36), new ReleaseVersion(5, " ", 26), new ReleaseVersion(5, "x".repeat(41), 26)})
            assertFalse(refused.newerThan(4, 35));
    }

    @Test public void clockTaps()
    {
        List<String> changes = new ArrayList<>();
        ReminderClockView clock = new ReminderClockView(RuntimeEnvironment.getApplication(), 9, 0, (hour, minute) -> changes.add(hour + ":" + minute));
        clock.layout(0, 0, 400, 400);
        // The outer ring's radius: 42% of the 400 px view, 168 px, around the centre at 200, 200.
        float outer = 400 * .42f;
        float[][] taps = {{200, 200 - outer}, {200 + outer * .69f, 200}, {220, 200}, {200 + outer, 200}, {200 + outer * (float) Math.cos(Math.toRadians(12)), 200 + outer * (float) Math.sin(Math.toRadians(12))}, {180, 200}, {200, 200 + outer * .69f}};
        for (float[] tap : taps) clock.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, tap[0], tap[1], 0));
        // From 9:00 the seven taps must report exactly these five changes. The tap 12 degrees past
        // the right of the outer ring adds two minutes to :15, at 6 degrees a minute.
        assertEquals(List.of("12:0", "15:0", "15:15", "15:17", "18:17"), changes);
    }
}
