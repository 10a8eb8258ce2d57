package com.brivaro.pos.forms;

import com.brivaro.data.loader.Session;
import com.brivaro.pos.printer.DeviceTicket;

import java.util.Date;

/**
 * What every page and service sees of the running program: its settings, the database session,
 * the signed-in user, the shared data beans, this till's stock location and its open cash session.
 */
public interface AppView {

    /** The settings of this till. */
    AppProperties getProperties();

    /** The signed-in user and page switching; null before anyone signs in. */
    AppUserView getAppUserView();

    /**
     * The shared bean of the given class name, created once and initialised with the session.
     */
    Object getBean(String className);

    /** Id of this till's stock location ({@code locations.ID}). */
    String getInventoryLocation();

    /** Id of the open cash session ({@code closedcash.MONEY}). */
    String getActiveCashIndex();

    /** The program's long-lived database session. */
    Session getSession();

    /** Sequence number of the open cash session on this host. */
    int getActiveCashSequence();

    /** When the open cash session started. */
    Date getActiveCashDateStart();

    /** When the open cash session ended; normally null. */
    Date getActiveCashDateEnd();

    /** Makes the given cash session the active one. */
    void setActiveCash(String money, int sequence, Date start, Date end);

    /** The receipt printer device of this till. */
    DeviceTicket getDeviceTicket();
}
