package com.brivaro.pos.notice;

import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.forms.AppProperties;
import com.brivaro.pos.update.UpdateChecker;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import lombok.extern.slf4j.Slf4j;

/**
 * Fetches the notice catalogs, caches them in the user's home directory, and hands
 * the merged list to the panel.
 *
 * <p>The cached catalogs are shown at start; the online copy replaces them a few
 * seconds later and is refreshed periodically.</p>
 */
@Slf4j
public final class NoticeService {

	/**
	 * Non-null once started, so later calls to start() return without doing anything.
	 */
	private static ScheduledExecutorService scheduler;

	private NoticeService() {
	}

	/**
	 * Server property {@code notice.check}: {@code true} (default) or {@code false} to
	 * turn the strip off.
	 */
	public static synchronized void start(AppProperties props, NoticePanel panel) {
		// Only "false", in any case, turns the strip off; an absent property leaves it on.
		if (scheduler != null || "false".equalsIgnoreCase(props.getProperty("notice.check"))) {
			return;
		}

		// The shared catalog plus the one for this edition.
		List<String> names = Arrays.asList("all", UpdateChecker.edition());
		// Shows the cached copies right away on the caller's thread, before any fetch.
		show(panel, names);

		scheduler = Executors.newSingleThreadScheduledExecutor((Runnable job) -> {
			Thread thread = new Thread(job, "notice-check");
			// A daemon thread, so the checker never keeps the JVM alive at exit.
			thread.setDaemon(true);
			return thread;
		});
		// The first run comes 3 seconds after start. Each later run starts 10 800 s (3 hours)
		// after the previous run finishes, so a slow fetch pushes the next one back.
		scheduler.scheduleWithFixedDelay(() -> {
			refresh(UpdateChecker.noticeServer(), names);
			show(panel, names);
		}, 3, 10_800, TimeUnit.SECONDS);
	}

	static void refresh(String server, List<String> names) {
		for (String name : names) {
			try {
				// No body: the cached copy is dropped.
				String body = UpdateChecker.fetch(url(server, name));
				if (body == null) {
					Files.deleteIfExists(cacheFile(name));
					continue;
				}
				// Overwrites the previous copy in full.
				Files.write(cacheFile(name), body.getBytes(StandardCharsets.UTF_8));
			} catch (IOException offline) {
				// When offline, the old cache stays and keeps being shown.
				log.info("Notices not refreshed ({}): {}", name, offline.getMessage());
			}
		}
	}

	static String url(String server, String name) {
		return server + "/notice/" + name + ".json";
	}

	private static Path cacheFile(String name) {
		return Paths.get(System.getProperty("user.home"), "duopos-notice-" + name + ".json");
	}

	private static void show(NoticePanel panel, List<String> names) {
		String language = AppLocal.getIntString("notice.lang");
		List<List<NoticeItem>> files = new ArrayList<List<NoticeItem>>();
		for (String name : names) {
			try {
				Path cached = cacheFile(name);
				// A catalog that has no cached copy is simply skipped.
				if (Files.isRegularFile(cached)) {
					files.add(NoticeBoard.parse(
							new String(Files.readAllBytes(cached), StandardCharsets.UTF_8),
							language));
				}
			} catch (IOException bad) {
				log.info("Notice copy not read ({}): {}", name, bad.getMessage());
			}
		}
		List<NoticeItem> items = NoticeBoard.merge(files);
		// show() runs on the scheduler thread as well, so the panel is only touched on the event
		// dispatch thread.
		SwingUtilities.invokeLater(() -> panel.show(items));
	}
}
