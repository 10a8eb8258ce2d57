/*
 * Applies a downloaded update on Windows by handing it to an elevated batch script that runs after
 * this process exits. start requires a jpackage launcher, and for a patch also the expected
 * running jar. It extracts that jar from the patch zip, writes the script from script, and
 * launches it through the UAC prompt built by elevate. The script waits for this process id to
 * vanish, then runs the MSI or swaps the jar with a backup, and restarts the launcher.
 */
package com.brivaro.pos.update;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class UpdateInstaller {
    public static final String JAR_NAME = "unicentaopos.jar";
    /**
     * This 100 MiB cap is checked while the jar is copied, so an oversized entry stops early.
     */
    private static final long MAX_JAR = 100L * 1024 * 1024;
    /**
     * The script's wait loop runs this many rounds, each about one second, before it gives up on
     * this process closing.
     */
    static final int WAIT_SECONDS = 300;

    public enum Kind {
        INSTALLER,
        PATCH
    }

    private UpdateInstaller() {
    }

    private static boolean windows() {
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    static String launcher() {
        // jpackage launchers set this property to their own executable path; without it nothing
        // can be restarted.
        String path = System.getProperty("jpackage.app-path");
        return path != null && !path.trim().isEmpty() ? path : null;
    }

    public static boolean canSelfUpdate() {
        return windows() && launcher() != null;
    }

    // Ruta del jar en ejecucion, o null si el codigo no viene de un archivo.
    static Path runningJar() {
        try {
            URL where = UpdateInstaller.class.getProtectionDomain()
                    .getCodeSource().getLocation();
            Path path = Paths.get(where.toURI());
            return Files.isRegularFile(path) ? path : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean canApplyPatch() {
        Path jar = runningJar();
        return canSelfUpdate() && jar != null
                && JAR_NAME.equalsIgnoreCase(jar.getFileName().toString());
    }

    // true si esta copia es la principal en el modo de varias pantallas.
    public static boolean isMultiMain() {
        return "main".equals(System.getProperty("duopos.multi"));
    }

    // Saca solo el jar del programa del zip de la parche. Cualquier otra
    // entrada hace fallar la extraccion.
    static Path extractPatch(Path zip, Path folder) throws IOException {
        Files.createDirectories(folder);
        Path out = folder.resolve(JAR_NAME);
        Path part = folder.resolve(JAR_NAME + ".part");
        boolean found = false;
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Only one entry is allowed, named exactly like the jar at the zip root. A second
                // entry fails even after the first was written, and the catch below removes the
                // partial file.
                if (found || entry.isDirectory() || !JAR_NAME.equals(entry.getName())) {
                    throw new IOException("unexpected file in the small update: "
                            + entry.getName());
                }
                found = true;
                long total = 0;
                // Writing to a .part file leaves an earlier extracted jar in place until the new
                // one is complete and checked.
                try (OutputStream o = Files.newOutputStream(part)) {
                    byte[] buffer = new byte[65536];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        total += n;
                        if (total > MAX_JAR) {
                            throw new IOException("file too large");
                        }
                        o.write(buffer, 0, n);
                    }
                }
            }
            if (!found) {
                throw new IOException("the small update has no program file");
            }
            try (InputStream check = Files.newInputStream(part)) {
                byte[] head = check.readNBytes(4);
                // Jar files are zip archives, so a real jar begins with the letters PK.
                if (head.length < 4 || head[0] != 'P' || head[1] != 'K') {
                    throw new IOException("not a program file");
                }
            }
            Files.move(part, out, StandardCopyOption.REPLACE_EXISTING);
            return out;
        } catch (IOException | RuntimeException e) {
            // Removes the partial file on any failure, then rethrows the same exception.
            Files.deleteIfExists(part);
            throw e;
        }
    }

    private static String q(Path path) {
        return q(path.toString());
    }

    private static String q(String text) {
        // Doubles percent signs so batch does not expand parts of a path as variables.
        return text.replace("%", "%%");
    }

    /**
     * Builds a CRLF batch script. target is read only for PATCH and must then be non-null;
     * INSTALLER uses only file.
     */
    static String script(long pid, Path log, Kind kind, Path file, Path target, String launcher) {
        final String nl = "\r\n";
        StringBuilder s = new StringBuilder();
        s.append("@echo off").append(nl);
        // Switches the console to UTF-8, the encoding start writes the script in, so non-ASCII
        // paths survive.
        s.append("chcp 65001 >nul").append(nl);
        s.append("set \"LOG=").append(q(log)).append('"').append(nl);
        s.append("echo [%date% %time%] update started >> \"%LOG%\"").append(nl);
        s.append("set /a N=0").append(nl);
        s.append(":wait").append(nl);
        // find sets errorlevel 1 when the process id no longer appears in tasklist, meaning the
        // program has closed.
        s.append("tasklist /FI \"PID eq ").append(pid). append("\" /NH 2>nul | find \"")
                .append(pid).append("\" >nul").append(nl);
        s.append("if errorlevel 1 goto closed").append(nl);
        s.append("set /a N+=1").append(nl);
        s.append("if %N% GEQ ").append(WAIT_SECONDS).append(" goto notclosed").append(nl);
        // Two pings pause about one second. After 300 rounds the script goes to notclosed and
        // exits with 1, without installing or restarting.
        s.append("ping -n 2 127.0.0.1 >nul").append(nl);
        s.append("goto wait").append(nl);
        s.append(":closed").append(nl);
        if (kind == Kind.INSTALLER) {
            Path msiLog = log.resolveSibling("msi-update.log");
            s.append("echo installing >> \"%LOG%\"").append(nl);
            s.append("msiexec /i \"").append(q(file)).append("\" /passive /norestart /l*v \"")
                    .append(q(msiLog)).append('"').append(nl);
            // The installer exit code is only logged; the restart follows whether msiexec
            // succeeded or not.
            s.append("set RC=%errorlevel%").append(nl);
            s.append("echo msiexec exit %RC% >> \"%LOG%\"").append(nl);
            s.append("goto restart").append(nl);
        } else {
            // This backup of the current jar is restored if every copy attempt fails.
            s.append("copy /Y \"").append(q(target)).append("\" \"")
                    .append(q(target)).append(".bak\" >nul 2>&1").append(nl);
            s.append("set /a T=0").append(nl);
            s.append(":trycopy").append(nl);
            s.append("copy /Y \"").append(q(file)).append("\" \"")
                    .append(q(target)).append("\" >nul 2>&1").append(nl);
            s.append("if not errorlevel 1 goto copied").append(nl);
            s.append("set /a T+=1").append(nl);
            s.append("echo copy failed, attempt %T% >> \"%LOG%\"").append(nl);
            // Allows up to 15 copy attempts, with a pause of about three seconds from four pings
            // after each failure.
            s.append("if %T% GEQ 15 goto patchfailed").append(nl);
            s.append("ping -n 4 127.0.0.1 >nul").append(nl);
            s.append("goto trycopy").append(nl);
            s.append(":copied").append(nl);
            s.append("echo program file replaced >> \"%LOG%\"").append(nl);
            s.append("goto restart").append(nl);
            s.append(":patchfailed").append(nl);
            s.append("copy /Y \"").append(q(target)).append(".bak\" \"")
                    .append(q(target)).append("\" >nul 2>&1").append(nl);
            s.append("echo the program file could not be replaced, the old one was put back >> \"%LOG%\"").append(nl);
            s.append("goto restart").append(nl);
        }
        s.append(":restart").append(nl);
        // Without a launcher path the script still finishes, but nothing is restarted.
        if (launcher != null) {
            s.append("start \"\" explorer.exe \"").append(q(launcher)).append('"').append(nl);
        }
        s.append("echo [%date% %time%] done >> \"%LOG%\"").append(nl);
        s.append("exit /b 0").append(nl);
        s.append(":notclosed").append(nl);
        s.append("echo [%date% %time%] the program did not close >> \"%LOG%\"").append(nl);
        s.append("exit /b 1").append(nl);
        return s.toString();
    }

    // Comando de PowerShell que lanza el script con permisos elevados (UAC);
    // sale con 1 si no se pudo lanzar o se rechazo el permiso.
    static String elevate(Path script) {
        // Single quotes are doubled for the PowerShell single-quoted string, and the path is
        // wrapped in double quotes so cmd keeps spaces together.
        String quoted = script.toString().replace("'", "''");
        return "try { Start-Process -FilePath 'cmd.exe' -ArgumentList '/c'," + "'\"" + quoted + "\"'"
                + " -Verb RunAs -WindowStyle Hidden -ErrorAction Stop; exit 0 } catch { exit 1 }";
    }

    // true si el script de actualizacion quedo en marcha.
    public static boolean start(Kind kind, Path file, Path folder) throws IOException {
        if (!canSelfUpdate()) {
            throw new IOException("this program cannot update itself here");
        }
        Path payload = file;
        Path jar = null;
        if (kind == Kind.PATCH) {
            if (!canApplyPatch()) {
                throw new IOException("the small update cannot be used here");
            }
            jar = runningJar();
            payload = extractPatch(file, folder.resolve("patch"));
        }
        Path script = folder.resolve("apply-update.cmd");
        Files.writeString(script, script(
                ProcessHandle.current().pid(), folder.resolve("update.log"),
                kind, payload, jar, launcher()),
                StandardCharsets.UTF_8);
        // PowerShell's -EncodedCommand takes Base64 of UTF-16LE text, so the command needs no
        // quoting on the process command line.
        String encoded = Base64.getEncoder().encodeToString(
                elevate(script).getBytes(StandardCharsets.UTF_16LE));
        Process p = new ProcessBuilder("powershell.exe", "-NoProfile",
                "-ExecutionPolicy", "Bypass", "-EncodedCommand", encoded)
                .redirectErrorStream(true).start();
        p.getOutputStream().close();
        try {
            // Waits up to 180 seconds for the elevation prompt to be answered; on timeout the
            // PowerShell process is killed and false returned.
            if (!p.waitFor(180, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                return false;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        log.info("Update script started: {}", p.exitValue() == 0);
        // On true the script is already waiting for this process id, so the program must exit
        // within the script's wait limit for the update to be applied.
        return p.exitValue() == 0;
    }
}
