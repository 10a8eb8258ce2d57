/*
 * Holds a sales snapshot in public mutable fields and turns it into JSON with Gson, so the field
 * names become the JSON keys. SalesSnapshotBuilder fills today, daily, topToday, top30 and recent.
 * report starts as null, and by default Gson leaves null fields out of its output. Nested lists
 * start empty rather than null, so they serialize as empty arrays.
 */
package com.brivaro.pos.mobile;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public final class SalesSnapshot {

    /**
     * Format version, written as 1 into every document unless someone changes it.
     */
    public int version = 1;
    public String store;
    /**
     * Local timestamp in the form yyyy-MM-dd'T'HH:mm:ss, with no zone.
     */
    public String generatedAt;
    public Today today = new Today();
    public List<Day> daily = new ArrayList<>();
    public List<Product> topToday = new ArrayList<>();
    public List<Product> top30 = new ArrayList<>();
    public List<Receipt> recent = new ArrayList<>();

    public Report report;

    public static final class Report {

        public String periodsAt;
        public Period today, week, month, year;
        public List<Bucket> weeks = new ArrayList<>();
        public List<Bucket> months = new ArrayList<>();
        public List<Bucket> years = new ArrayList<>();
        public List<Product> slow = new ArrayList<>();
        public int regularCustomers;
    }

    public static final class Period {

        public double gross, net, discount, refund, tax, cost, profit, expense, netProfit, margin;
        public double average;
        public int orders, refundOrders;
        public List<Way> pays = new ArrayList<>();
        public int productCount;
        public List<Product> products = new ArrayList<>();
        public int buyers, newCustomers;
        public List<Buyer> customers = new ArrayList<>();
        public List<Buyer> vips = new ArrayList<>();
        public double revenue;
    }

    public static final class Way {

        public String way;
        public double total;
        public int count;
    }

    public static final class Bucket {

        public String from;
        public double total;
        public int count;
    }

    public static final class Buyer {

        public String name;
        public int orders;
        public double amount;
        public boolean vip;
    }

    public static final class Today {

        public String date;
        /**
         * total is salesTotal plus refundTotal. count and average cover only sales (ticket type
         * 0), and refunds are counted in refundCount.
         */
        public double total, salesTotal, refundTotal;
        public int count, refundCount;
        public double average;
        public List<Pay> payments = new ArrayList<>();
        public List<Hour> hourly = new ArrayList<>();
    }

    public static final class Pay {

        public String type;
        public double total;
        public int count;
    }

    public static final class Hour {

        /**
         * Hour of the day, 0 to 23. The builder emits all 24 hours, including empty ones.
         */
        public int h;
        public double total;
        public int count;
    }

    public static final class Day {

        public String date;
        public double total;
        public int count;
    }

    public static final class Product {

        public String name;
        public double qty, amount;
    }

    public static final class Receipt {

        public int no;
        public String date, time;
        public double total;
        public String cashier;
        /**
         * True when the ticket type is anything other than 0.
         */
        public boolean refund;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

}
