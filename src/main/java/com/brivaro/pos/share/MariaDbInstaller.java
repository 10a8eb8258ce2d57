package com.brivaro.pos.share;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/** Silently runs the bundled MariaDB server installer. */
public final class MariaDbInstaller {

    public static final String MSI_NAME = "mariadb-11.8.9-winx64.msi";

    // Windows service name the MSI is told to register.
    static final String SERVICE = "DuoPOSDB";

    private MariaDbInstaller() {
    }

    /** Locate the installer MSI: db/ next to the launch dir, or one level up. */
    public static Path bundledMsi() {
        // Without the dirname.path property the search starts from "./", relative to the process
        // working directory.
        String dirname = System.getProperty("dirname.path");
        java.io.File base = new java.io.File(dirname == null ? "./" : dirname);

        // The parent is null when the base path has no parent component, as with the "./"
        // fallback; such entries are skipped, not searched.
        for (java.io.File dir : new java.io.File[] { base, base.getParentFile() }) {
            if (dir == null) {
                continue;
            }
            java.io.File candidate = new java.io.File(new java.io.File(dir, "db"), MSI_NAME);
            if (candidate.isFile()) {
                return candidate.toPath();
            }
        }
        // Returns null when neither db/ folder holds the MSI, so callers must check before calling
        // install().
        return null;
    }

    /**
     * Builds the elevated script. The MSI runs synchronously inside it, so the caller
     * knows the installer has finished when the script exits.
     *
     * Exit code 3010 (ERROR_SUCCESS_REBOOT_REQUIRED) is treated as success.
     */
    static String script(Path msi, String rootPassword, Path msiLog, Path rootFile) {
        // Each argument is a single-quoted PowerShell literal. The inner double quotes keep a path
        // with spaces as one msiexec argument.
        final String q = "'";
        StringBuilder s = new StringBuilder();

        // With 'Stop', a failing cmdlet ends the script with a non-zero exit code instead of
        // running the remaining steps.
        s.append("$ErrorActionPreference = 'Stop'\r\n");
        s.append("$p = Start-Process -FilePath msiexec.exe -Wait -PassThru -ArgumentList @(")
                .append(q).append("/i").append(q).append(", ")
                .append(q).append("\"").append(msi).append("\"").append(q).append(", ")
                .append(q).append("SERVICENAME=").append(SERVICE).append(q).append(", ")
                .append(q).append("PASSWORD=").append(rootPassword.replace("'", "''")).append(q).append(", ")
                .append(q).append("PORT=3306").append(q).append(", ")
                .append(q).append("UTF8=1").append(q).append(", ")
                .append(q).append("/qn").append(q).append(", ")
                .append(q).append("/l*v").append(q).append(", ")
                .append(q).append("\"").append(msiLog).append("\"").append(q).append(")\r\n");
        // Any other non-zero msiexec code becomes the script's exit code, so install() can return
        // it unchanged.
        s.append("if ($p.ExitCode -ne 0 -and $p.ExitCode -ne 3010) { exit $p.ExitCode }\r\n");

        // Left readable ONLY by SYSTEM/Administrators: this is the root of the whole
        // server, and it outlives the installation.
        s.append("New-Item -ItemType Directory -Force -Path (Split-Path ")
                .append(q).append(rootFile).append(q).append(") | Out-Null\r\n");
        s.append("Set-Content -LiteralPath ").append(q).append(rootFile).append(q)
                .append(" -Value ").append(q).append(rootPassword.replace("'", "''")).append(q)
                .append(" -Encoding ASCII\r\n");
        // /inheritance:r drops inherited entries, so only the two explicit grants remain on the
        // file.
        s.append("icacls ").append(q).append(rootFile).append(q)
                .append(" /inheritance:r /grant 'Administrators:F' /grant 'SYSTEM:F' | Out-Null\r\n");

        // LocalSubnet only: never exposed to the whole Internet.
        s.append("netsh advfirewall firewall delete rule name=").append(q).append("DuoPOS DB")
                .append(q).append(" | Out-Null\r\n");
        // The rule is added right after any rule with the same name is deleted, so re-running the
        // script leaves exactly one rule.
        s.append("netsh advfirewall firewall add rule name=").append(q).append("DuoPOS DB")
                .append(q).append(" dir=in action=allow protocol=TCP localport=3306")
                .append(" remoteip=LocalSubnet profile=any | Out-Null\r\n");
        // The script exits explicitly with 0, so a run that ended with 3010 still reports success.
        s.append("exit 0\r\n");
        return s.toString();
    }

    /** @return the process exit code, or -1 on timeout. */
    public static int install(Path msi, String rootPassword, Path workDir)
            throws IOException, InterruptedException {
        Path ps1 = Files.createTempFile(workDir, "duopos-db-", ".ps1");
        Path msiLog = workDir.resolve("duopos-db-install.log");
        // This path must match the one readRootPassword() builds. The C:\ProgramData fallback
        // applies only when the variable is absent.
        Path rootFile = new java.io.File(
                System.getenv().getOrDefault("ProgramData", "C:\\ProgramData"),
                "DuoPOS\\db-root.txt").toPath();
        try {
            Files.write(ps1, script(msi, rootPassword, msiLog, rootFile)
                    .getBytes(StandardCharsets.UTF_8));

            // The path is embedded in a single-quoted literal in the outer command, so a ' is
            // doubled to escape it.
            String ps = ps1.toString().replace("'", "''");
            // The non-elevated shell starts the elevated one with RunAs (a UAC prompt), waits for
            // it, and forwards its exit code. Java cannot read the elevated process's code
            // directly.
            String outer = "$p = Start-Process -FilePath powershell.exe -Verb RunAs"
                    + " -Wait -PassThru -WindowStyle Hidden -ArgumentList"
                    + " @('-NoProfile','-ExecutionPolicy','Bypass','-File','\"" + ps + "\"');"
                    + " exit $p.ExitCode";

            Process process = new ProcessBuilder("powershell.exe", "-NoProfile",
                    "-ExecutionPolicy", "Bypass", "-Command", outer)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // The output is discarded so the child cannot block on a full pipe, and the timed
            // wait below applies.

            // The MSI can take several minutes.
            if (!process.waitFor(20, TimeUnit.MINUTES)) {
                process.destroyForcibly();
                // -1 is the timeout marker, separate from the exit code of a run that finished.
                return -1;
            }
            return process.exitValue();
        } finally {
            // The temporary script is removed on every path, including timeout and exceptions.
            Files.deleteIfExists(ps1);
        }
    }

    /**
     * Script: copies the root password file (ACL'd to SYSTEM/Administrators) to a temp
     * file and opens it to the given user ONLY, so the caller can read it.
     */
    static String readScript(Path rootFile, Path copy, String user) {
        final String q = "'";
        StringBuilder s = new StringBuilder();
        s.append("$ErrorActionPreference = 'Stop'\r\n");
        s.append("Copy-Item -LiteralPath ").append(q).append(rootFile).append(q)
                .append(" -Destination ").append(q).append(copy).append(q).append(" -Force\r\n");
        // The user name is embedded in a single-quoted literal, so a ' is doubled. After
        // /inheritance:r, only that user holds rights on the copy.
        s.append("icacls ").append(q).append(copy).append(q)
                .append(" /inheritance:r /grant ").append(q).append(user.replace("'", "''"))
                .append(":F").append(q).append(" | Out-Null\r\n");
        s.append("exit 0\r\n");
        return s.toString();
    }

    /**
     * The root password stored at installation, read through an elevated copy.
     *
     * Returns null whenever it is not certain: timeout, missing copy, empty content or
     * any error. Reading does not verify that the password works.
     */
    public static String readRootPassword(Path workDir) {
        Path rootFile = new java.io.File(
                System.getenv().getOrDefault("ProgramData", "C:\\ProgramData"),
                "DuoPOS\\db-root.txt").toPath();
        Path ps1 = null;
        // System.nanoTime() in the name keeps repeated reads from reusing a stale copy. The
        // finally block always deletes it.
        Path copy = workDir.resolve("duopos-root-" + System.nanoTime() + ".tmp");
        try {
            ps1 = Files.createTempFile(workDir, "duopos-read-", ".ps1");
            Files.write(ps1, readScript(rootFile, copy, System.getProperty("user.name"))
                    .getBytes(StandardCharsets.UTF_8));

            String ps = ps1.toString().replace("'", "''");
            String outer = "$p = Start-Process -FilePath powershell.exe -Verb RunAs"
                    + " -Wait -PassThru -WindowStyle Hidden -ArgumentList"
                    + " @('-NoProfile','-ExecutionPolicy','Bypass','-File','\"" + ps + "\"');"
                    + " exit $p.ExitCode";

            Process process = new ProcessBuilder("powershell.exe", "-NoProfile",
                    "-ExecutionPolicy", "Bypass", "-Command", outer)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // The output is discarded for the same reason as in install().

            // A copy is quick: this wait is short, not the 20 min of the MSI.
            if (!process.waitFor(2, TimeUnit.MINUTES)) {
                process.destroyForcibly();
                return null;
            }
            // The exit code is not checked here. Whether the copy exists is what decides success,
            // for example when the elevation prompt was declined.
            if (!Files.isRegularFile(copy)) {
                return null;
            }

            // trim() strips the line break Set-Content writes after the value. ASCII content
            // decodes the same way as UTF-8.
            String password = new String(Files.readAllBytes(copy), StandardCharsets.UTF_8).trim();
            return password.isEmpty() ? null : password;
        } catch (IOException | InterruptedException ex) {
            return null;
        } finally {
            try {
                Files.deleteIfExists(copy);
                if (ps1 != null) {
                    Files.deleteIfExists(ps1);
                }
            } catch (IOException ignored) {
                // Best-effort cleanup.
            }
        }
    }

    /** Whether the Windows service registered by this installer exists. */
    public static boolean installed() {
        try {
            Process p = new ProcessBuilder("sc.exe", "query", SERVICE)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // sc.exe exits 0 only for a service that exists. A query still running after 15 s
            // counts as not installed.
            return p.waitFor(15, TimeUnit.SECONDS) && p.exitValue() == 0;
        } catch (IOException | InterruptedException ex) {
            return false;
        }
    }
}
