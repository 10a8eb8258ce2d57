package com.brivaro.pos.online;

import com.brivaro.pos.forms.AppConfig;
import com.brivaro.pos.forms.AppProperties;

import java.awt.Toolkit;
import java.io.File;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import lombok.extern.slf4j.Slf4j;

/**
 * The sound for arriving web orders, made in code. It rings until it is
 * stopped, and on a till without speakers it beeps instead.
 */
@Slf4j
public final class OrderBell {

    private OrderBell() {
    }

    /** The switch for the web order bell. */
    public static final String KEY = "weborders.bell";

    /**
     * 22050 samples per second, 16-bit signed mono, little-endian: 44100 bytes per second.
     */
    private static final float RATE = 22050f;
    private static final AudioFormat FORMAT = new AudioFormat(RATE, 16, 1, true, false);
    /** Switches chosen during this run, read before the properties. */
    private static final java.util.Map<String, Boolean> CHOSEN
            = new java.util.concurrent.ConcurrentHashMap<>();

    public static boolean on(AppProperties props) {
        return soundOn(props, KEY);
    }

    /** Any of the bell sounds, on by default. */
    public static boolean soundOn(AppProperties props, String key) {
        Boolean now = CHOSEN.get(key);
        // A choice made during this run wins over the file. In the file, only "false" turns a
        // sound off.
        return now != null
                ? now
                : !"false".equals(props == null ? null : props.getProperty(key));
    }

    /**
     * Records a toggle: in memory at once, in the given properties when they
     * are an {@link AppConfig}, and in the configuration file on disk on a
     * background thread, so a slow disk does not freeze the till.
     */
    public static void choose(AppProperties props, String key, boolean on) {
        // Memory first, so the toggle takes effect at once even if saving to disk is slow or
        // fails.
        remember(key, on);
        if (props instanceof AppConfig) {
            ((AppConfig) props).setProperty(key, String.valueOf(on));
        }
        File file = props == null ? null : props.getConfigFile();
        if (file == null) {
            return;
        }
        Thread t = new Thread(() -> {
            try {
                // Reads the file fresh and sets only this one key in it.
                AppConfig saved = new AppConfig(file);
                saved.setProperty(key, String.valueOf(on));
                saved.save();
            } catch (java.io.IOException | RuntimeException e) {
                // the switch in memory still holds; only the saved default is stale
                log.warn("The sound switch was not saved: {}", e.getMessage());
            }
        }, "order-bell-save");
        t.setDaemon(true);
        t.start();
    }

    /** In-memory half of {@link #choose}: instant, thread-safe, no I/O. A
     *  silenced sound stops its own ringer. */
    public static void remember(String key, boolean on) {
        CHOSEN.put(key, on);
        if (!on) {
            // The web bell key maps to its own ringer. Other keys stop something only if ringerOf
            // registered them.
            String who = KEY.equals(key) ? WEB : RINGER_OF.get(key);
            if (who != null) {
                stop(who);
            }
        }
    }

    /** Which ringer this sound belongs to - registered where the sound is
     *  switched, read where its ringer stops. */
    private static final java.util.Map<String, String> RINGER_OF
            = new java.util.concurrent.ConcurrentHashMap<>();

    public static void ringerOf(String key, String who) {
        RINGER_OF.put(key, who);
    }

    /** Shortcut for the web order bell. */
    public static void remember(boolean on) {
        remember(KEY, on);
    }

    public static boolean ringing() {
        return ringing(WEB);
    }

    public static synchronized boolean ringing(String who) {
        return RINGERS.contains(who);
    }

    /** Starts ringing for a name; one player thread serves every ringer and
     *  ends only when nobody is left ringing. */
    public static void start() {
        start(WEB);
    }

    public static synchronized void start(String who) {
        // A set, so starting the same name twice counts once, and one stop ends it.
        RINGERS.add(who);
        if (player != null) {
            return;
        }
        Thread t = new Thread(() -> play(true), "order-bell");
        t.setDaemon(true);
        player = t;
        t.start();
    }

    public static void stop() {
        stop(WEB);
    }

    public static synchronized void stop(String who) {
        RINGERS.remove(who);
        // The shared player keeps running while any other name is still ringing.
        if (!RINGERS.isEmpty()) {
            return; // someone else still needs their sound
        }
        Thread t = player;
        // Cleared before the interrupt, so the old loop ends at its next check even if the
        // interrupt is missed. A start right after this launches a fresh player.
        player = null;
        if (t != null) {
            t.interrupt();
        }
    }

    /** Plays the bell once. */
    public static void tryOnce() {
        // Not registered as player or ringer, so stop() does not cut it short; it plays once and
        // ends.
        Thread t = new Thread(() -> play(false), "order-bell-try");
        t.setDaemon(true);
        t.start();
    }

    /** The thread ringing now; a ringing loop ends once it is no longer
     *  this thread. */
    private static volatile Thread player;
    /** Who is ringing right now. */
    private static final java.util.Set<String> RINGERS = new java.util.HashSet<>();
    private static final String WEB = "web";

    private static boolean goesOn(boolean repeat, boolean first) {
        // A ringing loop lasts while this thread is still the player. A single play runs exactly
        // once.
        return repeat ? Thread.currentThread() == player : first;
    }

    private static void play(boolean repeat) {
        byte[] sound = ring();
        try (SourceDataLine line = AudioSystem.getSourceDataLine(FORMAT)) {
            // 22050 × 2 bytes × 200 / 1000 = 8820 bytes. The cast applies to RATE before the
            // multiplication.
            line.open(FORMAT, (int) RATE * 2 * 200 / 1000); // 0.2 second buffer
            line.start();
            boolean first = true;
            while (goesOn(repeat, first)) {
                first = false;
                // 2206 bytes is 1103 samples, about 50 ms. It is even, so no 16-bit sample is
                // split. Checking the player between chunks bounds how long a stopped ring keeps
                // writing.
                for (int at = 0; at < sound.length
                        && (!repeat || Thread.currentThread() == player); at += 2206) { // ~50 ms
                    line.write(sound, at, Math.min(2206, sound.length - at));
                }
            }
            if (repeat) {
                line.flush(); // a stopped ring is silent NOW, not once the buffer ran out
            } else {
                line.drain(); // the try lets the last note breathe out
            }
        } catch (LineUnavailableException | IllegalArgumentException | SecurityException e) {
            // no speakers on this till: fall back to beeps
            log.warn("The order bell cannot use the speakers: {}", e.getMessage());
            // The beeps follow the same rules: a single beep for a try, and beeps until stopped
            // for a ring.
            beeps(repeat);
        }
    }

    /** What {@link #play} falls back to on a till without speakers. Checks the
     *  loop every beep, so a stop works here too. */
    private static void beeps(boolean repeat) {
        boolean first = true;
        while (goesOn(repeat, first)) {
            first = false;
            try {
                Toolkit.getDefaultToolkit().beep();
                // stop()'s interrupt ends this sleep at once instead of after 1.5 s.
                Thread.sleep(1500);
            } catch (InterruptedException | java.awt.HeadlessException live) {
                // headless or stopped, either way silence is in order
                return;
            }
        }
    }

    /**
     * Two falling notes (A5 then E5) with fading overtones, followed by
     * silence.
     */
    static byte[] ring() {
        // 9261 + 15876 + 12127 samples = 37264 samples, 74528 bytes, about 1.69 s per ring.
        int high = (int) (RATE * 0.42), low = (int) (RATE * 0.72), rest = (int) (RATE * 0.55);
        byte[] out = new byte[(high + low + rest) * 2];
        note(out, 0, high, 880);      // A5
        note(out, high, low, 660);    // E5
        return out;                   // the rest stays silent
    }

    private static void note(byte[] out, int from, int samples, double hertz) {
        for (int i = 0; i < samples; i++) {
            double t = i / (double) RATE;
            // Ramps from 0 to full over 88 samples.
            double attack = Math.min(1, i / (RATE * 0.004));   // 4 ms - no click
            // The amplitude falls to exp(-4.2), about 1.5%, by the note's last sample.
            double fade = Math.exp(-4.2 * i / samples);        // away quietly
            // The weights sum to 1.0, so the peak stays at 30000 or below, inside a signed 16-bit
            // sample.
            double wave = 0.72 * Math.sin(2 * Math.PI * hertz * t)
                    + 0.20 * Math.sin(4 * Math.PI * hertz * t) // overtones
                    + 0.08 * Math.sin(6 * Math.PI * hertz * t);
            int v = (int) (wave * attack * fade * 30000);
            // Low byte first, matching the little-endian FORMAT.
            out[(from + i) * 2] = (byte) v;
            out[(from + i) * 2 + 1] = (byte) (v >> 8);
        }
    }
}
