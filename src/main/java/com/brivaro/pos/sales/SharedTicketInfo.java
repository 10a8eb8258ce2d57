/*
 * An immutable value holding one parked ticket's id, name and pickup number; all three are set
 * once in the constructor and only read afterwards, so a changed ticket needs a new instance.
 */
package com.brivaro.pos.sales;

/**
 * One parked ticket in the list of shared tickets: its id (a place id for a
 * table, otherwise a generated id), its name and pickup number.
 */
public class SharedTicketInfo {

    private final String id;
    private final String name;
    private final int pickupId;

    public SharedTicketInfo(String id, String name, int pickupId) {
        this.id = id;
        this.name = name;
        this.pickupId = pickupId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPickupId() {
        return pickupId;
    }
}
