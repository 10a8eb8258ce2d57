package com.brivaro.pos.backup;

import com.brivaro.data.loader.Session;
import com.brivaro.pos.forms.AppProperties;
import com.brivaro.pos.forms.AppViewConnection;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

/**
 * Backup automático: chequea la agenda y, cuando toca, genera la copia
 * {@code .duopos-backup} en la carpeta elegida y borra las más
 * viejas, para que no se llene el disco.
 *
 * <p>Corre en un hilo aparte dentro del programa de la caja. El estado
 * ("cuándo fue el último", "qué salió") vive en un archivo chico de
 * propiedades en la carpeta del usuario. Un fallo se recuerda y se
 * muestra, y se reintenta recién pasado un rato.</p>
 */
@Slf4j
public final class AutoBackupService {

    /** Las copias automáticas se llaman así, para podar sin llevarse las
     *  que la cajera haya sacado a mano. */
    static final String FILE_PREFIX = "DuoPOS-auto-";
    static final String EXTENSION = ".duopos-backup";

    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmm");

    /** Minutos de espera tras una corrida fallida antes de reintentar. */
    private static final long RETRY_AFTER_FAILURE_MINUTES = 15;

    /** El último estado conocido, para mostrarlo en la sección. */
    public static final class Status {
        /** Cuándo fue (o cuándo se intentó). */
        public final LocalDateTime time;
        /** Si salió bien. */
        public final boolean ok;
        /** El archivo de salida si salió bien; el error si no. */
        public final String detail;

        Status(LocalDateTime time, boolean ok, String detail) {
            this.time = time;
            this.ok = ok;
            this.detail = detail;
        }
    }

    private static ScheduledExecutorService scheduler;

    private AutoBackupService() {
    }

    /**
     * Arranca el vigilante una sola vez. Mirar cada minuto es barato
     * y así una agenda de las 03:00 se cumple aunque la caja se haya
     * abierto recién a las 03:40. El hilo es demonio para no frenar el
     * cierre del programa.
     */
    public static synchronized void start(final AppProperties props) {
        // A second call is ignored, and the props from the first call stay in use. synchronized
        // keeps two callers from creating two schedulers.
        if (scheduler != null) {
            return;
        }
        scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "auto-backup");
            thread.setDaemon(true);
            return thread;
        });
        // With a fixed delay of 60 seconds, the first check happens a minute after start, and a
        // slow backup pushes the next check back.
        scheduler.scheduleWithFixedDelay(() -> {
            try {
                tick(props, LocalDateTime.now());
            } catch (RuntimeException e) {
                // El vigilante no puede morir por UN error: la próxima
                // vuelta lo intenta de nuevo.
                log.warn("Automatic backup check failed: {}", e.getMessage());
            }
        }, 60, 60, TimeUnit.SECONDS);
    }

    /**
     * Una vuelta del vigilante. Sin estado guardado todavía, anota la
     * hora sin sacar la copia: la primera corrida espera a la próxima
     * agenda en vez de hacer backup apenas se prende el programa.
     */
    static void tick(final AppProperties props, final LocalDateTime now) {
        Properties settings = readSettings(props);
        BackupSchedule schedule = BackupSchedule.from(settings);
        Path state = stateFile();

        if (!schedule.enabled) {
            // Apagado: se olvida el estado, y al volver a prenderlo
            // arranca de cero.
            deleteQuietly(state);
            return;
        }

        Properties saved = readState(state);
        LocalDateTime last = parse(saved.getProperty("last"));
        // A missing or unparseable "last" also lands here, so a damaged state file restarts the
        // wait instead of triggering a backup.
        if (last == null) {
            saved.setProperty("last", now.toString());
            writeState(state, saved);
            return;
        }

        // Tras un fallo no se reintenta cada minuto: se espera un rato,
        // para no repetir el mismo error una y otra vez.
        LocalDateTime failedAt = parse(saved.getProperty("failed"));
        // After a failure the next tries are skipped for 15 minutes. Failed at 10:00, checks up to
        // 10:14 return here, and 10:15 goes on. Because "last" is not updated on failure, the run
        // stays due and retries every 15 minutes.
        if (failedAt != null
                && failedAt.plusMinutes(RETRY_AFTER_FAILURE_MINUTES).isAfter(now)) {
            return;
        }

        if (!schedule.isDue(last, now)) {
            return;
        }
        run(props, schedule, settings, now, state, saved);
    }

    private static void run(final AppProperties props, final BackupSchedule schedule,
            final Properties settings, final LocalDateTime now,
            final Path state, final Properties saved) {
        Path folder = schedule.folder != null ? schedule.folder : defaultFolder();
        Path file = folder.resolve(FILE_PREFIX + STAMP.format(now) + EXTENSION);
        Session session = null;
        try {
            Files.createDirectories(folder);
            session = AppViewConnection.createSession(props);
            DatabaseBackup.create(session.getConnection(), file, settings,
                    "6.0.06", props.getHost());
            // Pruning runs after the new file is written, so the new copy counts among the kept
            // ones. A pruning error marks the run as failed even though the file exists.
            removeOld(folder, schedule.keep);

            // "last" only moves on success, so a failed run remains due on the next allowed tick.
            saved.setProperty("last", now.toString());
            saved.setProperty("result", "ok");
            saved.setProperty("file", file.toString());
            saved.remove("failed");
            saved.remove("error");
        } catch (Exception e) {
            log.warn("Automatic backup failed: {}", e.getMessage());
            saved.setProperty("failed", now.toString());
            saved.setProperty("result", "error");
            // Properties cannot hold a null value, so a null message is stored as the text "null".
            saved.setProperty("error", String.valueOf(e.getMessage()));
        } finally {
            if (session != null) {
                session.close();
            }
        }
        // The state is written after the session is closed, on success or failure. If writing
        // fails, the old state stays and the next tick acts on it.
        writeState(state, saved);
    }

    /**
     * Se queda con las últimas {@code keep} copias automáticas y borra las
     * más viejas. Compara por nombre: el nombre lleva la fecha y la hora,
     * así que el orden alfabético ES el orden de antigüedad. Las copias que
     * la cajera haya sacado a mano no se tocan, aunque compartan carpeta.
     */
    static void removeOld(final Path folder, final int keep) throws IOException {
        List<Path> copies = new ArrayList<>();
        try (Stream<Path> files = Files.list(folder)) {
            // Only files with both the automatic prefix and the extension are candidates, so
            // hand-made backups in the same folder are never pruned.
            files.filter(p -> p.getFileName().toString().startsWith(FILE_PREFIX)
                    && p.getFileName().toString().endsWith(EXTENSION))
                    .forEach(copies::add);
        }
        // Names are zero-padded from year down to minute, so ascending sort is oldest first. With
        // 9 copies and keep 7, the first 2 are deleted. With fewer copies than keep, nothing is
        // deleted.
        Collections.sort(copies);
        for (int i = 0; i < copies.size() - keep; i++) {
            Files.deleteIfExists(copies.get(i));
        }
    }

    /** Carpeta de la agenda si el cajero no eligió una. */
    public static Path defaultFolder() {
        return Paths.get(System.getProperty("user.home"), "backups", "auto");
    }

    /** El último estado conocido, o {@code null} si el backup automático
     *  nunca corrió. */
    public static Status status() {
        // No "result" key, including an unreadable or missing file, means never run.
        Properties saved = readState(stateFile());
        String result = saved.getProperty("result");
        if (result == null) {
            return null;
        }
        if ("ok".equals(result)) {
            return new Status(parse(saved.getProperty("last")), true,
                    saved.getProperty("file", ""));
        }
        return new Status(parse(saved.getProperty("failed")), false,
                saved.getProperty("error", ""));
    }

    private static Path stateFile() {
        return Paths.get(System.getProperty("user.home"), "auto-backup-state.properties");
    }

    /**
     * A missing or unreadable config yields empty settings, which parse as disabled, so the next
     * tick deletes the state file.
     */
    private static Properties readSettings(final AppProperties props) {
        Properties settings = new Properties();
        File file = props.getConfigFile();
        if (file != null && file.isFile()) {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                settings.load(in);
            } catch (IOException e) {
                log.warn("Settings not read: {}", e.getMessage());
            }
        }
        return settings;
    }

    private static Properties readState(final Path file) {
        Properties p = new Properties();
        if (Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                p.load(in);
            } catch (IOException e) {
                // An unreadable state file is treated as empty, which makes tick record the time
                // again and wait for the next schedule.
                return new Properties();
            }
        }
        return p;
    }

    private static void writeState(final Path file, final Properties p) {
        try (OutputStream out = Files.newOutputStream(file)) {
            p.store(out, "Automatic backup");
        } catch (IOException e) {
            log.warn("Automatic backup state not saved: {}", e.getMessage());
        }
    }

    private static void deleteQuietly(final Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException ignore) {
            // Si no se puede borrar, el estado viejo queda; no es grave.
        }
    }

    /**
     * A null text makes LocalDateTime.parse throw, and that is caught here, so absent keys come
     * back as null.
     */
    private static LocalDateTime parse(final String text) {
        try {
            return LocalDateTime.parse(text);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
