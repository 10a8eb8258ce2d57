/*
 * Holds a fixed id and a changeable name; toString returns the name, or empty text while no name
 * is set, so the object never prints as null.
 */
package com.brivaro.pos.customers;

import java.io.Serializable;

/**
 * A customer by id and name. The id is null for a name that was only typed.
 */
public class CustomerInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private String name;

    public CustomerInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    @Override
    public String toString() {
        return name == null ? "" : name;
    }
}
