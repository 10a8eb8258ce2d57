/*
 * Shows and edits the order type of whichever ticket the supplier returns at the moment. A click
 * on a type toggle goes through choose, which writes the type with FoodOrders.setType. Choosing
 * delivery first asks for a phone number and an address, and saves them as ticket properties.
 * refresh reads the stored type back and selects the matching toggle, and choose does nothing
 * while the refreshing flag is set. The options and send buttons only run the callbacks given to
 * the constructor, so callers should call refresh whenever the current ticket changes.
 */
package com.brivaro.pos.food;

import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.ticket.TicketInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

/**
 * Strip with the order type buttons (dine-in / takeaway / delivery), an options
 * button and a send button. It works on the ticket handed out by a supplier.
 */
public final class FoodOrderBar extends JPanel {

    /**
     * One bold font is shared by the label, the toggles, the action buttons and the delivery
     * dialog's text fields.
     */
    private static final Font FONT = new Font("SansSerif", Font.BOLD, 15);

    /**
     * Read again on every refresh and every click, so the bar always acts on the ticket that is
     * current at that moment. A null result means there is no ticket.
     */
    private final Supplier<TicketInfo> ticket;
    private final Runnable send;
    private final Runnable editOptions;

    /**
     * The toggles are painted white until selected, then filled with the colour given here. Their
     * text is the localized name under the same food.type keys as the stored type values.
     */
    private final JToggleButton dinein = toggle("food.type.dinein", new Color(0x5F6B7A));
    private final JToggleButton takeaway = toggle("food.type.takeaway", new Color(0xE67E22));
    private final JToggleButton delivery = toggle("food.type.delivery", new Color(0x2E86DE));

    /** Guards against firing type changes while {@link #refresh()} repaints. */
    private boolean refreshing;

    public FoodOrderBar(Supplier<TicketInfo> ticket, Runnable send, Runnable editOptions) {
        super(new FlowLayout(FlowLayout.LEFT, 6, 4));
        this.ticket = ticket;
        this.send = send;
        this.editOptions = editOptions;
        setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(0xD0D7E2)));

        JLabel label = new JLabel(AppLocal.getIntString("food.type.label"));
        label.setFont(FONT);
        add(label);

        // The ButtonGroup keeps at most one type selected. Selecting one toggle deselects the
        // others, and their change listeners repaint them white.
        ButtonGroup group = new ButtonGroup();
        for (JToggleButton b : new JToggleButton[]{dinein, takeaway, delivery}) {
            group.add(b);
            add(b);
        }
        // Action listeners fire on user clicks, not on setSelected calls, so repainting in refresh
        // does not write anything back to the ticket.
        dinein.addActionListener(e -> choose("dinein"));
        takeaway.addActionListener(e -> choose("takeaway"));
        delivery.addActionListener(e -> choose("delivery"));

        JButton options = button("food.options", new Color(0x8E44AD));
        options.addActionListener(e -> editOptions.run());
        JButton submit = button("food.send", new Color(0x1E9E5A));
        submit.addActionListener(e -> send.run());
        add(options);
        add(submit);

        // Starts on dine-in, the same default typeOf reports when there is no ticket.
        dinein.setSelected(true);
    }

    /**
     * The change listener fires on every selection change, including programmatic ones and
     * deselection by the group, so the colours always follow the selection. Focus is disabled so a
     * click does not take keyboard focus away from the rest of the screen.
     */
    private static JToggleButton toggle(String key, Color color) {
        JToggleButton b = new JToggleButton(AppLocal.getIntString(key));
        b.setFont(FONT);
        b.setFocusPainted(false);
        b.setFocusable(false);
        b.setPreferredSize(new Dimension(90, 38));
        b.setBackground(Color.WHITE);
        b.addChangeListener(e -> {
            b.setBackground(b.isSelected() ? color : Color.WHITE);
            b.setForeground(b.isSelected() ? Color.WHITE : Color.DARK_GRAY);
        });
        return b;
    }

    /**
     * Opaque and borderless so the coloured background is actually painted under look and feels
     * that would otherwise draw their own button face.
     */
    private static JButton button(String key, Color color) {
        JButton b = new JButton(AppLocal.getIntString(key));
        b.setFont(FONT);
        b.setFocusPainted(false);
        b.setFocusable(false);
        b.setForeground(Color.WHITE);
        b.setBackground(color);
        b.setOpaque(true);
        b.setBorderPainted(false);
        b.setPreferredSize(new Dimension(110, 38));
        return b;
    }

    /** Updates the buttons from the current ticket. */
    public void refresh() {
        TicketInfo t = ticket.get();
        refreshing = true;
        try {
            // typeOf returns dinein for a null ticket. Any value other than takeaway or delivery
            // selects the dine-in toggle.
            String type = FoodOrders.typeOf(t);
            (("takeaway".equals(type)) ? takeaway : ("delivery".equals(type)) ? delivery : dinein).setSelected(true);
            setEnabled(t != null);
        } finally {
            refreshing = false;
        }
    }

    /**
     * Clicks with no current ticket are ignored, as are calls made while refresh is running.
     */
    private void choose(String type) {
        TicketInfo t = ticket.get();
        if (t == null || refreshing) {
            return;
        }
        // A delivery order needs phone and address; cancelling restores the previous type.
        if ("delivery".equals(type) && !askDelivery(t)) {
            // By the time the dialog is cancelled, the group has already moved the selection to
            // delivery. Re-reading the ticket's unchanged type puts the selection back.
            refresh();
            return;
        }
        FoodOrders.setType(t, type);
    }

    /** Asks for the phone number and address a delivery order needs, pre-filled from the customer. */
    private boolean askDelivery(TicketInfo t) {
        // An already stored delivery phone wins over the customer's. The customer's phone only
        // pre-fills the field when the ticket has no such property yet, and both missing gives an
        // empty field.
        JTextField phone = new JTextField(t.getProperty(FoodOrders.PHONE,
                t.getCustomer() == null || t.getCustomer().getPhone1() == null ? "" : t.getCustomer().getPhone1()), 22);
        JTextField address = new JTextField(t.getProperty(FoodOrders.ADDRESS,
                t.getCustomer() == null || t.getCustomer().getAddress() == null ? "" : t.getCustomer().getAddress()), 22);
        phone.setFont(FONT);
        address.setFont(FONT);
        JPanel panel = new JPanel(new java.awt.GridLayout(0, 1, 0, 6));
        panel.add(new JLabel(AppLocal.getIntString("food.delivery.phone")));
        panel.add(phone);
        panel.add(new JLabel(AppLocal.getIntString("food.delivery.address")));
        panel.add(address);
        // The dialog is centred on the bar's container when the bar is attached to one, otherwise
        // on the bar itself.
        java.awt.Component owner = getParent() == null ? this : getParent();
        if (JOptionPane.showConfirmDialog(owner, panel, AppLocal.getIntString("food.type.delivery"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return false;
        }
        // Values are trimmed but not checked. Pressing OK with empty fields still stores empty
        // strings and switches the ticket to delivery.
        t.setProperty(FoodOrders.PHONE, phone.getText().trim());
        t.setProperty(FoodOrders.ADDRESS, address.getText().trim());
        return true;
    }
}
