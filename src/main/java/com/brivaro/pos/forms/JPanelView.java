package com.brivaro.pos.forms;

import com.brivaro.basic.BasicException;

import javax.swing.JComponent;

/**
 * A page of the principal window. Pages are created once and activated every time they are shown.
 */
public interface JPanelView {

    /** The page title shown in the header; null for none. */
    String getTitle();

    /** Called each time the page is shown; pages reload their data here. */
    void activate() throws BasicException;

    /** Called before another page is shown; false keeps this page on screen. */
    boolean deactivate();

    /** The component to show. */
    JComponent getComponent();
}
