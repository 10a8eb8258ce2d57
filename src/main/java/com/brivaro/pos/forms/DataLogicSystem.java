/*
 * Reads and writes the point-of-sale system tables through the connection of a Session that init
 * must supply before any other call. Each query opens its own prepared statement in
 * try-with-resources and closes it, while the connection itself stays with the session. Reads that
 * feed sign-in and cash handling turn SQLException into BasicException. Resource reads log the
 * error and return null instead, so a failed read looks like a missing resource. All writes go
 * through update, which binds parameters in order and converts java.util.Date values to Timestamp;
 * date does the reverse for reads.
 */
package com.brivaro.pos.forms;

import com.brivaro.basic.BasicException;
import com.brivaro.data.loader.Session;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import lombok.extern.slf4j.Slf4j;

/**
 * System data of the database: people and roles for signing in, stored resources (receipt
 * templates, logo, QR picture), cash sessions and the drawer log.
 */
@Slf4j
public class DataLogicSystem {

    /**
     * Set only by init; every method dereferences it, so a call before init fails with
     * NullPointerException.
     */
    private Session session;

    public DataLogicSystem() {
    }

    public void init(Session s) {
        this.session = s;
    }

    /** The session's connection, or null when it cannot be opened. */
    public Connection duoConnection() {
        // Unlike the other query methods, a connection failure here is logged and turned into
        // null, so callers must check the result.
        try {
            return session.getConnection();
        } catch (SQLException e) {
            log.warn("No database connection: {}", e.getMessage());
            return null;
        }
    }

    /** The people who may sign in (visible ones), with their role's permissions, by name. */
    public List<AppUser> listPeopleVisible() throws BasicException {
        List<AppUser> people = new ArrayList<>();
        try (PreparedStatement st = session.getConnection().prepareStatement(
                "SELECT p.ID, p.NAME, p.APPPASSWORD, p.ROLE, r.NAME, r.PERMISSIONS"
                + " FROM people p LEFT JOIN roles r ON r.ID = p.ROLE"
                + " WHERE p.VISIBLE <> 0 ORDER BY p.NAME");
             ResultSet rs = st.executeQuery()) {
            while (rs.next()) {
                // PERMISSIONS is read as bytes and decoded as UTF-8. The LEFT JOIN leaves role
                // name and permissions null for a person without a matching role, and a null
                // column stays null rather than becoming text.
                byte[] xml = rs.getBytes(6);
                people.add(new AppUser(rs.getString(1), rs.getString(2), rs.getString(3),
                        rs.getString(4), rs.getString(5),
                        xml == null ? null : new String(xml, StandardCharsets.UTF_8)));
            }
        } catch (SQLException e) {
            throw new BasicException(e.getMessage(), e);
        }
        return people;
    }

    /** Stores a new PIN hash for a person; null removes the PIN. */
    public void execChangePassword(String personId, String hash) throws BasicException {
        // Arguments go to update in placeholder order: the hash for APPPASSWORD first, then the id
        // for the WHERE clause.
        update("UPDATE people SET APPPASSWORD = ? WHERE ID = ?", hash, personId);
    }

    /** The stored resource bytes with this name, or null when there is none. */
    public byte[] getResourceAsBinary(String name) {
        try (PreparedStatement st = session.getConnection().prepareStatement(
                "SELECT CONTENT FROM resources WHERE NAME = ?")) {
            st.setString(1, name);
            try (ResultSet rs = st.executeQuery()) {
                // Only the first matching row is used if several rows share a name.
                return rs.next() ? rs.getBytes(1) : null;
            }
        } catch (SQLException e) {
            log.warn("Cannot read resource {}: {}", name, e.getMessage());
            return null;
        }
    }

    /** The stored resource as UTF-8 text, or null when there is none. */
    public String getResourceAsText(String name) {
        byte[] data = getResourceAsBinary(name);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    /** The stored template with this name as text, or null when there is none. */
    public String getResourceAsXML(String name) {
        return getResourceAsText(name);
    }

    /** The stored picture with this name, or null when there is none or it cannot be read. */
    public BufferedImage getResourceAsImage(String name) {
        byte[] data = getResourceAsBinary(name);
        // Empty content counts as no picture, so ImageIO is never asked to decode zero bytes.
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            // ImageIO.read gives null when no installed reader recognizes the format, so that case
            // also ends as null.
            return ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException e) {
            log.warn("Cannot read picture {}: {}", name, e.getMessage());
            return null;
        }
    }

    /**
     * The open cash session of a host: {money, sequence, start, end}; null when the host has none.
     */
    public Object[] findActiveCash(String host) throws BasicException {
        // With several open sessions for one host, the descending order makes the highest
        // HOSTSEQUENCE the one returned.
        try (PreparedStatement st = session.getConnection().prepareStatement(
                "SELECT MONEY, HOSTSEQUENCE, DATESTART, DATEEND FROM closedcash"
                + " WHERE HOST = ? AND DATEEND IS NULL ORDER BY HOSTSEQUENCE DESC")) {
            st.setString(1, host);
            try (ResultSet rs = st.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                // MONEY holds the random UUID string that openCash creates. The dates are
                // converted from Timestamp back to java.util.Date, so callers see the same types
                // that openCash returns.
                return new Object[] {rs.getString(1), rs.getInt(2), date(rs.getTimestamp(3)),
                    date(rs.getTimestamp(4))};
            }
        } catch (SQLException e) {
            throw new BasicException(e.getMessage(), e);
        }
    }

    /** Opens a new cash session for the host, numbered after its last one: {money, seq, start, null}. */
    public Object[] openCash(String host) throws BasicException {
        int last;
        try (PreparedStatement st = session.getConnection().prepareStatement(
                "SELECT MAX(HOSTSEQUENCE) FROM closedcash WHERE HOST = ?")) {
            st.setString(1, host);
            try (ResultSet rs = st.executeQuery()) {
                // MAX over no rows yields one row with SQL NULL, which getInt reads as 0, so a
                // host's first session gets sequence 1; after sequence 7 the next is 8.
                last = rs.next() ? rs.getInt(1) : 0;
            }
        } catch (SQLException e) {
            throw new BasicException(e.getMessage(), e);
        }
        Object[] cash = {UUID.randomUUID().toString(), last + 1, new Date(), null};
        // The stored row adds the host, a null end date and NOSALES 0 around the three values
        // returned to the caller.
        execInsertCash(new Object[] {cash[0], host, cash[1], cash[2], null, 0});
        return cash;
    }

    /** Inserts a cash session row: {money, host, sequence, start, end, nosales}. */
    public void execInsertCash(Object[] row) throws BasicException {
        // The array is passed as the whole varargs array, so it must hold exactly six values in
        // column order.
        update("INSERT INTO closedcash (MONEY, HOST, HOSTSEQUENCE, DATESTART, DATEEND, NOSALES)"
                + " VALUES (?, ?, ?, ?, ?, ?)", row);
    }

    /** Logs an opening of the cash drawer: {user name, ticket or reason}. */
    public void execDrawerOpened(Object[] row) throws BasicException {
        // The row must hold at least two elements; the open time is taken here, not from the
        // caller.
        update("INSERT INTO draweropened (OPENDATE, NAME, TICKETID) VALUES (?, ?, ?)",
                new Date(), row[0], row[1]);
    }

    /** The first stock location by id, or null when there is none. */
    public String findFirstLocation() throws BasicException {
        try (PreparedStatement st = session.getConnection().prepareStatement(
                "SELECT ID FROM locations ORDER BY ID");
             ResultSet rs = st.executeQuery()) {
            // Ordering by ID makes the choice repeatable; only the first row is read.
            return rs.next() ? rs.getString(1) : null;
        } catch (SQLException e) {
            throw new BasicException(e.getMessage(), e);
        }
    }

    private void update(String sql, Object... params) throws BasicException {
        try (PreparedStatement st = session.getConnection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // Date values become Timestamp so the driver stores both date and time; every
                // other value, null included, is bound unchanged.
                Object v = params[i] instanceof Date ? new Timestamp(((Date) params[i]).getTime())
                        : params[i];
                st.setObject(i + 1, v);
            }
            st.executeUpdate();
        } catch (SQLException e) {
            throw new BasicException(e.getMessage(), e);
        }
    }

    private static Date date(Timestamp t) {
        // A null column stays null instead of failing on getTime.
        return t == null ? null : new Date(t.getTime());
    }
}
