/*
 * Month and day arithmetic on java.util.Date, done through java.time in the JVM's default time
 * zone, so every result depends on that zone.
 */
package kd.fi.pa.utils;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;

public class DateUtil {

    /**
     * First day of the date's month, 00:00.
     */
    public static Date getMinMonthDate(Date date) {
        LocalDate day = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().withDayOfMonth(1);
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Last day of next month, end of day.
     */
    public static Date getNextMonthLastDay() {
        LocalDate next = LocalDate.now().plusMonths(1);
        LocalDate last = next.withDayOfMonth(next.lengthOfMonth());
        // LocalTime.MAX has nanosecond precision, but Date keeps only milliseconds, so the result
        // ends at 23:59:59.999.
        return Date.from(last.atTime(LocalTime.MAX).atZone(ZoneId.systemDefault()).toInstant());
    }

    public static Date getNextDay(Date date, int days) {
        // Adds calendar days in the zone, so across a daylight-saving change the gap can differ
        // from days × 24 hours; a negative count goes back.
        return Date.from(date.toInstant().atZone(ZoneId.systemDefault()).plusDays(days).toInstant());
    }
}
