/*
 * Checks the schema AppSchema.create builds on an empty database. One connection from TestDb.fresh
 * is created and filled once before all tests, shared by both, and closed after them. The first
 * test runs create again and checks that the seed rows are still there once each. The second test
 * inserts a small linked set of rows and runs the program's inserts, updates and queries, so a
 * missing table or column fails with SQLException. Because the tests share rows, the first test
 * only counts seed ids and roles, which the second test's extra person and role do not change.
 */
package com.brivaro.pos.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.brivaro.pos.TestApp;
import com.brivaro.pos.TestDb;

/**
 * The schema made on an empty database, then the program's own statements run against it.
 * The statement texts are copied from the files named in the comments.
 */
class AppSchemaTest {

    private static Connection cnn;

    @BeforeAll
    static void create() throws SQLException {
        cnn = TestDb.fresh();
        AppSchema.create(cnn);
    }

    @AfterAll
    static void close() throws SQLException {
        cnn.close();
    }

    /**
     * Forwards to TestApp.sql on the shared connection and returns the result rows, or none for
     * updates.
     */
    private static List<Object[]> rows(String sql, Object... args) throws SQLException {
        return TestApp.sql(cnn, sql, args);
    }

    @Test
    void seedRowsAndASecondRunLeaveOneFirstUser() throws SQLException {
        // A second run on a filled database must neither fail nor add another user with role '0'.
        AppSchema.create(cnn);
        // ui/DuoSettingsLists: the users list, with ROLE_ORDER filled in.
        List<Object[]> people = rows("SELECT p.ID, p.NAME, r.NAME, p.VISIBLE, p.APPPASSWORD, p.ROLE"
                + " FROM people p LEFT JOIN roles r ON r.ID = p.ROLE"
                + " ORDER BY CASE p.ROLE WHEN '0' THEN 0 WHEN '3' THEN 1 WHEN '1' THEN 2 WHEN '2' THEN 3 ELSE 4 END"
                + ", CASE WHEN p.ID = '0' THEN 0 ELSE 1 END, p.NAME");
        // Roles sort '0' → 0, '3' → 1, '1' → 2, '2' → 3 and any other → 4, then id '0' ahead of
        // the rest, then by name. So the first row is person '0' even after the other test adds Bo
        // with role '2'.
        assertEquals("0", people.get(0)[0]);
        assertEquals(null, people.get(0)[4]);
        assertEquals(1L, ((Number) rows("SELECT COUNT(*) FROM people WHERE ROLE = '0'").get(0)[0]).longValue());
        // Only the four seed role ids are counted, so the copied role x1 from the other test does
        // not change the result.
        assertEquals(4L, ((Number) rows("SELECT COUNT(*) FROM roles WHERE ID IN ('0', '1', '2', '3')").get(0)[0]).longValue());
        // backup/DatabaseBackup
        assertEquals("6.0.06", rows("SELECT VERSION FROM applications").get(0)[0]);
        // ui/DuoVouchersPanel: tax categories with their rate
        assertEquals("000", rows("SELECT c.ID, c.NAME, "
                + "(SELECT MAX(x.RATE) FROM taxes x WHERE x.CATEGORY = c.ID AND x.PARENTID IS NULL) "
                + "FROM taxcategories c ORDER BY c.NAME").get(0)[0]);
        assertEquals(1, rows("SELECT ID, NAME, ADDRESS FROM locations WHERE ID = ?", "0").size());
    }

    @Test
    void programStatementsRun() throws SQLException {
        // Whole seconds. from and to lie a day either side, so every row dated now falls inside
        // the [from, to) windows below.
        LocalDateTime now = LocalDateTime.now().withNano(0);
        Timestamp from = Timestamp.valueOf(now.minusDays(1));
        Timestamp to = Timestamp.valueOf(now.plusDays(1));
        // The cash session and the ticket rows come from code that is not in these files;
        // the columns are those of DataLogicSystem.execInsertCash and DataLogicSales.saveTicket.
        rows("INSERT INTO closedcash(MONEY, HOST, HOSTSEQUENCE, DATESTART, DATEEND, NOSALES) VALUES (?, ?, ?, ?, ?, ?)",
                "m1", "till", 1, from, null, 0);
        // The ticket shares its id r1 with the receipt inserted later, because the queries join
        // receipts on r.ID = t.ID.
        rows("INSERT INTO tickets(ID, TICKETTYPE, TICKETID, PERSON, CUSTOMER, STATUS) VALUES (?, ?, ?, ?, ?, ?)",
                "r1", 0, 1, "0", "c1", 0);
        // 2 units at 10 gives the 20 that the sales, dashboard and staff queries sum.
        rows("INSERT INTO ticketlines(TICKET, LINE, PRODUCT, UNITS, PRICE, TAXID) VALUES (?, ?, ?, ?, ?, ?)",
                "r1", 0, "p1", 2, 10, "000");

        // ui/DuoCustomersPanel
        rows("INSERT INTO customers(ID, SEARCHKEY, TAXID, NAME, TAXCATEGORY, MAXDEBT, ADDRESS, "
                + "FIRSTNAME, LASTNAME, EMAIL, PHONE, PHONE2, VISIBLE, ISVIP, DISCOUNT) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 1, ?, ?)",
                "c1", "C0001", null, "Ana", null, 100, null, "Ana", null, null, "555", null, 0, 0);
        // ui/DuoVouchersPanel
        rows("INSERT INTO products(ID, REFERENCE, CODE, NAME, PRICEBUY, "
                + "PRICESELL, CATEGORY, TAXCAT) VALUES (?, ?, ?, ?, 0, ?, ?, ?)",
                "p1", "V10", "V10", "Voucher 10", 10, "DUOVOUCHER", "000");
        rows("INSERT INTO products_cat(PRODUCT, CATORDER) VALUES (?, NULL)", "p1");
        rows("INSERT INTO vouchers(ID, VOUCHER_NUMBER, CUSTOMER, AMOUNT, STATUS, PRODUCT, ISSUED_ON, EXPIRES_ON, BATCH) "
                + "VALUES (?, ?, ?, ?, 'A', ?, ?, ?, ?)", "v1", "0001", "c1", 10, "p1", now, null, null);
        // ui/DuoPaymentsPanel
        rows("INSERT INTO receipts (ID, MONEY, DATENEW) " + "VALUES (?, ?, ?)", "r1", "m1", now);
        rows("INSERT INTO payments (ID, RECEIPT, PAYMENT, TOTAL, NOTES) " + "VALUES (?, ?, ?, ?, ?)",
                "y1", "r1", "cash", 20, null);
        // ui/DuoSettingsLists
        rows("INSERT INTO people(ID, NAME, APPPASSWORD, CARD,"
                + " ROLE, VISIBLE) VALUES (?, ?, ?, ?, ?, ?)", "u2", "Bo", "hash", null, "2", 1);
        // The new role copies the PERMISSIONS of role '2'; with no role '2' the statement inserts
        // nothing.
        rows("INSERT INTO roles(ID, NAME, PERMISSIONS)"
                + " SELECT ?, ?, PERMISSIONS FROM roles WHERE ID = ?", "x1", "Copy", "2");
        // A second tax in category '000', which gives the taxes list its second row.
        rows("INSERT INTO taxes(ID, NAME, CATEGORY, CUSTCATEGORY,"
                + " PARENTID, RATE, RATECASCADE, RATEORDER) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                "t2", "Reduced", "000", null, null, 0.1, 0, null);
        // ui/DuoSuppliersPanel, ui/DuoLocationsPanel, ui/DuoTablesPanel, ui/DuoStaffList, ui/DuoReservationsPanel
        rows("INSERT INTO suppliers(ID, SEARCHKEY, NAME, FIRSTNAME, PHONE, "
                + "EMAIL, TAXID, ADDRESS, NOTES, MAXDEBT, VISIBLE) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 0, 1)", "s1", "S0001", "Acme", "", "", null, "", null, "");
        rows("INSERT INTO locations(ID, NAME, ADDRESS) VALUES (?, ?, ?)", "l2", "Store room", null);
        rows("INSERT INTO places(ID, NAME, SEATS, X, Y, FLOOR, WIDTH, HEIGHT) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                "t1", "T1", "4", 10, 10, "f1", 80, 80);
        rows("INSERT INTO shifts(ID, STARTSHIFT, PPLID) VALUES (?, ?, ?)", "h1", now, "u2");
        rows("INSERT INTO breaks(ID, NAME, VISIBLE, NOTES) VALUES (?, ?, ?, ?)", "b1", "Lunch", 1, null);
        rows("INSERT INTO leaves(ID, PPLID, NAME, " + "STARTDATE, ENDDATE, NOTES) VALUES " + "(?, ?, ?, ?, ?, ?)",
                "e1", "u2", "Holiday", now, now.plusDays(2), null);
        rows("INSERT INTO reservations (ID, CREATED, DATENEW, TITLE, CHAIRS,"
                + " ISDONE, DESCRIPTION) VALUES (?, ?, ?, ?, ?, 0, ?)", "q1", now, now, "Ana", 2, null);
        rows("INSERT INTO reservation_customers (ID, CUSTOMER) VALUES (?, ?)", "q1", "c1");
        // No shift_breaks rows exist and no sharedtickets row matches, so these updates only check
        // that the statements run; only the shifts update changes a row.
        rows("UPDATE shift_breaks SET ENDTIME = ? WHERE ENDTIME IS NULL AND SHIFTID = ?", now, "h1");
        rows("UPDATE shifts SET ENDSHIFT = ? WHERE ENDSHIFT IS NULL AND PPLID = ?", now, "u2");
        // mobile/MobileOrderPlacer
        rows("UPDATE sharedtickets SET LOCKED = ? WHERE ID = ? AND (LOCKED IS NULL OR LOCKED = '')", "locked", "t1");

        // ui/DuoSalesPanel
        List<Object[]> sales = rows("SELECT t.ID, t.TICKETID, t.TICKETTYPE, t.STATUS, r.DATENEW, c.NAME, pe.NAME, "
                + "(SELECT SUM(p.TOTAL) FROM payments p WHERE p.RECEIPT = r.ID), "
                + "(SELECT SUM(l.UNITS) FROM ticketlines l WHERE l.TICKET = t.ID) "
                + "FROM tickets t JOIN receipts r ON r.ID = t.ID "
                + "LEFT JOIN customers c ON c.ID = t.CUSTOMER LEFT JOIN people pe ON pe.ID = t.PERSON "
                + "WHERE r.DATENEW >= ? AND r.DATENEW < ? ORDER BY r.DATENEW DESC", from, to);
        // One receipt in the window, with the customer name joined and the single cash payment of
        // 20 summed.
        assertEquals(1, sales.size());
        assertEquals("Ana", sales.get(0)[5]);
        assertEquals(20.0, ((Number) sales.get(0)[7]).doubleValue());
        // ui/DuoClosePanel
        assertEquals(1, rows("SELECT l.UNITS, l.PRICE, COALESCE(x.RATE, 0), t.TICKETTYPE, pr.CATEGORY, l.PRODUCT "
                + "FROM ticketlines l JOIN tickets t ON t.ID = l.TICKET JOIN receipts r ON r.ID = t.ID "
                + "LEFT JOIN taxes x ON x.ID = l.TAXID "
                + "LEFT JOIN products pr ON pr.ID = l.PRODUCT WHERE r.MONEY = ?", "m1").size());
        // The only session has no DATEEND, so this returns nothing and only checks that the
        // statement runs.
        rows("SELECT MONEY, HOSTSEQUENCE, DATESTART, DATEEND, HOST FROM closedcash "
                + "WHERE DATEEND IS NOT NULL AND DATEEND >= ? AND DATEEND < ? ORDER BY DATEEND DESC", from, to);
        // dashboard/DashboardPanel
        assertEquals(20.0, ((Number) rows("SELECT SUM(l.UNITS * l.PRICE * (1 + COALESCE(x.RATE, 0))) "
                + "FROM ticketlines l JOIN receipts r ON r.ID = l.TICKET "
                + "JOIN products pr ON pr.ID = l.PRODUCT "
                + "LEFT JOIN taxes x ON x.ID = l.TAXID "
                + "WHERE pr.CATEGORY = ? AND r.DATENEW >= ? AND r.DATENEW < ? AND l.UNITS > 0",
                "DUOVOUCHER", from, to).get(0)[0]).doubleValue());
        // ui/DuoCreditPanel, ui/DuoCustomersPanel, ui/DuoLoyalty, ui/DuoVouchersPanel
        rows("SELECT t.ID, t.TICKETID, r.DATENEW, t.CUSTOMER, c.NAME, c.PHONE,"
                + " c.CURDEBT, c.MAXDEBT,"
                + " (SELECT SUM(p.TOTAL) FROM payments p WHERE p.RECEIPT = r.ID"
                + " AND p.PAYMENT = 'debt'),"
                + " (SELECT SUM(p.TOTAL) FROM payments p WHERE p.RECEIPT = r.ID)"
                + " FROM tickets t JOIN receipts r ON r.ID = t.ID"
                + " JOIN customers c ON c.ID = t.CUSTOMER");
        rows("SELECT c.ID, c.NAME, c.PHONE, c.EMAIL, c.ADDRESS, "
                + "c.SEARCHKEY, c.CURDEBT, "
                + "(SELECT COUNT(*) FROM tickets t WHERE t.CUSTOMER = c.ID AND t.TICKETTYPE = 0) "
                + "FROM customers c WHERE c.VISIBLE = 1 ORDER BY c.NAME");
        // Looks up the voucher by its number and left joins its customer.
        assertEquals(1, rows("SELECT v.AMOUNT, c.NAME, v.STATUS, v.EXPIRES_ON "
                + "FROM vouchers v LEFT JOIN customers c ON c.ID = v.CUSTOMER "
                + "WHERE v.VOUCHER_NUMBER = ?", "0001").size());
        // p1 is the only product in category DUOVOUCHER, so one row comes back.
        assertEquals(1, rows("SELECT p.ID, p.NAME, p.REFERENCE, p.PRICESELL, "
                + "(SELECT SUM(s.UNITS) FROM stockcurrent s WHERE s.PRODUCT = p.ID), p.TAXCAT, "
                + "(SELECT COUNT(*) FROM products_cat c WHERE c.PRODUCT = p.ID), p.CODE "
                + "FROM products p WHERE p.CATEGORY = ? ORDER BY p.PRICESELL", "DUOVOUCHER").size());
        // ui/DuoSuppliersPanel, ui/DuoSettingsLists, ui/DuoTablesPanel, ui/DuoVariants
        rows("SELECT s.ID, s.NAME, s.FIRSTNAME, s.PHONE, s.EMAIL, s.TAXID, "
                + "s.ADDRESS, s.NOTES, s.CURDEBT, "
                + "(SELECT COUNT(*) FROM products p WHERE p.SUPPLIER = s.ID) "
                + "FROM suppliers s WHERE s.VISIBLE = 1 ORDER BY s.NAME");
        // Two rows means the seed leaves exactly one tax, besides t2.
        assertEquals(2, rows("SELECT t.ID, t.NAME, t.RATE, c.NAME, u.NAME FROM taxes t"
                + " LEFT JOIN taxcategories c ON c.ID = t.CATEGORY"
                + " LEFT JOIN taxcustcategories u ON u.ID = t.CUSTCATEGORY"
                + " ORDER BY t.NAME").size());
        // Adds the tax lines and the child taxes that use t2.
        rows("SELECT (SELECT COUNT(*) FROM taxlines WHERE TAXID = ?) + "
                + "(SELECT COUNT(*) FROM taxes WHERE PARENTID = ?) FROM taxes WHERE ID = ?", "t2", "t2", "t2");
        rows("SELECT p.ID, p.NAME, p.FLOOR, f.NAME, p.SEATS, p.WIDTH, p.HEIGHT, p.X, p.Y, p.TICKETID "
                + "FROM places p LEFT JOIN floors f ON f.ID = p.FLOOR ORDER BY f.NAME, p.NAME");
        // The attribute-set id is bound to p1 as well, so no rows are expected; only the columns
        // are checked.
        rows("SELECT a.ID, a.DESCRIPTION, s.UNITS FROM attributesetinstance a "
                + "JOIN stockcurrent s ON s.ATTRIBUTESETINSTANCE_ID = a.ID "
                + "AND s.PRODUCT = ? AND s.LOCATION = ? "
                + "WHERE a.ATTRIBUTESET_ID = ?", "p1", "0", "p1");
        // ui/DuoReportsMore: stock movements and low stock
        rows("SELECT d.DATENEW, p.NAME, d.REASON, d.UNITS, d.PRICE, s.NAME, d.SUPPLIERDOC, d.PRODUCT FROM stockdiary d "
                + "LEFT JOIN products p ON p.ID = d.PRODUCT LEFT JOIN suppliers s ON s.ID = d.SUPPLIER "
                + "WHERE d.DATENEW >= ? AND d.DATENEW < ? AND d.UNITS " + ">" + " 0 ORDER BY d.DATENEW DESC", from, to);
        // p1 is left out by CATEGORY <> DUOVOUCHER, and products with no stock level use the
        // threshold bound last, 0.
        rows("SELECT NAME, REFERENCE, UNITS, STOCKSECURITY, CAT FROM ("
                + "SELECT p.NAME, p.REFERENCE, COALESCE((SELECT SUM(s.UNITS) FROM stockcurrent s WHERE s.PRODUCT = p.ID AND s.LOCATION = ?), 0) AS UNITS, "
                + "(SELECT MAX(l.STOCKSECURITY) FROM stocklevel l WHERE l.PRODUCT = p.ID AND l.LOCATION = ?) AS STOCKSECURITY, c.NAME AS CAT "
                + "FROM products p LEFT JOIN categories c ON c.ID = p.CATEGORY "
                + "WHERE p.ISSERVICE = 0 AND p.ISCONSTANT = 0 AND p.CATEGORY <> ? AND EXISTS (SELECT 1 FROM products_cat pc WHERE pc.PRODUCT = p.ID)) x "
                + "WHERE UNITS <= COALESCE(STOCKSECURITY, ?) ORDER BY UNITS, NAME", "0", "0", "DUOVOUCHER", 0);
        // ui/DuoStaffList
        assertEquals(1, rows("SELECT p.NAME, MIN(r.DATENEW), MAX(r.DATENEW), "
                + "COUNT(DISTINCT t.ID), SUM(l.UNITS * l.PRICE) "
                + "FROM people p "
                + "JOIN tickets t ON t.PERSON = p.ID "
                + "JOIN receipts r ON r.ID = t.ID "
                + "JOIN ticketlines l ON l.TICKET = t.ID "
                + "WHERE r.DATENEW >= ? AND r.DATENEW < ? "
                + "GROUP BY p.NAME ORDER BY p.NAME", from, to).size());
        rows("SELECT PPLID, STARTSHIFT, ENDSHIFT FROM shifts "
                + "WHERE STARTSHIFT >= ? AND STARTSHIFT < ? "
                + "ORDER BY STARTSHIFT", from, to);
        rows("SELECT l.ID, l.PPLID, p.NAME, l.NAME, "
                + "l.STARTDATE, l.ENDDATE, l.NOTES FROM leaves l "
                + "LEFT JOIN people p ON p.ID = l.PPLID");
        // dashboard/DashboardMore
        rows("SELECT ORDERNO, APP FROM duo_deliveries WHERE ORDERNO IS NOT NULL AND STAGE <> ?", "cancelled");
        // ui/DuoDataDelete: child rows first, then the receipts
        for (String sql : new String[] {"DELETE FROM payments WHERE RECEIPT IN (?)",
            "DELETE FROM taxlines WHERE RECEIPT IN (?)", "DELETE FROM ticketlines WHERE TICKET IN (?)",
            "DELETE FROM tickets WHERE ID IN (?)", "DELETE FROM receipts WHERE ID IN (?)"}) {
            rows(sql, "r1");
        }
        // The receipt is gone, so the whole delete chain ran.
        assertEquals(0L, ((Number) rows("SELECT COUNT(*) FROM receipts").get(0)[0]).longValue());
    }
}
