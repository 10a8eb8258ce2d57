package com.brivaro.pos.ui;

import com.brivaro.pos.forms.AppView;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Yer türleri: masa, oda ve teslimat. Teslimatın "Kendimiz" ile "Firma"
 * diye alt ayrımı var; firmaya bir isim verilebiliyor.
 * Tür ile firma adı duo_place_kind tablosunda tutulur.
 * Kayıt yoksa masa varsayılır.
 */
public final class DuoPlaceKinds {

    /**
     * Logged when a stored place kind or the place order cannot be read; the panel still opens
     * with the fallback values.
     */
    private static final Logger log = LoggerFactory.getLogger(DuoPlaceKinds.class);

    private DuoPlaceKinds() {}

    public static final String TABLE = "table";
    public static final String ROOM = "room";
    public static final String DELIVERY = "delivery";

    /** Teslimat türünde: siparişleri KENDİMİZ taşıyoruz. */
    public static final String OWN = "own";
    /** Teslimat türünde: siparişleri PAKET FİRMASI taşıyor. */
    public static final String PARTNER = "partner";

    /** Bir yer türünün bilgisi — DELIVERY için firma alanı da dolu. */
    public static final class Info {
        public final String kind;     // TABLE | ROOM | DELIVERY
        public final String delivery; // OWN | PARTNER (yalnız DELIVERY için)
        public final String partner;  // firma adı (yalnız PARTNER için)

        public Info(String kind, String delivery, String partner) {
            // An empty or null kind becomes TABLE, so a row with no KIND loads as a plain table.
            // An empty delivery becomes OWN and a null partner becomes "", so label() can call
            // partner.isEmpty() without a null check.
            this.kind = kind != null && !kind.isEmpty() ? kind : TABLE;
            this.delivery = delivery != null && !delivery.isEmpty() ? delivery : OWN;
            this.partner = partner == null ? "" : partner;
        }
    }

    /** Kaydı olmayan düz masa. */
    public static final Info PLAIN_TABLE = new Info(TABLE, OWN, "");

    /* ---------- ayar anahtarları (sekme görünürlüğü) --------------------- */

    public static final String SHOW_TABLE = "restaurant.show.table";
    public static final String SHOW_ROOM = "restaurant.show.room";
    public static final String SHOW_DELIVERY = "restaurant.show.delivery";

    /**
     * Any SQLException is treated as "table already exists" and swallowed, so this can be called
     * before every read.
     */
    public static void ensureTable(AppView app) {
        try (Statement st = DuoDb.connection(app).createStatement()) {
            st.executeUpdate("CREATE TABLE duo_place_kind ("
                    + "ID VARCHAR(255) NOT NULL, "
                    + "KIND VARCHAR(20), "
                    + "DELIVERY VARCHAR(20), "
                    + "PARTNER VARCHAR(255), "
                    + "PRIMARY KEY (ID))");
        } catch (SQLException e) {
            // zaten var
        }
    }

    /**
     * Tüm yer türleri (yerID -> bilgi). Kaydı olmayan yer haritada yoktur —
     * çağıran {@link #of(Map, String)} ile onu düz masa sayar.
     */
    public static Map<String, Info> load(AppView app) {
        // When the read fails, the warning is logged and the places without an entry here show as
        // plain tables through of().
        Map<String, Info> out = new HashMap<String, Info>();
        try {
            ensureTable(app);
            for (Object[] r : DuoDb.rows(app, 0,
                    "SELECT ID, KIND, DELIVERY, PARTNER FROM duo_place_kind")) {
                out.put(DuoDb.s(r[0]), new Info(DuoDb.s(r[1]), DuoDb.s(r[2]), DuoDb.s(r[3])));
            }
        } catch (SQLException e) {
            log.warn("Place kinds not read: {}", e.getMessage());
        }
        return out;
    }

    /**
     * A null map or an unknown id gives PLAIN_TABLE, never null.
     */
    public static Info of(Map<String, Info> kinds, String placeId) {
        Info info = kinds == null ? null : kinds.get(placeId);
        return info == null ? PLAIN_TABLE : info;
    }

    /** Yazılacak komutlar — masaya dönünce kayıt yalnızca silinir. */
    public static DuoDb.Statement[] save(String placeId, Info info) {
        // A table is the default, so it is stored as the absence of a row. Saving TABLE only
        // deletes.
        if (info == null || TABLE.equals(info.kind)) {
            return new DuoDb.Statement[]{
                DuoDb.sql("DELETE FROM duo_place_kind WHERE ID = ?", placeId)};
        }
        // Delete and then insert act as an overwrite keyed by ID. DELIVERY is stored only for
        // delivery places and PARTNER only for partner deliveries, so no leftover value is
        // written. A null read back becomes OWN or "" in Info.
        return new DuoDb.Statement[]{
            DuoDb.sql("DELETE FROM duo_place_kind WHERE ID = ?", placeId),
            DuoDb.sql("INSERT INTO duo_place_kind (ID, KIND, DELIVERY, PARTNER) VALUES (?, ?, ?, ?)",
                    placeId, info.kind,
                    DELIVERY.equals(info.kind) ? info.delivery : null,
                    DELIVERY.equals(info.kind) && PARTNER.equals(info.delivery) ? info.partner : null)};
    }

    /* ---------- firma logoları ------------------------------------------
     * Logolar ortak bir tabloda PNG olarak durur; tablo kendiliğinden oluşur.
     * Anahtar firma adının küçük harfli hali, böylece "Getir" ile "getir"
     * aynı firma sayılır. */

    public static void ensureLogoTable(AppView app) {
        try (Statement st = DuoDb.connection(app).createStatement()) {
            st.executeUpdate("CREATE TABLE duo_delivery_logo ("
                    + "PARTNER VARCHAR(255) NOT NULL, "
                    + "IMAGE BLOB, "
                    + "PRIMARY KEY (PARTNER))");
        } catch (SQLException e) {
            // zaten var
        }
    }

    /**
     * Used for both writing and reading, so " Getir " and "getir" share one row. ROOT keeps
     * lowercasing the same on every default locale.
     */
    public static String logoKey(String partner) {
        return partner == null ? "" : partner.trim().toLowerCase(Locale.ROOT);
    }

    /** Kayıtlı logolar (anahtar = küçük harf). Tanınmayan biçimdeki resim
     *  atlanır. */
    public static Map<String, BufferedImage> loadLogos(AppView app) {
        Map<String, BufferedImage> out = new HashMap<String, BufferedImage>();
        try {
            ensureLogoTable(app);
            for (Object[] r : DuoDb.rows(app, 0,
                    "SELECT PARTNER, IMAGE FROM duo_delivery_logo")) {
                byte[] bytes = null;
                // The driver may return the column as a byte array or as a Blob, so both are
                // handled. Any other type is skipped like an empty image.
                if (r[1] instanceof byte[]) {
                    bytes = (byte[]) r[1];
                } else if (r[1] instanceof Blob) {
                    Blob b = (Blob) r[1];
                    bytes = b.getBytes(1, (int) b.length());
                }
                if (bytes == null || bytes.length == 0) {
                    continue;
                }
                // ImageIO.read gives null for a format it cannot decode; such a row is skipped
                // instead of stored as null.
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
                if (img != null) {
                    out.put(logoKey(DuoDb.s(r[0])), img);
                }
            }
        } catch (SQLException e) {
            log.warn("Delivery logos not read: {}", e.getMessage());
        } catch (IOException e) {
            log.warn("Delivery logos not read: {}", e.getMessage());
        }
        return out;
    }

    /** Resmi en çok 160×160'a sığacak şekilde küçültüp PNG baytlarına çevirir. */
    public static byte[] logoBytes(BufferedImage src) throws IOException {
        // The scale is capped at 1, so small images are never enlarged. For example 640×320 gives
        // min(1, 0.25, 0.5) = 0.25, which is 160×80, while 100×50 stays 100×50.
        double sc = Math.min(1.0, Math.min(160.0 / src.getWidth(), 160.0 / src.getHeight()));
        // At least 1 pixel, so a very thin image such as 1000×2 (scaled to 160×0.32) does not
        // round to a zero size.
        int w = Math.max(1, (int) Math.round(src.getWidth() * sc));
        int h = Math.max(1, (int) Math.round(src.getHeight() * sc));
        // ARGB keeps the transparency of the source in the PNG.
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(out, "png", bos);
        return bos.toByteArray();
    }

    /** Logoyu siler; {@code png} varsa kaydeder (kaydet = üzerine yaz). */
    public static DuoDb.Statement[] saveLogo(String partner, byte[] png) {
        // The array always has two slots. The second is null when png is null, which leaves only
        // the delete.
        return new DuoDb.Statement[]{
            DuoDb.sql("DELETE FROM duo_delivery_logo WHERE PARTNER = ?", logoKey(partner)),
            png == null ? null : DuoDb.sql(
                    "INSERT INTO duo_delivery_logo (PARTNER, IMAGE) VALUES (?, ?)",
                    logoKey(partner), png)};
    }

    /* ---------- yerlerin el ile sıralaması ------------------------------
     * El ile sıralama ortak bir tabloda durur; tüm cihazlar aynı sırayı
     * görür. Tablo kendiliğinden oluşur. */

    public static void ensureOrderTable(AppView app) {
        // Any SQLException is taken to mean the table already exists.
        try (Statement st = DuoDb.connection(app).createStatement()) {
            st.executeUpdate("CREATE TABLE duo_place_order ("
                    + "ID VARCHAR(255) NOT NULL, "
                    + "POS INTEGER NOT NULL, "
                    + "PRIMARY KEY (ID))");
        } catch (SQLException e) {
            // zaten var
        }
    }

    /** Yerlerin kayıtlı sıraları (yerID -> sıra). */
    public static Map<String, Integer> loadOrder(AppView app) {
        Map<String, Integer> out = new HashMap<String, Integer>();
        try {
            ensureOrderTable(app);
            for (Object[] r : DuoDb.rows(app, 0, "SELECT ID, POS FROM duo_place_order")) {
                // POS is read through a double and truncated to int.
                out.put(DuoDb.s(r[0]), (int) DuoDb.d(r[1]));
            }
        } catch (SQLException e) {
            log.warn("Place order not read: {}", e.getMessage());
        }
        return out;
    }

    /** Eski sıra silinir, verilen sıranın tamamı yazılır. */
    public static void saveOrder(AppView app, List<String> idsInOrder) throws SQLException {
        ensureOrderTable(app);
        List<DuoDb.Statement> st = new ArrayList<DuoDb.Statement>();
        // Clears every row, since ID is a NOT NULL primary key. Places missing from idsInOrder
        // lose their stored position.
        st.add(DuoDb.sql("DELETE FROM duo_place_order WHERE ID IS NOT NULL"));
        // Positions are 0-based list indexes. A repeated id hits the primary key and makes the
        // write throw.
        for (int i = 0; i < idsInOrder.size(); i++) {
            st.add(DuoDb.sql("INSERT INTO duo_place_order (ID, POS) VALUES (?, ?)",
                    idsInOrder.get(i), Integer.valueOf(i)));
        }
        DuoDb.write(app, st.toArray(new DuoDb.Statement[0]));
    }

    /** Sekme açık mı? (anahtar yoksa açık sayılır) */
    public static boolean visible(AppView app, String kind) {
        // Any kind other than ROOM or DELIVERY reads the table flag.
        String key = ROOM.equals(kind) ? SHOW_ROOM
                : DELIVERY.equals(kind) ? SHOW_DELIVERY : SHOW_TABLE;
        return DuoSettings.flag(app, key, true);
    }

    public static String kindName(String kind) {
        return DuoUi.t(ROOM.equals(kind) ? "ui.kind.room"
                : DELIVERY.equals(kind) ? "ui.kind.delivery" : "ui.kind.table");
    }

    /**
     * Yerin kısa alt yazısı — teslimatta kimin taşıdığını, masa/oda için
     * kişi sayısını gösterir.
     */
    public static String label(Info info, String seats) {
        String text = seats == null ? "" : seats.trim();
        // Delivery places ignore seats. A partner delivery with an empty name shows the "own"
        // label.
        if (DELIVERY.equals(info.kind)) {
            return PARTNER.equals(info.delivery) && !info.partner.isEmpty()
                    ? MessageFormat.format(DuoUi.t("ui.kind.partnerlabel"), info.partner)
                    : DuoUi.t("ui.kind.own");
        }
        if (text.isEmpty()) {
            return "";
        }
        return MessageFormat.format(
                DuoUi.t(ROOM.equals(info.kind) ? "ui.kind.people.room" : "ui.kind.people.table"), text);
    }
}
