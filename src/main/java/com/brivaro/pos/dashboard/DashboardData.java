package com.brivaro.pos.dashboard;

import com.brivaro.pos.mobile.SalesSnapshot;

import java.util.ArrayList;
import java.util.List;

/**
 * Everything the dashboard home shows. The sales half is the same
 * {@link SalesSnapshot} the mobile app builds.
 */
public final class DashboardData {

    /**
     * Figures for one period. Only average is computed here; the other fields are set by whoever
     * fills the instance.
     */
    public static final class Totals {
        public double sales;
        public int count;
        public double refunds;
        public int refundCount;
        public double net;

        /**
         * With no receipts this returns 0.0 instead of dividing by zero. For example, sales of
         * 150.0 over 3 tickets gives 50.0.
         */
        public double average() { return count == 0 ? 0.0 : sales / count; }
    }

    public static final class Debtor {
        public final String name;
        public final double amount;
        public Debtor(String name, double amount) {
            this.name = name;
            this.amount = amount;
        }
    }

    public static final class LowStock {
        public final String product;
        /** Colour and size for a garment, empty for a plain product. */
        public final String variant;
        public final String location;
        public final double stock;
        public LowStock(String product, String variant, String location, double stock) {
            this.product = product;
            this.variant = variant;
            this.location = location;
            this.stock = stock;
        }
    }

    /**
     * Each period starts as an empty Totals, so a fresh instance never has null totals.
     */
    public Totals today = new Totals();
    public Totals month = new Totals();
    public Totals year = new Totals();

    /** One bucket per month of the current year. */
    public Totals[] monthly = new Totals[12];

    /** The sales snapshot shared with the mobile app. */
    public SalesSnapshot sales = new SalesSnapshot();

    /** Money stocked in. */
    public double purchasesToday;
    public double purchasesMonth;
    public double purchasesYear;

    /** Money customers still owe. */
    public double debtTotal;
    public List<Debtor> debtors = new ArrayList<>();

    /** Low-stock items: every plain product plus every size/colour of a garment. */
    public List<LowStock> lowStock = new ArrayList<>();
    /**
     * The threshold behind lowStock: an item is listed when its stock is at or below this value.
     */
    public double lowStockLimit;

    /**
     * Fills every month slot, so monthly holds no null entry until it is replaced.
     */
    public DashboardData() {
        for (int i = 0; i < monthly.length; i++) {
            monthly[i] = new Totals();
        }
    }
}
