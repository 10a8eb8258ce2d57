/*
 * Checks BackupSchedule's date arithmetic on its own, with no database or files. Each schedule is
 * built from a plain Properties object. nextAfter gives the first run strictly after a moment, and
 * isDue tells whether a run time falls between a previous check and the current one. The last test
 * covers the fallbacks used for invalid or missing values.
 */
package com.brivaro.pos.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** When the automatic backup is due, for the schedules the settings page offers. */
class BackupScheduleTest {

    /**
     * Sets AUTO to true first, so every schedule is enabled unless a pair overrides it; the
     * arguments alternate key then value, and an odd count throws ArrayIndexOutOfBoundsException
     * at keysAndValues[i + 1].
     */
    private static BackupSchedule schedule(String... keysAndValues) {
        Properties p = new Properties();
        p.setProperty(BackupSchedule.AUTO, "true");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            p.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return BackupSchedule.from(p);
    }

    private static LocalDateTime at(String text) {
        return LocalDateTime.parse(text);
    }

    @Test
    void dailyRunsOnceADayAtTheTimeSet() {
        BackupSchedule daily = schedule(BackupSchedule.TIME, "21:30");
        assertEquals(at("2024-05-10T21:30"), daily.nextAfter(at("2024-05-10T08:00")));
        // Asked at exactly the set time, nextAfter gives the next day's run, so a run never counts
        // as coming after itself.
        assertEquals(at("2024-05-11T21:30"), daily.nextAfter(at("2024-05-10T21:30")));
        // the till was closed at 21:30 and opened at 08:00: the missed run is made then
        assertTrue(daily.isDue(at("2024-05-10T20:00"), at("2024-05-11T08:00")));
        // A window from one minute after a run to one minute before the next holds no run time, so
        // it is not due.
        assertFalse(daily.isDue(at("2024-05-10T21:31"), at("2024-05-11T21:29")));
    }

    @Test
    void weeklyAndMonthlyRunOnTheirDay() {
        // 2024-05-10 is a Friday; weekday 1 = Monday
        BackupSchedule weekly = schedule(BackupSchedule.FREQUENCY, "weekly", BackupSchedule.WEEKDAY, "1",
                BackupSchedule.TIME, "03:00");
        // From a Friday at midday, weekday 1 gives the following Monday at 03:00, three days on.
        assertEquals(at("2024-05-13T03:00"), weekly.nextAfter(at("2024-05-10T12:00")));

        // day 31 falls on the last day of short months
        BackupSchedule monthly = schedule(BackupSchedule.FREQUENCY, "monthly", BackupSchedule.MONTHDAY, "31",
                BackupSchedule.TIME, "23:00");
        // Day 31 is capped to the month's length: the 30th of a 30-day month, the 29th of a
        // leap-year February. From that February run, the next run is March 31, not March 29.
        assertEquals(at("2024-04-30T23:00"), monthly.nextAfter(at("2024-04-01T00:00")));
        assertEquals(at("2024-02-29T23:00"), monthly.nextAfter(at("2024-02-01T00:00")));
        assertEquals(at("2024-03-31T23:00"), monthly.nextAfter(at("2024-02-29T23:00")));
    }

    @Test
    void badOrMissingValuesFallBack() {
        BackupSchedule bad = schedule(BackupSchedule.FREQUENCY, "hourly", BackupSchedule.TIME, "25:00",
                BackupSchedule.WEEKDAY, "9", BackupSchedule.MONTHDAY, "x", BackupSchedule.KEEP, "0",
                BackupSchedule.FOLDER, "  ");
        // Each invalid value falls back on its own: an unknown frequency gives DAILY, hour 25
        // gives 03:00, weekday 9 gives 7, a non-numeric month day gives 1, KEEP 0 gives 1, and a
        // blank folder gives null.
        assertEquals(BackupSchedule.Frequency.DAILY, bad.frequency);
        assertEquals(LocalTime.of(3, 0), bad.time);
        assertEquals(7, bad.weekday);
        assertEquals(1, bad.monthDay);
        assertEquals(1, bad.keep);
        assertNull(bad.folder);

        // With no properties at all, the schedule is off and keeps the default count, and it is
        // never due, even over a window of almost a year.
        BackupSchedule off = BackupSchedule.from(new Properties());
        assertFalse(off.enabled);
        assertEquals(BackupSchedule.DEFAULT_KEEP, off.keep);
        assertFalse(off.isDue(at("2024-01-01T00:00"), at("2024-12-31T00:00")));
    }
}
