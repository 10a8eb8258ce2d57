/*
 * An immutable, serializable pair of a staff member's id and display name, set once in the
 * constructor and stored on a ticket.
 */
package com.brivaro.pos.ticket;

import java.io.Serializable;

/**
 * The staff member a ticket belongs to: the person's id and name.
 */
public class UserInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String name;

    public UserInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
