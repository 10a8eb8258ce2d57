package com.brivaro.pos.ui;

import com.brivaro.pos.forms.AppView;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * 고객별 "언제부터" 날짜를 duo_customer_since 테이블에 기록한다.
 */
@Slf4j
public final class DuoCustomerSince {
    /** catch-up 이 한 번 끝났다는 설정 키 — 없으면 첫 기동으로 본다. */
    static final String SEEDED = "customers.since.seeded";

    /** 첫 catch-up 때 영수증이 없는 기존 고객에게 붙이는 '아주 오래전'. */
    public static final LocalDateTime LONG_AGO = LocalDateTime.of(2000, 1, 1, 0, 0);

    private DuoCustomerSince() {}

    public static void ensureTable(Connection c) {
        DuoSchema.tables(c, "CREATE TABLE duo_customer_since ("
                + "CUSTOMER VARCHAR(255) NOT NULL, "
                + "CREATED TIMESTAMP NOT NULL, "
                + "PRIMARY KEY (CUSTOMER))");
    }

    /**
     * 고객이 시작한 날을 붙인다 — 이미 있으면 그대로 둔다.
     */
    public static void mark(Connection c, String customer, LocalDateTime when) {
        // ensureTable runs on every call, so mark also works on a database whose table was never
        // created.
        ensureTable(c);
        // INSERT 하나가 곧 '없을 때만' — 이미 있으면 키 충돌로 실패하고 그대로 물러난다.
        try (PreparedStatement st = c.prepareStatement(
                "INSERT INTO duo_customer_since(CUSTOMER, CREATED) VALUES (?, ?)")) {
            st.setString(1, customer);
            st.setTimestamp(2, Timestamp.valueOf(when));
            st.executeUpdate();
        } catch (SQLException e) {
            // 이미 있는 고객 등 — 기록을 건너뛴다.
        }
    }

    /**
     * 아직 날짜가 없는 고객을 찾아 그 고객의 첫 영수증 날짜를 기준으로 붙인다.
     * 붙인 고객 수를 돌려준다.
     */
    public static int catchUp(Connection c, boolean first, LocalDateTime now) throws SQLException {
        ensureTable(c);
        List<Object[]> missing = new java.util.ArrayList<>();
        try (PreparedStatement st = c.prepareStatement(
                "SELECT c.ID, (SELECT MIN(r.DATENEW) FROM tickets t JOIN receipts r ON r.ID = t.ID "
                        + "WHERE t.CUSTOMER = c.ID) FROM customers c "
                        + "WHERE NOT EXISTS (SELECT 1 FROM duo_customer_since s WHERE s.CUSTOMER = c.ID)");
             ResultSet rs = st.executeQuery()) {
            while (rs.next()) {
                Timestamp min = rs.getTimestamp(2);
                missing.add(new Object[]{rs.getString(1), min == null ? null : min.toLocalDateTime()});
            }
        }
        // Marking starts only after the result set is closed.
        for (Object[] m : missing) {
            mark(c, (String) m[0], since((LocalDateTime) m[1], first, now));
        }
        // This counts customers found, not rows inserted, so a failed mark is still counted.
        return missing.size();
    }

    /**
     * 첫 catch-up 이면 첫 영수증 날짜(없으면 LONG_AGO)를, 그 뒤로는 now 이전의 첫 영수증 날짜나
     * 그렇지 않으면 now 를 쓴다.
     */
    static LocalDateTime since(LocalDateTime min, boolean first, LocalDateTime now) {
        if (first) {
            return min == null ? LONG_AGO : min;
        }
        // A first receipt dated after now, or no receipt at all, is clamped to now.
        return min != null && min.isBefore(now) ? min : now;
    }

    /**
     * 기동 때 부른다 — 빠진 고객에게 날짜를 붙이고, 첫 회라면 끝났다는 표시를 저장한다.
     */
    public static void catchUp(AppView app) {
        try {
            // Any stored value other than "1", including none, counts as the first run.
            boolean first = !"1".equals(DuoSettings.get(app, SEEDED, ""));
            catchUp(DuoDb.connection(app), first, LocalDateTime.now());
            // The flag is saved only after catchUp returns without an exception, so a failed first
            // run repeats as the first run at the next start.
            if (first) {
                DuoSettings.save(app, Map.of(SEEDED, "1"));
            }
        } catch (SQLException e) {
            log.warn("Customer days not caught up: {}", e.getMessage());
        }
    }
}
