/*
 * The sales screen with a product catalogue. The base class asks catalog() for the catalogue
 * component and calls reloadCatalog() to refresh it.
 */
package com.brivaro.pos.sales;

import com.brivaro.pos.catalog.DuoCatalog;
import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.forms.AppView;

import java.util.function.Consumer;

import javax.swing.JComponent;

/** The sales screen with the product catalogue; the menu's sales entry opens it. */
public class JPanelTicketSales extends JPanelTicket {

    private DuoCatalog catalog;

    public JPanelTicketSales(AppView app) {
        super(app);
    }

    @Override
    protected JComponent catalog(Consumer<String> onProduct) {
        // The field is set only here, so reloadCatalog() relies on catalog() having been called
        // first.
        catalog = new DuoCatalog(app, onProduct);
        return catalog;
    }

    @Override
    protected void reloadCatalog() {
        catalog.reload();
    }

    @Override
    public String getTitle() {
        return AppLocal.getIntString("Menu.Ticket");
    }
}
