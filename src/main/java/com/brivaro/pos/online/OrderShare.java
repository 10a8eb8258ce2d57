package com.brivaro.pos.online;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

/**
 * How an order's progress (its packing STEP and its KIND) is kept the
 * same between the POSes that share one shop. The shop's order record
 * is the meeting point: it holds the order's step and kind, plus WHO
 * changed it last.
 * <p>
 * A step change made here is marked pending until it has been sent to
 * the shop, and while it is pending a change read from the shop does
 * not overwrite it.
 * <p>
 * A receipt number is written on the shop record together with the
 * POS that made it ("posid|number", like "ABCDEFGH|1007"). When an
 * order that is still new here reads a receipt made by ANOTHER POS,
 * it is marked as being handled elsewhere.
 */
@Slf4j
public final class OrderShare {

  /** The shop record fields of an order's shared progress. */
  public static final String STEP = "duopos_step", KIND = "duopos_kind",
                             SALE = "duopos_sale", BY = "duopos_by";

  /** The setting key for this POS's own ID. */
  static final String POS_ID = "shop.posid";
  /** The setting showing that old orders were marked to be sent. */
  static final String SEEDED = "shop.share.seeded";
  /** How many orders to send to the shop each turn. */
  static final int PER_ROUND = 25;

  private OrderShare() {
  }

  /** The one shop write this needs. */
  public interface Shop {

    void setOrderMeta(long orderId, Map<String,String> meta)
            throws OnlineException;
  }

  /** What the shop currently says about one order. */
  public static final class Remote {

    /**
     * Set only by a step, kind or sale entry; a BY entry alone leaves it false, and take() ignores
     * a Remote whose has is false.
     */
    public boolean has;
    public String step = "", kind = "", sale = "", by = "";
  }

  /**
   * Reads the progress fields off a fetched shop order.
   */
  public static Remote read(JsonObject order) {
    Remote r = new Remote();
    if (order == null || !order.has("meta_data")
            || !order.get("meta_data").isJsonArray()) {
      return r;
    }
    for (JsonElement e : order.getAsJsonArray("meta_data")) {
      if (!e.isJsonObject()) {
        continue;
      }
      JsonObject m = e.getAsJsonObject();
      String key = WebOrders.text(m, "key"),
             value = WebOrders.text(m, "value");
      // A key that appears twice in meta_data ends with the value of its last entry.
      switch (key) {
        case STEP -> {
          r.step = value;
          r.has = true;
        }
        case KIND -> {
          r.kind = value;
          r.has = true;
        }
        case SALE -> {
          r.sale = value;
          r.has = true;
        }
        case BY ->
          r.by = value;
        default -> {
        }
      }
    }
    return r;
  }

  /**
   * Any SQLException, including the one raised when the table already exists, is swallowed, so
   * this can be called at the start of every entry point.
   */
  public static void ensureTable(Connection c) {
    try (Statement st = c.createStatement()) {
      st.executeUpdate("CREATE TABLE duo_order_share ("
              + "ORDERID VARCHAR(40) NOT NULL, STEP VARCHAR(20), "
              + "KIND VARCHAR(20), SALE VARCHAR(120), PENDING SMALLINT, "
              + "PRIMARY KEY (ORDERID))");
    } catch (SQLException ignore) {
    }
  }

  /**
   * Null means the key is not set. A failing select is taken as the settings table not existing
   * yet, so the table is created and null returned.
   */
  private static String setting(Connection c, String key) {
    try (PreparedStatement st = c.prepareStatement(
            "SELECT VAL FROM duo_settings WHERE ID = ?")) {
      st.setString(1, key);
      try (ResultSet rs = st.executeQuery()) {
        return rs.next() ? rs.getString(1) : null;
      }
    } catch (SQLException firstRun) {
      try (Statement st = c.createStatement()) {
        st.executeUpdate("CREATE TABLE duo_settings ("
                + "ID VARCHAR(100) NOT NULL, VAL VARCHAR(2000), "
                + "PRIMARY KEY (ID))");
      } catch (SQLException ignore) {
      }
      return null;
    }
  }

  /**
   * Replaces by delete then insert, so a key holds at most one row.
   */
  private static void setting(Connection c, String key, String value)
          throws SQLException {
    try (PreparedStatement del = c.prepareStatement(
                 "DELETE FROM duo_settings WHERE ID = ?");
         PreparedStatement ins = c.prepareStatement(
                 "INSERT INTO duo_settings (ID, VAL) VALUES (?, ?)")) {
      del.setString(1, key);
      del.executeUpdate();
      ins.setString(1, key);
      ins.setString(2, value);
      ins.executeUpdate();
    }
  }

  /**
   * This POS's own stable ID, made the first time it is needed.
   *
   * @param c the open till database
   * @return this POS's stable ID
   * @throws SQLException when the ID cannot be saved
   */
  public static String posId(Connection c) throws SQLException {
    String id = setting(c, POS_ID);
    if (id == null || id.trim().isEmpty()) {
      // The first 13 characters of a random UUID, 8 hex digits, a hyphen and 4 more (like
      // "1b4e28ba-2fa1"). They never contain "|", which saleElsewhere relies on as the separator.
      id = UUID.randomUUID().toString().substring(0, 13);
      setting(c, POS_ID, id);
    }
    return id.trim();
  }

  // what was last agreed with the shop about one order
  private static final class Seen {

    String step, kind, sale;
    boolean pending;
  }

  /**
   * Null when no row exists: nothing was agreed with the shop or marked for this order yet.
   */
  private static Seen seen(Connection c, String orderId) throws SQLException {
    try (PreparedStatement st = c.prepareStatement(
            "SELECT STEP, KIND, SALE, PENDING FROM duo_order_share "
            + "WHERE ORDERID = ?")) {
      st.setString(1, orderId);
      try (ResultSet rs = st.executeQuery()) {
        if (!rs.next()) {
          return null;
        }
        Seen s = new Seen();
        s.step = rs.getString(1);
        s.kind = rs.getString(2);
        s.sale = rs.getString(3);
        s.pending = rs.getInt(4) != 0;
        return s;
      }
    }
  }

  /**
   * Replaces the whole row. The sale is cut to 120 characters to fit the SALE column.
   */
  private static void keep(Connection c, String orderId, String step,
          String kind, String sale, boolean pending) throws SQLException {
    try (PreparedStatement del = c.prepareStatement(
                 "DELETE FROM duo_order_share WHERE ORDERID = ?");
         PreparedStatement ins = c.prepareStatement(
                 "INSERT INTO duo_order_share "
                 + "(ORDERID, STEP, KIND, SALE, PENDING) "
                 + "VALUES (?, ?, ?, ?, ?)")) {
      del.setString(1, orderId);
      del.executeUpdate();
      ins.setString(1, orderId);
      ins.setString(2, step);
      ins.setString(3, kind);
      ins.setString(4, sale == null ? null
              : sale.length() > 120 ? sale.substring(0, 120) : sale);
      ins.setInt(5, pending ? 1 : 0);
      ins.executeUpdate();
    }
  }

  /**
   * Null and "" count as equal, so an unset local value matches an empty shop value.
   */
  private static boolean same(String a, String b) {
    a = a == null ? "" : a;
    b = b == null ? "" : b;
    return a.equals(b);
  }

  /**
   * Tells whether a saved SALE belongs to another POS. The POS ID
   * prefix (see {@link #posId}) is what the check uses; a blank or
   * this till's own value stays at home.
   *
   * @param sale the saved receipt value, or nothing
   * @param posId this till's own POS ID
   * @return true when another POS saved the receipt
   */
  static boolean saleElsewhere(String sale, String posId) {
    // With posId "ABCDEFGH": "ABCDEFGH|1007" gives false, "QRSTUVWX|1007" gives true, and null, ""
    // or "  " give false.
    return sale != null && !sale.trim().isEmpty()
            && !sale.startsWith(posId + "|");
  }

  /**
   * Reads what the shop says about an order, acts on any change
   * made by another POS, and saves the agreed progress, without
   * writing anything back.
   *
   * @param c the open till database
   * @param orderId the shop's order number
   * @param remote what the shop currently says
   * @param posId this POS's stable ID, the cross-POS guard
   * @return true when this POS's own data was changed
   * @throws SQLException when this POS's own data could not be
   *         read or saved
   */
  public static synchronized boolean take(Connection c, String orderId, Remote remote,
          String posId) throws SQLException {
    if (remote == null || !remote.has || orderId == null
            || orderId.isEmpty()) {
      return false;
    }
    ensureTable(c);

    String stage = null, receipt = null;
    try (PreparedStatement st = c.prepareStatement(
            "SELECT STAGE, RECEIPT FROM duo_web_orders WHERE ID = ?")) {
      st.setString(1, orderId);
      try (ResultSet rs = st.executeQuery()) {
        // An order not stored here is left alone, and no share row is written for it.
        if (!rs.next()) {
          return false;
        }
        stage = rs.getString(1);
        receipt = rs.getString(2);
      }
    }

    // a step change waiting to go out is this POS's own; never
    // overwrite it with what the shop says
    Seen seen = seen(c, orderId);
    boolean pending = seen != null && seen.pending;
    boolean changed = false;

    // the step follows what the shop says; an empty remote kind
    // keeps the local one
    boolean stepChanged = seen == null || !same(remote.step, seen.step)
            || !same(remote.kind, seen.kind);

    if (stepChanged && !pending) {
      OrderFlow.State local = OrderFlow.all(c).get(orderId);
      String localStep = local == null ? "" : local.step;
      String localKind = local != null && local.kind != null
              ? local.kind : "";
      // If both kinds are empty, null is saved as the kind.
      String kind = remote.kind.isEmpty() ? localKind : remote.kind;
      // A shop value that already matches the local flow is not saved again and does not count as
      // a change.
      if (!same(localStep, remote.step) || !same(localKind, kind)) {
        OrderFlow.save(c, orderId, remote.step, kind.isEmpty()
                ? null : kind, remote.by);
        changed = true;
      }
    }

    // an order with a receipt made in ANOTHER POS is gone from here;
    // in its OWN POS it is where it was
    if (saleElsewhere(remote.sale, posId) && "new".equals(stage)
            && receipt == null) {
      WebOrders.setStage(c, orderId, "elsewhere", remote.by);
      changed = true;
    }

    // The shop's values become the agreed ones. The pending flag is carried over so a waiting push
    // is not lost.
    keep(c, orderId, remote.step, remote.kind, remote.sale, pending);
    return changed;
  }

  /**
   * Marks that this POS changed an order and the shop has to be
   * told. The next push round sends it.
   *
   * @param c the open till database
   * @param orderId the order that changed
   */
  public static synchronized void changed(Connection c, String orderId) {
    // Only the pending flag changes; the agreed values stay. A database error is logged, not
    // thrown, so the caller's own change goes on.
    try {
      ensureTable(c);
      Seen seen = seen(c, orderId);
      keep(c, orderId, seen == null ? null : seen.step,
              seen == null ? null : seen.kind,
              seen == null ? null : seen.sale, true);
    } catch (SQLException e) {
      log.warn("Order {} not marked to be sent to the shop: {}",
              orderId, e.getMessage());
    }
  }

  /**
   * The one-time run that marks the orders with a receipt or a step
   * made before this started, so the push rounds send them to the
   * shop a batch at a time.
   *
   * @param c the open till database
   * @throws SQLException when the database cannot be read
   */
  static void seed(Connection c) throws SQLException {
    // The flag makes this run once per till.
    if (setting(c, SEEDED) != null) {
      return;
    }
    ensureTable(c);
    // The order-flow table must exist because the query below reads it in a subselect.
    OrderFlow.ensureTable(c);

    List<String> ids = new ArrayList<>();
    try (Statement st = c.createStatement();
         ResultSet rs = st.executeQuery(
                 "SELECT ID FROM duo_web_orders "
                 + "WHERE TICKETNO IS NOT NULL OR ID IN "
                 + "(SELECT ORDERID FROM duo_order_flow "
                 + "WHERE STEP IS NOT NULL AND STEP <> '') "
                 + "ORDER BY CREATED DESC")) {
      while (rs.next()) {
        ids.add(rs.getString(1));
      }
    }
    for (String id : ids) {
      // An order that already has a share row keeps it, so its agreed values are not reset.
      if (seen(c, id) == null) {
        keep(c, id, null, null, null, true);
      }
    }
    // a flag is kept even when there were none to mark, so this
    // one-time run is not done over again on each start
    setting(c, SEEDED, "1");
    if (!ids.isEmpty()) {
      log.info("Web orders: {} orders with steps made before are "
              + "sent to the shop", ids.size());
    }
  }

  /** What one push round did, and why it stopped when it did. */
  public static final class Sent {

    /** The orders whose step was updated on the shop. */
    public int orders;
    /** What the push stopped over, or {@code null} on success. */
    public String error;
  }

  /**
   * Sends up to {@link #PER_ROUND} pending orders' step, kind, user
   * and receipt to the shop. An order the shop no longer has (HTTP
   * 404 or 410) is marked as sent and dropped; any other failure
   * stops the round.
   *
   * @param c the open till database
   * @param shop the shop's write
   * @param posId this POS's stable ID, to keep the receipt figure
   * @return what was sent over and why it stopped
   * @throws SQLException when this POS's own data could not be
   *         read or saved
   */
  public static synchronized Sent push(Connection c, Shop shop, String posId)
          throws SQLException {
    Sent out = new Sent();
    ensureTable(c);
    // Seeding comes before the pending select, so the first round already picks up the seeded
    // orders.
    seed(c);

    List<String> ids = new ArrayList<>();
    try (Statement st = c.createStatement();
         ResultSet rs = st.executeQuery(
                 "SELECT ORDERID FROM duo_order_share WHERE PENDING = 1")) {
      // The query has no ORDER BY, so the database decides which PER_ROUND orders go first. The
      // rest wait for later rounds.
      while (rs.next() && ids.size() < PER_ROUND) {
        ids.add(rs.getString(1));
      }
    }
    if (ids.isEmpty()) {
      return out;
    }

    Map<String,OrderFlow.State> flows = OrderFlow.all(c);
    for (String id : ids) {
      Seen seen = seen(c, id);
      OrderFlow.State flow = flows.get(id);
      String step = flow == null || flow.step == null ? ""
              : flow.step;
      String kind = flow == null || flow.kind == null ? ""
              : flow.kind;
      // The user may be null; it then falls back to APPUSER below.
      String user = flow == null ? "" : flow.user;

      Integer ticketNo = null;
      boolean kept = false;
      try (PreparedStatement st = c.prepareStatement(
              "SELECT TICKETNO, APPUSER FROM duo_web_orders WHERE ID = ?")) {
        st.setString(1, id);
        try (ResultSet rs = st.executeQuery()) {
          if (rs.next()) {
            kept = true;
            int no = rs.getInt(1);
            // getInt returns 0 for SQL NULL, so wasNull tells "no ticket" apart from ticket 0.
            ticketNo = rs.wasNull() ? null : no;
            if (user == null || user.isEmpty()) {
              user = rs.getString(2) == null ? "" : rs.getString(2);
            }
          }
        }
      }
      long number;
      try {
        // The shop order number must be a plain number, like "1042". Anything else becomes -1,
        // which releases the mark below.
        number = Long.parseLong(id.trim());
      } catch (NumberFormatException nfe) {
        number = -1;
      }
      if (!kept || number < 0) {
        // the order is not stored here or has no shop number; there
        // is nothing to send, so the mark is released
        keep(c, id, seen == null ? null : seen.step,
                seen == null ? null : seen.kind,
                seen == null ? null : seen.sale, false);
        continue;
      }

      Map<String,String> meta = new LinkedHashMap<>();
      meta.put(STEP, step);
      meta.put(KIND, kind);
      meta.put(BY, user == null ? "" : user);
      // With no ticket, SALE is not sent, so the shop keeps its value. The last agreed sale is
      // still kept here.
      String sale = seen == null ? null : seen.sale;
      if (ticketNo != null) {
        // With posId "ABCDEFGH" and ticket 1007 this gives "ABCDEFGH|1007".
        sale = posId + "|" + ticketNo;
        meta.put(SALE, sale);
      }

      try {
        shop.setOrderMeta(number, meta);
      } catch (OnlineException e) {
        String why = String.valueOf(e.getMessage());
        // Only the exception's message text is checked for these two statuses.
        if (why.contains("HTTP 404") || why.contains("HTTP 410")) {
          // the shop no longer has the order; do not send it again
          keep(c, id, step, kind, sale, false);
          continue;
        }
        // The failing order and the ones after it stay pending for the next round. Orders already
        // sent in this round stay cleared.
        out.error = why;
        return out;
      }
      // What was sent becomes the agreed state, so when take() later reads the same values from
      // the shop it sees no change.
      keep(c, id, step, kind, sale, false);
      out.orders++;
    }
    return out;
  }
}
