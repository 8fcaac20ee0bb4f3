/*
 * Turns a spoken or typed Russian reminder phrase into a title, a start time and a daily flag. The
 * time comes from one of two forms: a relative "через N …" offset, or else day words such as
 * "завтра" plus an optional "в HH[:MM]" clock time. Each recognised phrase is cut out of the text.
 * Command and day words are then stripped, and what remains becomes the title.
 */
package ru.dorrovex.app;

import java.time.LocalDateTime;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ReminderSpeech {
    /**
     * Result holder: hasTime tells whether the phrase named a time or a day, and at keeps the
     * five-minute default when it did not.
     */
    static final class Parsed {
        String title; LocalDateTime at; boolean hasTime; boolean daily;
    }

    static Parsed parse(String raw, LocalDateTime now) {
        Parsed p = new Parsed();
        // Default when no time is found: five minutes ahead, on a whole minute.
        p.at = now.plusMinutes(5).withSecond(0).withNano(0);
        String text = raw.trim();
        String lower = text.toLowerCase(new Locale("ru"));
        p.daily = lower.contains("каждый день");

        // Relative form: "через N минут/часов/дней"
        Matcher rel = Pattern.compile("через\\s+(\\d+)\\s*(мин\\S*|час\\S*|дн\\S*|день)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(lower);
        if (rel.find()) {
            // Digits too long for an int fall back to the cap, so "через 99999999999 дней" becomes
            // 36 500 days.
            int n; try { n = Integer.parseInt(rel.group(1)); } catch (NumberFormatException e) { n = 36_500; }
            n = Math.min(36_500, n);
            String u = rel.group(2);
            // The unit is chosen by prefix; anything not starting with "мин" or "час" ("дн…" or
            // "день") counts as days.
            p.at = u.startsWith("мин") ? now.plusMinutes(n) : u.startsWith("час") ? now.plusHours(n) : now.plusDays(n);
            p.hasTime = true;
            // Cuts the matched phrase out of the original-case text using positions found in the
            // lowercased copy, so it stays out of the title.
            text = text.substring(0, rel.start()) + text.substring(rel.end());
        } else {
            // "послезавтра" is tested first because it contains "завтра".
            int daysAhead = lower.contains("послезавтра") ? 2 : lower.contains("завтра") ? 1 : 0;
            p.hasTime = daysAhead > 0 || lower.contains("сегодня");
            p.at = p.at.plusDays(daysAhead);
            // Clock form: "в HH[:MM] [часов]", where "в" is a word of its own and not the end of one
            Matcher clock = Pattern.compile("(?<!\\p{L})(?:в\\s+)([0-2]?\\d)(?:[:.]([0-5]\\d))?(?:\\s*час\\S*)?").matcher(lower);
            if (clock.find()) {
                int hour = Integer.parseInt(clock.group(1));
                // The pattern accepts hours up to 29; values from 24 to 29 are ignored and the
                // phrase stays in the title.
                if (hour < 24) {
                    p.hasTime = true;
                    p.at = now.toLocalDate().plusDays(daysAhead).atTime(hour, clock.group(2) == null ? 0 : Integer.parseInt(clock.group(2)));
                    // A time already passed today without an explicit "сегодня" means tomorrow
                    if (daysAhead == 0 && !lower.contains("сегодня") && !p.at.isAfter(now)) p.at = p.at.plusDays(1);
                    text = text.substring(0, clock.start()) + text.substring(clock.end());
                }
            }
        }
        text = text.replaceAll("(?iu)\\b(напомни(?:ть)?|пожалуйста|послезавтра|завтра|сегодня)\\b", "");
        text = text.replaceAll("(?iu)каждый день", "");
        p.title = text.replaceAll("\\s+", " ").trim();
        // The relative form adds to now directly, so seconds are dropped again here.
        p.at = p.at.withSecond(0).withNano(0);
        return p;
    }
}
