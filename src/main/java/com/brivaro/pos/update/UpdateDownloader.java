package com.brivaro.pos.update;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.function.LongConsumer;

/**
 * Downloads the installer or the patch an {@link UpdateInfo} announces into
 * the update folder. The file is written as {@code .part} and only takes its
 * real name once its size and SHA-256 match the announcement.
 */
public final class UpdateDownloader {

    private UpdateDownloader() {}

    /** The full installer; {@code progress} gets the bytes received so far. */
    public static Path download(UpdateInfo info, Path folder, LongConsumer progress) throws IOException {
        return fetch(info.url, info.fileName(), info.sha256, info.size, folder, progress);
    }

    /** The small patch (a zip holding the main program). */
    public static Path downloadPatch(UpdateInfo info, Path folder, LongConsumer progress) throws IOException {
        if (!info.hasPatch()) {
            throw new IOException("No patch announced for " + info.version);
        }
        return fetch(info.patchUrl, info.patchFileName(), info.patchSha256, info.patchSize,
                folder, progress);
    }

    private static Path fetch(String url, String name, String sha256, long size, Path folder,
            LongConsumer progress) throws IOException {
        Files.createDirectories(folder);
        Path target = folder.resolve(name);
        Path part = folder.resolve(name + ".part");
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofMinutes(30))
                .GET()
                .build();
        HttpResponse<InputStream> response = UpdateChecker.send(request, HttpResponse.BodyHandlers.ofInputStream(),
                Duration.ofSeconds(15));
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        long received = 0;
        try (InputStream in = response.body()) {
            if (response.statusCode() / 100 != 2) {
                throw new IOException("HTTP " + response.statusCode() + " for " + name);
            }
            try (OutputStream out = Files.newOutputStream(part)) {
                byte[] buffer = new byte[64 * 1024];
                int n;
                long reported = 0;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    digest.update(buffer, 0, n);
                    received += n;
                    if (received - reported >= 256 * 1024) {
                        progress.accept(received);
                        reported = received;
                    }
                }
            }
            progress.accept(received);
        } catch (IOException e) {
            Files.deleteIfExists(part);
            throw e;
        }
        String actual = HexFormat.of().formatHex(digest.digest());
        if ((size > 0 && received != size) || !actual.equalsIgnoreCase(sha256)) {
            Files.deleteIfExists(part);
            throw new IOException("Downloaded " + name + " does not match its announcement ("
                    + received + " bytes, sha256 " + actual + ")");
        }
        return Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
    }
}
