/*
 * Stores parked tickets in the sharedtickets table, one row per ticket keyed by ID, with the whole
 * TicketInfo in CONTENT as Java serialized bytes. Each public method runs one prepared statement
 * on the connection of the session given to init, so init must run before any other call. Every
 * SQLException is rethrown as a BasicException. write serializes a ticket for insert and update.
 * read deserializes it through a class filter that accepts com.brivaro.pos and its subpackages
 * plus java.util and java.lang and rejects all other classes.
 */
package com.brivaro.pos.sales;

import com.brivaro.basic.BasicException;
import com.brivaro.data.loader.Session;
import com.brivaro.pos.ticket.TicketInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The parked (shared) tickets: a table's open ticket in restaurant mode, or a
 * held ticket. Each sharedtickets row keeps the whole ticket in CONTENT; the
 * LOCKED column belongs to whoever edits the ticket and is not touched here.
 */
public class DataLogicReceipts {

    /** Only the ticket model and plain java.util / java.lang values are read back. */
    private static final ObjectInputFilter CONTENT_FILTER = ObjectInputFilter.Config.createFilter(
            "com.brivaro.pos.**;java.util.*;java.lang.*;!*");

    /**
     * Set by init and read on every call through connection(); before init it is null and any
     * query fails.
     */
    private Session session;

    public DataLogicReceipts() {
    }

    public void init(Session s) {
        this.session = s;
    }

    /** The parked ticket with this id, or null when there is none. */
    public TicketInfo getSharedTicket(String id) throws BasicException {
        try (PreparedStatement st = connection().prepareStatement(
                "SELECT CONTENT FROM sharedtickets WHERE ID = ?")) {
            st.setString(1, id);
            try (ResultSet rs = st.executeQuery()) {
                // Only the first matching row is read; no row gives null, and an empty CONTENT
                // gives a fresh TicketInfo through read.
                return rs.next() ? read(rs.getBytes(1)) : null;
            }
        } catch (SQLException e) {
            throw new BasicException(e.getMessage(), e);
        }
    }

    /** All parked tickets, by name. */
    public List<SharedTicketInfo> getSharedTicketList() throws BasicException {
        List<SharedTicketInfo> out = new ArrayList<>();
        // Ordered by NAME and then ID, so tickets with the same name keep a stable order.
        try (PreparedStatement st = connection().prepareStatement(
                "SELECT ID, NAME, PICKUPID FROM sharedtickets ORDER BY NAME, ID");
             ResultSet rs = st.executeQuery()) {
            while (rs.next()) {
                // getInt reads a NULL PICKUPID as 0, as JDBC specifies.
                out.add(new SharedTicketInfo(rs.getString(1), rs.getString(2), rs.getInt(3)));
            }
        } catch (SQLException e) {
            throw new BasicException(e.getMessage(), e);
        }
        return out;
    }

    /** Parks a ticket under a new id; fails when the id is taken. */
    public void insertSharedTicket(String id, TicketInfo ticket, int pickupId) throws BasicException {
        try (PreparedStatement st = connection().prepareStatement(
                "INSERT INTO sharedtickets (ID, NAME, APPUSER, CONTENT, PICKUPID) VALUES (?, ?, ?, ?, ?)")) {
            st.setString(1, id);
            // NAME and APPUSER come from the ticket itself; either may be null when the ticket has
            // no name property or no user.
            st.setString(2, ticket.getProperty("name"));
            st.setString(3, userName(ticket));
            // The whole ticket is serialized before the insert runs, so a serialization failure
            // surfaces as a BasicException and no row is written.
            st.setBytes(4, write(ticket));
            st.setInt(5, pickupId);
            st.executeUpdate();
        } catch (SQLException e) {
            throw new BasicException(e.getMessage(), e);
        }
    }

    /** Replaces a parked ticket's content, leaving its lock as it is. */
    public void updateRSharedTicket(String id, TicketInfo ticket, int pickupId) throws BasicException {
        // Every column except ID and LOCKED is overwritten, so whoever holds the lock keeps it
        // across saves.
        try (PreparedStatement st = connection().prepareStatement(
                "UPDATE sharedtickets SET NAME = ?, APPUSER = ?, CONTENT = ?, PICKUPID = ? WHERE ID = ?")) {
            st.setString(1, ticket.getProperty("name"));
            st.setString(2, userName(ticket));
            st.setBytes(3, write(ticket));
            st.setInt(4, pickupId);
            st.setString(5, id);
            // An ID with no row matches nothing; the update count is not checked, so that case
            // passes silently.
            st.executeUpdate();
        } catch (SQLException e) {
            throw new BasicException(e.getMessage(), e);
        }
    }

    /** Removes a parked ticket, e.g. once it is taken back into the till. */
    public void deleteSharedTicket(String id) throws BasicException {
        try (PreparedStatement st = connection().prepareStatement(
                "DELETE FROM sharedtickets WHERE ID = ?")) {
            st.setString(1, id);
            // Deleting an ID that is not there is not an error.
            st.executeUpdate();
        } catch (SQLException e) {
            throw new BasicException(e.getMessage(), e);
        }
    }

    /** The pickup number of a parked ticket, or null when there is no such ticket. */
    public Integer getPickupId(String id) throws BasicException {
        try (PreparedStatement st = connection().prepareStatement(
                "SELECT PICKUPID FROM sharedtickets WHERE ID = ?")) {
            st.setString(1, id);
            try (ResultSet rs = st.executeQuery()) {
                // Null means no row; a row whose PICKUPID is NULL gives 0, because getInt maps SQL
                // NULL to 0.
                return rs.next() ? rs.getInt(1) : null;
            }
        } catch (SQLException e) {
            throw new BasicException(e.getMessage(), e);
        }
    }

    private static String userName(TicketInfo ticket) {
        // A ticket without a user stores NULL in APPUSER.
        return ticket.getUser() == null ? null : ticket.getUser().getName();
    }

    private Connection connection() throws SQLException {
        return session.getConnection();
    }

    private static byte[] write(TicketInfo ticket) throws BasicException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the object stream in try-with-resources flushes it, so the byte array below
        // holds the complete serialized object.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(ticket);
        } catch (IOException e) {
            throw new BasicException(e.getMessage(), e);
        }
        return bytes.toByteArray();
    }

    /** An empty or missing content reads as an empty ticket. */
    private static TicketInfo read(byte[] data) throws BasicException {
        // A row inserted without content, or with zero bytes, reads as a new empty ticket instead
        // of failing.
        if (data == null || data.length == 0) {
            return new TicketInfo();
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            // The filter must be set before readObject. A class outside the allowed patterns is
            // rejected with an InvalidClassException, an IOException, which becomes a
            // BasicException below.
            in.setObjectInputFilter(CONTENT_FILTER);
            return (TicketInfo) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            throw new BasicException(e.getMessage(), e);
        }
    }
}
