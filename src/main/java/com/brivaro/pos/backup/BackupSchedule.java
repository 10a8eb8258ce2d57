package com.brivaro.pos.backup;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Properties;

/**
 * La agenda del backup automático, tal cual la elige el cajero: ¿está
 * prendido?, ¿con qué frecuencia?, ¿a qué hora?, ¿en qué carpeta?
 * ¿cuántas copias quedan?
 *
 * <p>Se guarda junto al resto de la configuración.</p>
 *
 * <p>Esta clase no toca Swing ni el disco: {@link #from(Properties)} lee
 * la config, {@link #nextAfter} calcula cuándo toca seguir.</p>
 */
public final class BackupSchedule {

    /** Claves de la configuración. */
    public static final String AUTO = "backup.auto";
    public static final String FREQUENCY = "backup.freq";
    public static final String TIME = "backup.time";
    public static final String WEEKDAY = "backup.weekday";
    public static final String MONTHDAY = "backup.monthday";
    public static final String FOLDER = "backup.folder";
    public static final String KEEP = "backup.keep";

    /** Copias que se conservan por defecto. */
    public static final int DEFAULT_KEEP = 7;

    /** Cada cuándo. */
    public enum Frequency {
        /** Todos los días. */
        DAILY("daily"),
        /** Una vez por semana,
         *  el día que indica {@link BackupSchedule#weekday}. */
        WEEKLY("weekly"),
        /** Una vez por mes,
         *  el día que indica {@link BackupSchedule#monthDay}. */
        MONTHLY("monthly");

        public final String code;

        Frequency(final String code) {
            this.code = code;
        }

        /**
         * An unknown or null code falls back to DAILY.
         */
        public static Frequency of(final String code) {
            for (Frequency f : values()) {
                if (f.code.equals(code)) {
                    return f;
                }
            }
            return DAILY;
        }
    }

    /** Prendido o apagado. Sale de {@link #AUTO}. */
    public final boolean enabled;

    /** Cada cuándo. Sale de {@link #FREQUENCY}. */
    public final Frequency frequency;

    /** A qué hora. Sale de {@link #TIME}. */
    public final LocalTime time;

    /** Día de la semana si la agenda es
     *  semanal: 1 = lunes ... 7 = domingo (las de {@link DayOfWeek#getValue}).
     *  Sale de {@link #WEEKDAY}. */
    public final int weekday;

    /** Día del mes si la agenda es
     *  mensual. Sale de {@link #MONTHDAY}. Para los meses cortos
     *  el día se acomoda al último del mes
     *  (un 31 cae el 30 de abril, el último de febrero). */
    public final int monthDay;

    /** Carpeta destino, o {@code null} para usar la carpeta por defecto
     *  ({@link #FOLDER}). */
    public final Path folder;

    /** Cuántas copias automáticas se conservan. Sale
     *  de {@link #KEEP}. */
    public final int keep;

    public BackupSchedule(final boolean enabled, final Frequency frequency,
            final LocalTime time, final int weekday, final int monthDay,
            final Path folder, final int keep) {
        this.enabled = enabled;
        this.frequency = frequency;
        this.time = time;
        // Out-of-range values are clamped, not rejected. A weekday of 9 becomes 7, a monthDay of 0
        // becomes 1, and keep 0 becomes 1.
        this.weekday = Math.min(7, Math.max(1, weekday));
        this.monthDay = Math.min(31, Math.max(1, monthDay));
        this.folder = folder;
        this.keep = Math.max(1, keep);
    }

    /**
     * La agenda de la configuración tal cual quedó guardada. Todo vacío o
     * inválido cae a los valores por defecto: apagado, a diario, a las 03:00,
     * con {@link #DEFAULT_KEEP} copias.
     */
    public static BackupSchedule from(final Properties p) {
        String folder = p.getProperty(FOLDER);
        return new BackupSchedule(
                "true".equals(p.getProperty(AUTO)),
                Frequency.of(p.getProperty(FREQUENCY)),
                parseTime(p.getProperty(TIME)),
                // 7 = domingo por defecto.
                number(p.getProperty(WEEKDAY), 7),
                number(p.getProperty(MONTHDAY), 1),
                folder == null || folder.trim().isEmpty() ? null : Paths.get(folder.trim()),
                number(p.getProperty(KEEP), DEFAULT_KEEP));
    }

    /** {@code HH:mm}; si viene mal, a las 03:00. */
    static LocalTime parseTime(final String text) {
        try {
            // A null text throws on trim and falls back to 03:00. Both HH:mm and HH:mm:ss are
            // accepted.
            return LocalTime.parse(text.trim());
        } catch (RuntimeException e) {
            return LocalTime.of(3, 0);
        }
    }

    private static int number(final String text, final int fallback) {
        try {
            // A null or non-numeric value gives the fallback. Range checks happen later in the
            // constructor.
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /**
     * La próxima corrida posta después de {@code after}: el primer día
     * que cumpla la agenda, con la hora del cajero, que sea todavía
     * futuro. Un backup perdido no se recupera: se espera la próxima
     * agenda.
     */
    public LocalDateTime nextAfter(final LocalDateTime after) {
        LocalDate day = after.toLocalDate();
        // 400 días alcanza para cualquier agenda mensual con sus meses
        // cortos; pasarse es un bug, no un caso de uso.
        for (int i = 0; i < 400; i++) {
            // Counting starts at i = 0, so the same day still qualifies when the time is later.
            // Daily at 03:00: after 02:30 the next run is the same day at 03:00, and after 03:40
            // it is the next day.
            LocalDateTime candidate = LocalDateTime.of(day.plusDays(i), time);
            if (candidate.isAfter(after) && onScheduledDay(candidate.toLocalDate())) {
                return candidate;
            }
        }
        // This is reached only if none of the 400 days matched. It falls back to the following day
        // at the configured time.
        return LocalDateTime.of(day.plusDays(1), time);
    }

    private boolean onScheduledDay(final LocalDate date) {
        switch (frequency) {
            case WEEKLY:
                return date.getDayOfWeek() == DayOfWeek.of(weekday);
            case MONTHLY:
                // Short months clamp to their last day. monthDay 31 matches the 30th in April and
                // the 28th or 29th in February.
                return date.getDayOfMonth() == Math.min(monthDay, date.lengthOfMonth());
            case DAILY:
            default:
                return true;
        }
    }

    /** Si toca backup: la agenda está prendida y ya se cumplió la corrida
     *  posta siguiente al último backup. */
    public boolean isDue(final LocalDateTime lastRun, final LocalDateTime now) {
        // This is due once the next scheduled time after lastRun is at or before now. If several
        // scheduled times have passed since lastRun, only one run happens and "last" jumps to now.
        return enabled && !nextAfter(lastRun).isAfter(now);
    }
}
