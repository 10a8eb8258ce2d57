/*
 * Fetches dollar rates with one blocking HTTP GET and parses the JSON answer into a Reading. get
 * checks the address and sends the request, turning every failure (no property, timeout, non-2xx
 * status, a body that is not an array) into the same null result and logging only at info level.
 * parse then walks the array through text, number and date, which turn absent or bad fields into
 * null rather than failing. A Reading with an empty list means the answer was read but held no
 * named rate.
 */
package com.brivaro.pos.dashboard;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Reads the dollar rates for the dashboard card from the address in the
 * system property {@link #URL_PROPERTY}. The answer is a JSON array with one
 * object per rate: {@code casa} (its name), {@code compra} (buy),
 * {@code venta} (sell) and optionally {@code fechaActualizacion} (ISO time).
 * With no address, no answer or nothing readable, {@link #get()} returns null.
 */
@Slf4j
final class DollarRate {

    /** System property with the address of the rates. */
    static final String URL_PROPERTY = "duopos.dollar.url";

    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("dd/MM HH:mm");

    /** One rate: the text key of its name, and its prices (null when not given). */
    static final class Rate {
        final String key;
        final Double buy;
        final Double sell;
        final String date;

        Rate(String key, Double buy, Double sell, String date) {
            this.key = key;
            this.buy = buy;
            this.sell = sell;
            this.date = date;
        }
    }

    /** What one reading brought, and when it was taken. */
    static final class Reading {
        final List<Rate> rates;
        final LocalDateTime when;

        Reading(List<Rate> rates, LocalDateTime when) {
            this.rates = rates;
            this.when = when;
        }

        boolean any() {
            return !rates.isEmpty();
        }
    }

    private DollarRate() { }

    /** The current rates, or null when they cannot be read. Blocks: call it off the EDT. */
    static Reading get() {
        // A missing or blank property returns null before any network work.
        String address = System.getProperty(URL_PROPERTY, "").trim();
        if (address.isEmpty()) {
            return null;
        }
        try {
            // Eight seconds to connect and fifteen for the whole request bound how long the
            // caller's thread can wait.
            HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(8))
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .build();
            HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(address))
                    .timeout(Duration.ofSeconds(15))
                    .header("Accept", "application/json")
                    .GET().build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() / 100 != 2) {
                log.info("Dollar rates not read: HTTP {}", response.statusCode());
                return null;
            }
            return parse(response.body());
        } catch (InterruptedException e) {
            // The interrupt flag is set again so the caller's thread can still see that it was
            // interrupted.
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            log.info("Dollar rates not read: {}", e.toString());
            return null;
        }
    }

    private static Reading parse(String body) {
        // A body that is not a JSON array throws here, and get turns that into null.
        JsonArray array = JsonParser.parseString(body).getAsJsonArray();
        List<Rate> rates = new ArrayList<>();
        for (JsonElement e : array) {
            if (!e.isJsonObject()) {
                continue;
            }
            JsonObject o = e.getAsJsonObject();
            String name = text(o, "casa");
            // Elements that are not objects, or have no casa text, are skipped rather than failing
            // the whole reading.
            if (name == null || name.isEmpty()) {
                continue;
            }
            // The key is the lower-cased name after a fixed prefix, so casa "Oficial" gives
            // ui.dash.rate.oficial.
            rates.add(new Rate("ui.dash.rate." + name.toLowerCase(), number(o, "compra"),
                    number(o, "venta"), date(text(o, "fechaActualizacion"))));
        }
        // when is the local time of this reading, not a time taken from the answer.
        return new Reading(rates, LocalDateTime.now());
    }

    private static String text(JsonObject o, String field) {
        JsonElement e = o.get(field);
        // JSON null and an absent field both give null; other values are read as text and trimmed.
        return e == null || e.isJsonNull() ? null : e.getAsString().trim();
    }

    private static Double number(JsonObject o, String field) {
        String s = text(o, field);
        if (s == null || s.isEmpty()) {
            return null;
        }
        try {
            // Prices may come as JSON numbers or strings, since both are read as text first; a
            // comma decimal such as "1015,5" does not parse and gives null.
            return Double.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** An ISO time shown in local time as day/month hour:minute; null when absent or unreadable. */
    private static String date(String iso) {
        if (iso == null || iso.isEmpty()) {
            return null;
        }
        try {
            // The time must carry an offset; it is moved to the system zone, so 12:00 at -03:00
            // shows as 15:00 on a machine set to UTC, and text without an offset fails to parse
            // and gives null.
            return SHOWN.format(OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault()));
        } catch (RuntimeException e) {
            return null;
        }
    }
}
