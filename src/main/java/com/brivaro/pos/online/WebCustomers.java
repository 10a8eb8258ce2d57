package com.brivaro.pos.online;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Kundenliste des Webshops: wer dort in einer Zeitspanne bestellt hat.
 * Aufgebaut wird sie direkt aus den Bestellungen.
 */
public final class WebCustomers {

    /** Eine Person, wiedererkannt anhand E-Mail-Adresse, Telefonnummer oder Name. */
    public static final class Customer {
        public String name = "";
        public String email = "";
        public String phone = "";
        public String city = "";
        public int orders;
        public double total;
        /** Bestelldatum der jüngsten Bestellung. */
        public LocalDateTime last;
    }

    private WebCustomers() {
    }

    /** Zusammenfassung aller Bestellungen von {@code start} (einschließlich) bis {@code end} (ausschließlich). */
    public static List<Customer> of(List<WebOrders.Order> orders, LocalDateTime start, LocalDateTime end) {
        Map<String, Customer> by = new LinkedHashMap<>();
        for (WebOrders.Order o : orders) {
            // start is inclusive and end exclusive. Orders without a date are skipped.
            if (o.created == null || o.created.isBefore(start) || !o.created.isBefore(end)) {
                continue;
            }
            // Stornierte Bestellungen zählen nicht mit.
            if ("cancelled".equals(o.stage)) {
                continue;
            }
            // Wiedererkannt wird nach E-Mail, sonst nach Telefonnummer, sonst
            // nach Name.
            String key = !o.email.trim().isEmpty()
                    ? "e:" + o.email.trim().toLowerCase(Locale.ROOT)
                    : !o.phone.trim().isEmpty()
                    ? "p:" + o.phone.replaceAll("[^0-9]", "")
                    : "n:" + o.name.trim().toLowerCase(Locale.ROOT);
            Customer c = by.computeIfAbsent(key, k -> new Customer());
            // Angaben sammeln: was die erste Bestellung nicht brachte, liefert
            // womöglich eine spätere.
            if (c.name.isEmpty()) {
                c.name = o.name.trim();
            }
            if (c.email.isEmpty()) {
                c.email = o.email.trim();
            }
            if (c.phone.isEmpty()) {
                c.phone = o.phone.trim();
            }
            if (c.city.isEmpty()) {
                c.city = o.city.trim();
            }
            c.orders++;
            c.total += o.total;
            // Nur ein jüngeres Bestelldatum übernehmen.
            if (c.last == null || o.created.isAfter(c.last)) {
                c.last = o.created;
            }
        }
        List<Customer> list = new ArrayList<>(by.values());
        // The sort is stable, so customers with equal totals keep the order of their first order.
        list.sort((a, b) -> Double.compare(b.total, a.total)); // höchster Umsatz zuerst
        return list;
    }
}
