package com.brivaro.pos.online;

import com.brivaro.data.loader.Session;
import com.brivaro.pos.forms.AppProperties;
import com.brivaro.pos.forms.AppViewConnection;
import com.brivaro.pos.forms.DataLogicSales;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

/**
 * The online channel: one round every few minutes -
 *
 * - new shop orders come into the POS ({@link OrderImport});
 * - then the POS stock goes to the shop ({@link OnlineStockSync});
 * - coupons are synced when switched on.
 *
 * Only one round at a time.
 */
@Slf4j
public final class OnlineSyncService {

    private OnlineSyncService() {
    }

    /** What one round brought in. Ready for a log entry and for a screen. */
    public static final class Round {
        public OrderImport.Report orders;   // null when not switched on
        public OnlineStockSync.Report stock;
        /** True when the stock leg was held back because the order leg hit
         *  errors. */
        public boolean stockSkipped;
        /** The coupon sync, null when coupons are not switched on. */
        public ShopCoupons.Result coupons;

        /**
         * Coupons and a skipped stock leg do not count here. A skip follows order errors, which
         * already make this false.
         */
        public boolean ok() {
            return (orders == null || orders.errors.isEmpty())
                    && stock.ok();
        }
    }

    /**
     * Volatile because the scheduler thread writes it while screens read it.
     */
    private static volatile Round last;

    public static Round lastRound() {
        return last;
    }

    private static ScheduledExecutorService scheduler;

    private static volatile String inventoryLocation;

    /**
     * Starts the channel if it is switched on and properly filled in. One
     * scheduler per JVM. Before each round the settings are read again from
     * the database, and the round runs only while the channel is still
     * active on this till.
     *
     * @param location the inventory location used when importing orders
     */
    public static synchronized void startIfEnabled(AppProperties props, String location) {
        // Set on every call, even with the scheduler already running, so the next round imports
        // into the latest location.
        inventoryLocation = location;
        ShopCoupons.configure(props);
        // One scheduler per JVM. The settings and interval captured below stay for its lifetime,
        // and only the active check is re-read each round.
        if (scheduler != null || !OnlineSettings.isActive(props)) {
            return;
        }
        OnlineSettings settings = OnlineSettings.from(props);
        if (!settings.problem().isEmpty()) {
            log.warn("Online link is on but a setting is missing: {}", settings.problem());
            return;
        }
        scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "online-stock");
            // Daemon, so the scheduler never keeps the JVM alive at shutdown.
            thread.setDaemon(true);
            return thread;
        });
        scheduler.scheduleWithFixedDelay(() -> {
            // another till may have changed the settings in the shared database
            Session check = null;
            try {
                check = com.brivaro.pos.forms.AppViewConnection
                        .createSession(props);
                // reload keeps the last good values if this read fails.
                OnlineSettings.reload(check.getConnection());
            } catch (Exception keepLast) {
                log.debug("Shop connection not read again: {}",
                        keepLast.getMessage());
            } finally {
                if (check != null) {
                    check.close();
                }
            }
            if (OnlineSettings.isActive(props)) {
                runOnce(props, settings, false);
            }
        }, 20, settings.intervalMinutes * 60L, TimeUnit.SECONDS);
    }

    /** The round itself - synchronized, so the schedule and the button do not interleave. */
    public static synchronized Round runOnce(AppProperties props, OnlineSettings settings,
                                             boolean fullResync) {
        Round round = new Round();
        Session session = null;
        try {
            session = AppViewConnection.createSession(props);
            WooClient shop = new WooClient(settings);
            if (settings.importOrders) {
                DataLogicSales posStock = new DataLogicSales();
                posStock.init(session);
                round.orders = OrderImport.run(session.getConnection(), posStock, shop,
                        inventoryLocation);
            }
            // Stock goes out only after the order leg succeeded or was switched off.
            if (round.orders != null && !round.orders.errors.isEmpty()) {
                // orders failed: no stock is written this round
                round.stock = new OnlineStockSync.Report();
                round.stockSkipped = true;
            } else {
                round.stock = OnlineStockSync.run(session.getConnection(), settings, fullResync);
            }
            if (ShopCoupons.on(props)) {
                ShopCoupons.Result coupons = ShopCoupons.sync(session.getConnection(), shop);
                round.coupons = coupons;
            }
        } catch (Exception e) {
            // the error goes into the round's own report
            log.warn("Online round failed: {}", e.getMessage());
            // Round.ok() calls stock.ok(), so stock must be set even when the failure came before
            // the stock leg.
            if (round.stock == null) {
                round.stock = new OnlineStockSync.Report();
            }
            // valueOf stores "null" for an exception without a message, rather than a null entry.
            round.stock.errors.add(String.valueOf(e.getMessage()));
        } finally {
            if (session != null) {
                session.close();
            }
        }
        // Set even for a failed round, so a screen shows the latest attempt.
        last = round;
        return round;
    }
}
