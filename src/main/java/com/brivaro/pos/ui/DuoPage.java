package com.brivaro.pos.ui;

import javax.swing.JComponent;

/**
 * Optional contract for a panel that shows a page header (subtitle and actions) and,
 * optionally, a Help dialog.
 *
 * <p>Panels that do not implement this keep working unchanged.
 */
public interface DuoPage {

    /** @return the page subtitle; may be {@code null} to omit it */
    default String getSubtitle() {
        // A null subtitle means the header shows none.
        return null;
    }

    /** @return extra components to place on the right of the page header; empty by default */
    default JComponent[] getHeaderActions() {
        // A fresh empty array on each call means no header actions.
        return new JComponent[0];
    }

    /**
     * @return Help resource keys, or {@code null} if the panel has no help page
     */
    default String[] getHelp() {
        // Null means the panel has no Help dialog.
        return null;
    }
}
