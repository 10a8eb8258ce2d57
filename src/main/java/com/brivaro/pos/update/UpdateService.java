package com.brivaro.pos.update;

import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.forms.AppProperties;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import lombok.extern.slf4j.Slf4j;

/**
 * Ties the update mechanism to the program's lifecycle: checks for a new
 * version shortly after startup (and then every 12 hours), and when one shows
 * up it asks, then downloads, then hands off to the installer and closes the
 * POS.
 *
 * <p>Failing to check never gets in the cashier's way: everything is quietly
 * optional, and the install only happens if they accept it.
 *
 * <p>What changes, and how, is decided by {@link UpdateInstaller}: if the
 * computer is set up to update itself it can download a small patch; if not
 * it offers the full installer instead.
 *
 * <h3>Verifying it starts again</h3>
 * Before handing off, a marker file is left in the update folder with the
 * version being installed – and {@link #verifyLastUpdate} reads it at the next
 * start: if the POS isn't at that version, the update didn't work, and it tells
 * the cashier, with the update log if there is one.
 * Either way the marker is erased: we only speak of it once. A failure to read
 * it never throws.
 */
@Slf4j
public final class UpdateService {

    /** How often to ask for the latest version. */
    private static final int CHECK_EVERY_HOURS = 12;

    /**
     * Created once by start() and never replaced, so a second start() call is a no-op.
     */
    private static ScheduledExecutorService scheduler;
    /** Avoids asking about the same version a dozen times by the end of the day. */
    private static String askedAbout;

    private UpdateService() {}

    /** Starts verifying and checking. Does nothing if the cashier doesn't want it. */
    public static synchronized void start(AppProperties props, Component parent) {
        // Only an explicit "false" (any case) turns checking off. A missing or other value leaves
        // it on, and the scheduler != null test keeps repeated calls from starting a second timer.
        if (scheduler != null || "false".equalsIgnoreCase(props.getProperty("update.check"))) {
            return;
        }
        scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread t = new Thread(runnable, "update-check");
            // Daemon, so a pending check never keeps the JVM alive once the POS closes.
            t.setDaemon(true);
            return t;
        });
        // A little later than startup.
        scheduler.schedule(() -> SwingUtilities.invokeLater(() -> verifyLastUpdate(parent)), 12,
                TimeUnit.SECONDS);
        // First check 45 s after start, then 12 × 3600 = 43200 s after each check finishes (fixed
        // delay, not fixed rate).
        scheduler.scheduleWithFixedDelay(() -> check(parent), 45, CHECK_EVERY_HOURS * 3600L,
                TimeUnit.SECONDS);
    }

    /**
     * Where an update leaves its note and its log. One folder for everything:
     * the same one the downloads use.
     */
    static Path folder() {
        // Also where the marker, update.log and the downloaded files live. It is created on demand
        // in apply().
        return Paths.get(System.getProperty("user.home"), "DuoPOS-updates");
    }

    /** The note that says "I was about to become this version". */
    private static Path marker() {
        return folder().resolve("pending-update.txt");
    }

    /**
     * Reads – and in any case erases – the note from the previous update,
     * reporting if it went wrong. Erased at once: what did or didn't work is
     * spoken of a single time.
     */
    private static void verifyLastUpdate(Component parent) {
        try {
            Path marker = marker();
            if (!Files.isRegularFile(marker)) {
                return;
            }
            // The marker is erased right after it is read, before the version test or the log
            // reading can return or throw.
            String expected = Files.readString(marker).trim();
            Files.deleteIfExists(marker);

            // Only report when the version that was being installed is newer
            // than the one running now; otherwise there is nothing wrong to say.
            if (!UpdateInfo.isNewer(expected, "2.10")) {
                return;
            }
            // It was with this exact version that we were going to reopen: we
            // won't ask again about something we already know didn't work.
            askedAbout = expected;
            // The tail of the update log, if there is one.
            StringBuilder tail = new StringBuilder();
            Path updateLog = folder().resolve("update.log");
            if (Files.isRegularFile(updateLog)) {
                var lines = Files.readAllLines(updateLog, StandardCharsets.UTF_8);
                for (String l : lines.subList(Math.max(0, lines.size() - 8), lines.size())) {
                    tail.append(l).append('\n');
                }
            }

            log.warn("Update to {} did not work: this program is {}. Log: {}",
                    expected, "2.10", tail);
            UpdateUi.message(parent,
                    AppLocal.getIntString("update.header"),
                    AppLocal.getIntString("update.notapplied.title"),
                    AppLocal.getIntString("update.notapplied", expected,
                            "2.10", folder().toString())
                    + (tail.length() > 0 ? "\n\n" + tail : ""),
                    true);
        } catch (Exception e) {
            // It's only a note about recent history: if it can't be read, life goes on.
            log.info("Last update not checked: {}", e.getMessage());
        }
    }

    /**
     * Runs on the scheduler thread. Every exception is caught because one escaping a
     * scheduleWithFixedDelay task would stop all later checks.
     */
    private static void check(Component parent) {
        try {
            UpdateInfo info = UpdateChecker.checkNewer(
                    UpdateChecker.server(), UpdateChecker.edition(),
                    "2.10");
            // Null means there is nothing newer. A version already offered, or already known to
            // have failed, is not offered again.
            if (info == null || info.version.equals(askedAbout)) {
                return;
            }
            // An installer of an older version than the one offered is only
            // usable when a patch can be applied instead.
            if (info.installerIsOlder()
                    && (!UpdateInstaller.canSelfUpdate()
                    || !UpdateInstaller.canApplyPatch()
                    || !info.canPatchFrom("2.10", UpdateChecker.server()))) {
                // Same three conditions offer() uses to pick a patch. Without a usable patch, an
                // older installer would not bring the POS to info.version.
                log.warn("Update {} skipped: its installer {} is of an older version",
                        info.version, info.fileName());
                return;
            }
            // Set before the dialog, so choosing Later or closing the dialog also silences this
            // version until restart.
            askedAbout = info.version;
            // The dialog must be built on the EDT, not on the scheduler thread.
            SwingUtilities.invokeLater(() -> offer(parent, info));
        } catch (Exception e) {
            log.info("Update check skipped: {}", e.getMessage());
        }
    }

    private static void offer(Component parent, UpdateInfo info) {
        // Automatic update takes a patch whenever it can.
        boolean self = UpdateInstaller.canSelfUpdate();
        // A patch needs all three: the ability to update itself, the ability to apply a patch, and
        // a patch from this version. Otherwise the full package is used.
        boolean patch = self && UpdateInstaller.canApplyPatch()
                && info.canPatchFrom("2.10", UpdateChecker.server());

        int choice = UpdateUi.offer(parent, info, "2.10", patch, self);
        if (choice == UpdateUi.NOW) {
            updateNow(parent, info, patch);
        } else if (choice == UpdateUi.DOWNLOAD) {
            downloadOnly(parent, info);
        }
    }

    private static void fail(Component parent, Throwable e) {
        // Unwraps one level, since SwingWorker.get() wraps the real failure in an
        // ExecutionException. String.valueOf below turns a null message into "null".
        Throwable cause = e.getCause() == null ? e : e.getCause();
        log.warn("Update failed: {}", cause.getMessage());
        UpdateUi.message(parent,
                AppLocal.getIntString("update.header"),
                AppLocal.getIntString("update.failed.title"),
                AppLocal.getIntString("message.updatefail", String.valueOf(cause.getMessage())),
                true);
    }

    /** What we download: the full package, or a patch with only what changed. */
    private static void updateNow(Component parent, UpdateInfo info, boolean patch) {
        UpdateUi.Progress progress = new UpdateUi.Progress(parent,
                AppLocal.getIntString("update.header"),
                info.version,
                AppLocal.getIntString("update.downloading", "0", "?"),
                patch ? info.patchSize : info.size);

        // Started before progress.open(). The modal open() blocks until done() closes the dialog,
        // so starting the worker after it would never return.
        new SwingWorker<Path, Long>() {
            @Override
            protected Path doInBackground() throws Exception {
                return patch
                        ? UpdateDownloader.downloadPatch(info, folder(), bytes -> publish(bytes))
                        : UpdateDownloader.download(info, folder(), bytes -> publish(bytes));
            }

            @Override
            protected void process(List<Long> chunks) {
                // publish() calls may be coalesced. Only the newest byte count matters.
                progress.progress(chunks.get(chunks.size() - 1));
            }

            @Override
            protected void done() {
                progress.close();
                try {
                    // Throws if the download failed, which lands in fail().
                    Path file = get();
                    // If the cashier declines, the downloaded file stays in folder() and nothing
                    // is applied.
                    if (UpdateUi.confirmRestart(parent, UpdateInstaller.isMultiMain(), patch)) {
                        apply(parent, file, patch, info.version);
                    }
                } catch (Exception e) {
                    fail(parent, e);
                }
            }
        }.execute();

        progress.open();
    }

    /**
     * Hands off to the installer and closes up.
     *
     * <p>Just before that it leaves the marker with the version being installed:
     * it's how we'll know at the next start whether the update brought us there.
     */
    private static void apply(Component parent, Path file, boolean patch, String version) {
        new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() throws Exception {
                // The marker is written before the installer starts, so it already exists when the
                // POS is replaced.
                java.nio.file.Files.createDirectories(folder());
                java.nio.file.Files.writeString(marker(), version);
                return UpdateInstaller.start(
                        patch ? UpdateInstaller.Kind.PATCH : UpdateInstaller.Kind.INSTALLER,
                        file, folder());
            }

            @Override
            protected void done() {
                try {
                    if (get()) {
                        // Closes only when the installer reports it started. A false result keeps
                        // the POS running.
                        closeProgram(parent);
                    } else {
                        // Hand off didn't go ahead: there's no update coming, so
                        // there's no note to check later on either.
                        try { java.nio.file.Files.deleteIfExists(marker()); } catch (IOException ignored) { }
                        UpdateUi.message(parent,
                                AppLocal.getIntString("update.header"),
                                AppLocal.getIntString("update.cancelled.title"),
                                AppLocal.getIntString("update.cancelled"),
                                false);
                    }
                } catch (Exception e) {
                    fail(parent, e);
                }
            }
        }.execute();
    }

    /** Closes the main window as if the user had asked to close it. */
    private static void closeProgram(Component parent) {
        Window w = SwingUtilities.getWindowAncestor(parent);
        if (w != null) {
            // Goes through the window's normal closing handling, the same as the user closing it.
            w.dispatchEvent(new java.awt.event.WindowEvent(w, java.awt.event.WindowEvent.WINDOW_CLOSING));
        }
        // If the program is still open a few seconds later, remind the cashier
        // to close it.
        javax.swing.Timer reminder = new javax.swing.Timer(6000, e ->
                UpdateUi.message(parent,
                        AppLocal.getIntString("update.header"),
                        AppLocal.getIntString("update.waitclose.title"),
                        AppLocal.getIntString("update.waitclose"), false));
        // Fires once, 6 s later, on the EDT. If the program has already exited, the reminder never
        // appears.
        reminder.setRepeats(false);
        reminder.start();
    }

    /** Only downloads; opens the folder on the file at the end. */
    private static void downloadOnly(Component parent, UpdateInfo info) {
        UpdateUi.Progress progress = new UpdateUi.Progress(parent,
                AppLocal.getIntString("update.header"),
                info.version,
                AppLocal.getIntString("update.downloading", "0", "?"),
                info.size);

        new SwingWorker<Path, Long>() {
            @Override
            protected Path doInBackground() throws Exception {
                // Always the full package, never a patch, whatever the machine supports.
                return UpdateDownloader.download(info, folder(), bytes -> publish(bytes));
            }

            @Override
            protected void process(List<Long> chunks) {
                progress.progress(chunks.get(chunks.size() - 1));
            }

            @Override
            protected void done() {
                progress.close();
                try {
                    Path file = get();
                    UpdateUi.message(parent,
                            AppLocal.getIntString("update.header"),
                            AppLocal.getIntString("update.saved.title"),
                            AppLocal.getIntString("message.updatedone", file.toString()),
                            false);
                    reveal(file);
                } catch (Exception e) {
                    fail(parent, e);
                }
            }
        }.execute();

        // Same order as updateNow(): execute() first, then the blocking modal open().
        progress.open();
    }

    /** Asks the file manager to show the file. Best effort. */
    private static void reveal(Path file) {
        try {
            // The "" default keeps toLowerCase() from failing when os.name is absent.
            String os = System.getProperty("os.name", "").toLowerCase();
            if (os.contains("win")) {
                // Arguments are passed separately, without a shell, so the path's characters are
                // not interpreted. "/select," asks Explorer to highlight the file itself.
                new ProcessBuilder("explorer.exe", "/select,", file.toString()).start();
            } else if (Desktop.isDesktopSupported()) {
                // The path can have any character: never build a shell line.
                Desktop.getDesktop().open(new File(file.getParent().toString()));
            }
        } catch (Exception e) {
            log.info("Folder not opened: {}", e.getMessage());
        }
    }
}
