/*
 * Writes a record of each print job to duo_print_log and holds the state that print code shares
 * for it. init stores the application object. Until then, record does nothing and isRealDevice
 * returns false. describe sets a kind and title for the calling thread's next print, and
 * takeDescription returns that value once and clears it. kindOf derives a kind from a template
 * name, and record stores one row with its inputs trimmed to the column widths.
 */
package com.brivaro.pos.ui;

import com.brivaro.pos.forms.AppView;

import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basımların defteri — "duo_print_log" tablosu.
 *
 * {@link #isRealDevice} bir aygıtın uygulamanın fiş yazıcısı olup olmadığını söyler.
 */
public final class DuoPrintLog {

    private DuoPrintLog() {}

    /* Basımın türü; hangi şablonun hangi türe gittiği {@link #kindOf}'ta seçilir. */
    public static final String RECEIPT = "receipt";
    public static final String REPRINT = "reprint";
    public static final String KITCHEN = "kitchen";
    /** Ara/gün sonu dökümleri (CloseCash + PartialCash) */
    public static final String CLOSING = "closing";
    public static final String PAYMENT = "payment";
    public static final String LABEL = "label";
    public static final String SHIPPING = "shipping";
    public static final String FOOD = "food";
    public static final String COUPON = "coupon";
    public static final String VOUCHER = "voucher";
    public static final String OTHER = "other";

    /**
     * Written by init and read by other threads, so it is volatile.
     */
    private static volatile AppView app;

    /** Bu iş parçacığındaki bir sonraki basımın türü ve başlığı */
    private static final ThreadLocal<String[]> NEXT = new ThreadLocal<String[]>();

    /** Uygulama nesnesini kaydeder */
    public static void init(AppView view) {
        app = view;
    }

    /** Aygıt uygulamanın fiş yazıcısı mı? */
    public static boolean isRealDevice(Object device) {
        AppView view = app;
        // Compares references, so only the very object returned by getDeviceTicket counts.
        return view != null && device != null && device == view.getDeviceTicket();
    }

    /** Bu iş parçacığındaki bir sonraki basımı tanımlar */
    public static void describe(String kind, String title) {
        // A null title is stored as "". The kind is stored as given.
        NEXT.set(new String[]{kind, title == null ? "" : title});
    }

    /** Tanımı okur ve siler */
    public static String[] takeDescription() {
        String[] description = NEXT.get();
        // Cleared so a later print on the same thread does not reuse an old description.
        NEXT.remove();
        return description;
    }

    /** Şablon adından basım türünü çıkarır */
    public static String kindOf(String template) {
        if (template == null) {
            return RECEIPT;
        }
        // The kitchen check runs first, so "Printer.Ticket.P3" or a name that contains both
        // "Kitchen" and "Reprint" gives KITCHEN. Unmatched names give RECEIPT.
        if (template.matches("Printer\\.Ticket\\.P[1-6]") || template.contains("Kitchen")) {
            return KITCHEN;
        }
        if (template.contains("Reprint")) {
            return REPRINT;
        }
        if (template.contains("CloseCash") || template.contains("PartialCash")) {
            return CLOSING;
        }
        if (template.contains("CustomerPaid") || template.contains("DebtPayment")) {
            return PAYMENT;
        }
        return RECEIPT;
    }

    /**
     * Tries to create the table on every call. A failure, such as the table already existing, is
     * ignored.
     */
    static void ensureTable(AppView view) {
        try (Statement st = DuoDb.connection(view).createStatement()) {
            st.executeUpdate("CREATE TABLE duo_print_log ("
                    + "ID VARCHAR(100) NOT NULL, "
                    + "DATENEW TIMESTAMP NOT NULL, "
                    + "KIND VARCHAR(30), TITLE VARCHAR(255), "
                    + "PRINTER VARCHAR(255), COPIES INTEGER, "
                    + "OK INTEGER, MESSAGE VARCHAR(1000), "
                    + "APPUSER VARCHAR(255), "
                    + "PRIMARY KEY (ID))");
        } catch (SQLException ignored) {
            // Zaten var
        }
    }

    /** Basımı deftere yazar; hata yalnızca günlüğe düşer. */
    public static void record(String kind, String title, String printer,
            int copies, boolean ok, String message) {
        // A local copy, so the null check and the uses below see the same object.
        AppView view = app;
        if (view == null) {
            return;
        }
        try {
            ensureTable(view);
            String user = "";
            try {
                user = view.getAppUserView().getUser().getName();
            } catch (RuntimeException ignored) {
                // kullanıcı yoksa ad boş kalır
            }
            // A null kind is saved as OTHER and copies as at least 1. ok is saved as 1 or 0. Any
            // SQL or runtime error is only logged.
            DuoDb.write(view, DuoDb.sql(
                    "INSERT INTO duo_print_log(ID, DATENEW, KIND, TITLE, "
                    + "PRINTER, COPIES, OK, MESSAGE, APPUSER) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    DuoDb.newId(), LocalDateTime.now(),
                    kind == null ? OTHER : kind, cut(title, 255),
                    cut(printer, 255), Math.max(1, copies),
                    ok ? 1 : 0, cut(message, 1000), cut(user, 255)));
        } catch (SQLException | RuntimeException e) {
            log.warn("Print not recorded: {}", e.getMessage());
        }
    }

    /** Metni kırpar ve en çok {@code max} karaktere kısaltır. */
    private static String cut(String s, int max) {
        String v = s == null ? "" : s.trim();
        // Trims before cutting, so cut("  abcd ", 3) gives "abc". A null value gives "".
        return v.length() > max ? v.substring(0, max) : v;
    }

    private static final Logger log = LoggerFactory.getLogger(DuoPrintLog.class);
}
