/*
 * Computes the epoch milliseconds of the first occurrence strictly after a given instant. The
 * anchor is a local date-time string, placed in the device zone when floating and in its own
 * stored zone otherwise. Weekday rules scan days; the other repeating rules jump whole steps from
 * the anchor; a one-shot returns 0 once passed.
 */
package ru.dorrovex.app;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.time.temporal.Temporal;

final class ReminderTime {
    /**
     * A label's index is the rule id that next() expects.
     */
    static final String[] RULES={"Один раз","Каждый день","Каждую неделю","Дни недели…","Каждый месяц","Каждый квартал","Каждый год","Каждые N дней"};
    /**
     * days is range-checked for every rule, not just "every N days", so callers must always pass
     * 1–36500.
     */
    static long next(String anchorText,String sourceZone,boolean floating,int ruleId,int weekMask,int days,long after,String defaultZone){LocalDateTime anchor=LocalDateTime.parse(anchorText);ZoneId zone=ZoneId.of(floating?defaultZone:sourceZone);LocalDate first=Instant.ofEpochMilli(after).atZone(zone).toLocalDate();if(ruleId<0||ruleId>7||days<1||days>36500||(ruleId==3&&(weekMask&127)==0))throw new IllegalArgumentException("Invalid recurrence");
        if(ruleId==0){long one=anchor.atZone(zone).toInstant().toEpochMilli();return one>after?one:0;}
        // Weekday mask: bit 0 is Monday ... bit 6 is Sunday
        if(ruleId==3){LocalDate day=first.isAfter(anchor.toLocalDate())?first:anchor.toLocalDate();for(int i=0;i<8;i++,day=day.plusDays(1)){long at=LocalDateTime.of(day,anchor.toLocalTime()).atZone(zone).toInstant().toEpochMilli();if((weekMask&(1<<(day.getDayOfWeek().getValue()-1)))!=0&&at>after)return at;}throw new IllegalStateException("No weekday");}
        // Month steps of 1, 3 and 12 for the monthly, quarterly and yearly rules; day steps of 1,
        // 7 or N for the others.
        boolean monthly=ruleId>=4&&ruleId<=6;int step=monthly?(ruleId==4?1:ruleId==5?3:12):(ruleId==1?1:ruleId==2?7:days);
        // k is the whole number of steps between anchor and after's date, and up to three
        // candidates are tried. For every 7 days with 20 days elapsed, k=2 gives anchor+14 days,
        // still before after, so k=3 gives +21. Each candidate is added to the anchor itself, so
        // month-end clamping does not accumulate.
        ChronoUnit unit=monthly?ChronoUnit.MONTHS:ChronoUnit.DAYS;long elapsed=unit.between(monthly?YearMonth.from(anchor):anchor.toLocalDate(),monthly?YearMonth.from(first):first);long k=Math.max(0,elapsed/step);for(int attempts=0;attempts<3;attempts++,k++){long at=(monthly?anchor.plusMonths(k*step):anchor.plusDays(k*step)).atZone(zone).toInstant().toEpochMilli();if(at>after)return at;}throw new IllegalStateException("No next occurrence");
    }
}
