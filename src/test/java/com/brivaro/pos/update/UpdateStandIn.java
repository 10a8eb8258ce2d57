/*
 * Wraps a StandIn that runs "UpdateNoticeStub" over a fresh temporary folder. The constructor
 * creates serve/ with update/, files/ and notice/, starts the server on it and keeps the server's
 * authority as address. offer and notice write the files that server answers with, and
 * awaitRequest watches its output lines. A test calls start, then offer or notice, and stop when
 * done.
 */
package com.brivaro.pos.update;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import com.brivaro.pos.StandIn;

/**
 * stubs/UpdateNoticeStub.java (the update and notice servers' stand-in) for one test, started by
 * {@link StandIn} over https with an empty folder; {@link #stop} it after the test.
 */
public final class UpdateStandIn {

    /** The stand-in's folder: update/, files/ and notice/. */
    public final Path dir;
    /** "localhost:port", for the server settings. */
    public final String address;
    private final StandIn standIn;

    private UpdateStandIn(Path work) throws Exception {
        dir = Files.createDirectories(work.resolve("serve"));
        for (String sub : new String[] {"update", "files", "notice"}) {
            Files.createDirectories(dir.resolve(sub));
        }
        standIn = new StandIn(work);
        address = URI.create(standIn.start("UpdateNoticeStub", dir.toString())).getAuthority();
    }

    /** Starts the stand-in, its key trusted by this JVM until {@link #stop}. */
    public static UpdateStandIn start() throws Exception {
        // Each start gets its own temporary folder, so the listings of one test never reach the
        // next.
        return new UpdateStandIn(Files.createTempDirectory("update-stand-in"));
    }

    /** Stops the stand-in and gives the JVM back its own trust. */
    public void stop() {
        standIn.stop();
    }

    /** Lists {@code version} for {@code edition}, with {@code content} as its installer file. */
    public void offer(String edition, String version, String file, byte[] content, String notes) throws Exception {
        // The installer goes to files/ under its listed name, and a second offer with the same
        // file name overwrites it.
        Files.write(dir.resolve("files").resolve(file), content);
        // One properties file per edition holds version, file and notes, so a later offer for the
        // same edition replaces the listing.
        Files.writeString(dir.resolve("update").resolve(edition + ".properties"),
                "version=" + version + "\nfile=" + file + "\nnotes=" + notes + "\n");
    }

    /** Serves {@code json} as the notice catalogue {@code name}. */
    public void notice(String name, String json) throws Exception {
        Files.writeString(dir.resolve("notice").resolve(name + ".json"), json);
    }

    /** Waits until the stand-in answered a request for {@code path} made at {@code since} or later. */
    public boolean awaitRequest(String path, long since, long timeoutMillis) throws InterruptedException {
        // The stand-in prints "METHOD /path -> status" for each request.
        return standIn.awaitLine(" " + path + " -> ", since, timeoutMillis);
    }
}
