/*
 * Builds a dialog where the user edits a message to a customer, copies it to the clipboard, or
 * hands it to WhatsApp or a mail client together with an optional picture. A DuoCardImage.Channel
 * supplies the phone and email rows and reports which one is chosen. Its change callback relabels
 * the main button and enables auto-paste only for WhatsApp. The main action reads the number or
 * address from the channel, opens the matching sender and reports the outcome in the status label,
 * returning false on every path.
 */
package com.brivaro.pos.ui;

import com.brivaro.pos.catalog.DuoCatalog;
import com.brivaro.pos.forms.AppView;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.image.BufferedImage;
import java.text.MessageFormat;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import lombok.extern.slf4j.Slf4j;

/** Window that sends a message to a customer by WhatsApp or mail, with a copy button. */
@Slf4j
public final class DuoSendWindow {

    private DuoSendWindow() {}

    public static void open(Component parent, AppView app,
                            String title, String name, String phone, String email,
                            String subject, String message, BufferedImage picture,
                            JButton... extra) {

        JTextArea text = new JTextArea(message, 9, 30);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setFont(DuoTheme.font(Font.PLAIN, 14f));
        JScrollPane scroll = new JScrollPane(text,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setPreferredSize(new Dimension(480, 190));

        JCheckBox paste = DuoCardImage.pasteSwitch(app, DuoUi.t("ui.card.autopaste"));
        // The box is hidden when there is no picture, and its selection is read only on the
        // WhatsApp path.
        paste.setVisible(picture != null);

        JLabel status = new JLabel(" ");
        status.setFont(DuoTheme.font(Font.PLAIN, 13.5f));
        status.setForeground(new Color(0x2E7D32));

        JButton copy = DuoUi.secondary(DuoUi.t("ui.card.copy"), "Copy");
        JPanel tools = new JPanel(new DuoCatalog.WrapLayout(FlowLayout.LEFT, 8, 4));
        tools.setOpaque(false);
        // Null entries in extra are skipped, so callers can pass optional buttons without
        // filtering them first.
        for (JButton b : extra) if (b != null) tools.add(b);
        tools.add(copy);

        // One-element holders let the callback below reach the Channel and the send button, which
        // are assigned only after the callback is created; its null check ignores calls made
        // before both are set.
        final JButton[] send = {null};
        final DuoCardImage.Channel[] way = {null};
        way[0] = new DuoCardImage.Channel(app, phone, email, () -> {
            if (way[0] == null || send[0] == null) return;
            send[0].setText(DuoUi.t(way[0].mail() ? "ui.card.sendmail" : "ui.card.sendwa"));
            paste.setEnabled(!way[0].mail());   // auto-paste only applies to WhatsApp
        });
        DuoCardImage.Channel channel = way[0];

        JPanel body = DuoUi.form(
                DuoUi.t("ui.webord.customer"),
                new JLabel(name == null || name.trim().isEmpty() ? "-" : name.trim()),
                DuoUi.t("ui.card.sendby"), channel.phoneRow, null, channel.emailRow,
                DuoUi.t("ui.card.message"), scroll,
                null, paste,
                null, tools,
                null, status);

        DuoUi.Dialog d = new DuoUi.Dialog(parent, title, body, 660);
        copy.addActionListener(e -> {
            try {
                Toolkit.getDefaultToolkit().getSystemClipboard()
                        .setContents(new StringSelection(text.getText().trim()), null);
                status.setText(DuoUi.t("ui.send.copied"));
            } catch (Exception ex) { DuoUi.error(d, ex.getMessage()); }
        });
        d.addCancel(DuoUi.t("ui.close"));
        // The button starts with the WhatsApp label; the channel callback changes it once pick
        // runs below.
        send[0] = d.addMain(DuoUi.t("ui.card.sendwa"), () -> {
            try {
                if (channel.mail()) {
                    String address = channel.address(d);
                    // An empty address ends the action without opening mail or changing the
                    // status.
                    if (address.isEmpty()) return false;
                    DuoCardImage.openMail(app, channel.wayCode(), address, subject,
                            text.getText().trim(), picture);
                    status.setText(MessageFormat.format(DuoUi.t(picture != null
                            ? "ui.mail.openedpicture" : "ui.mail.opened"), address));
                } else {
                    String number = channel.number(d, app);
                    if (number.isEmpty()) return false;
                    DuoCardImage.openWhatsApp(number, text.getText().trim(), picture,
                            paste.isSelected());
                    // A leading "+" is added to the number for display only; the bare number is
                    // what goes to openWhatsApp.
                    status.setText(MessageFormat.format(DuoUi.t("ui.webord.wa.opened"), "+" + number));
                }
            } catch (Exception ex) {
                // The failure text depends on the channel selected at the time of the error.
                DuoUi.error(d, DuoUi.t(channel.mail() ? "ui.mail.fail" : "ui.card.whatsappfail")
                        + "\n" + ex.getMessage());
            }
            return false;
        });
        // Mail is preselected only when the phone field is empty and the email field is not; if
        // both are filled, WhatsApp is chosen. This runs after send[0] is assigned, so the
        // callback can relabel the button.
        channel.pick(channel.phone.getText().isEmpty() && !channel.email.getText().isEmpty());
        d.open();
    }
}
