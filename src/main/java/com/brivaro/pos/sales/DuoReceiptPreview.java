/*
 * Composes a ticket's receipt text by evaluating a template with a script engine, renders that
 * text to an image, and shows the image in a modal dialog with print, save-as-PNG, copy and close
 * buttons. The static entry points compose and render first, and only then build the dialog; if
 * either step throws, an error message is shown instead. The dialog keeps both the composed text
 * and the image. Printing sends the text to the ticket printer, while saving and copying use the
 * image. Template text comes from the database, or from a bundled resource when the database value
 * is blank.
 */
package com.brivaro.pos.sales;

import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.forms.DataLogicSales;
import com.brivaro.pos.forms.DataLogicSystem;
import com.brivaro.pos.forms.ReceiptText;
import com.brivaro.pos.printer.TicketParser;
import com.brivaro.pos.scripting.ScriptEngine;
import com.brivaro.pos.scripting.ScriptFactory;
import com.brivaro.pos.ticket.TicketInfo;
import com.brivaro.pos.ui.DuoBalloon;
import com.brivaro.pos.ui.DuoPrintLog;
import com.brivaro.pos.ui.DuoTheme;
import com.brivaro.pos.ui.DuoUi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/** Shows the receipt as an image, with print, PNG and clipboard actions. */
public final class DuoReceiptPreview extends JDialog {

    /**
     * Used by print() to look up the system data bean and the ticket device.
     */
    private final AppView app;
    /**
     * Composed receipt text; print() sends this to the printer rather than the image.
     */
    private final String xml;
    /**
     * Full-resolution render; the preview paints it at half size, but save and copy use it
     * unscaled.
     */
    private final BufferedImage image;
    /**
     * Zero or less means no ticket number, which drops the title suffix and the file-name number;
     * showText always passes 0.
     */
    private final int ticketId;

    private DuoReceiptPreview(Window owner, AppView app, String xml,
                              BufferedImage image, int ticketId) {
        // The "  #id" suffix is added only for a positive id.
        super(owner, AppLocal.getIntString("ui.receipt.preview")
                + (ticketId > 0 ? "  #" + ticketId : ""),
                ModalityType.APPLICATION_MODAL);
        this.app = app;
        this.xml = xml;
        this.image = image;
        this.ticketId = ticketId;

        // Draws the image at half its pixel size with a 16 px margin on every side. For example, a
        // 576x1200 image is drawn at 288x600, with a preferred size of 320x632.
        JComponent paper = new JComponent() {
            @Override
            public Dimension getPreferredSize() {
                return new Dimension(image.getWidth() / 2 + 32, image.getHeight() / 2 + 32);
            }

            @Override
            protected void paintComponent(Graphics g) {
                // Works on a copy of the Graphics so the hints and colours set here do not leak to
                // the caller; the copy is disposed at the end.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setColor(DuoTheme.PAGE);
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

                // Centres the image horizontally at a fixed top offset of 16. A faint shadow,
                // drawn first, sits 2 px right and 2 px down, so only its edges show past the
                // image.
                int w = image.getWidth() / 2, h = image.getHeight() / 2;
                int x = (getWidth() - w) / 2;
                g2.setColor(new Color(0, 0, 0, 25));
                g2.fillRect(x + 2, 18, w, h);
                g2.drawImage(image, x, 16, w, h, null);
                g2.setColor(DuoTheme.LINE);
                g2.drawRect(x, 16, w - 1, h - 1);
                g2.dispose();
            }
        };
        JScrollPane scroll = new JScrollPane(paper);
        scroll.setBorder(null);
        scroll.getVerticalScrollBar().setUnitIncrement(24);

        JButton print = DuoUi.primary(AppLocal.getIntString("ui.receipt.print"), "Printer");
        JButton png = DuoUi.secondary(AppLocal.getIntString("ui.receipt.save"), "Download");
        JButton copy = DuoUi.secondary(AppLocal.getIntString("ui.receipt.copy"), "FileText");
        JButton close = DuoUi.secondary(AppLocal.getIntString("ui.close"), "X");
        DuoBalloon.install(png, AppLocal.getIntString("ui.receipt.savehelp"));
        DuoBalloon.install(copy, AppLocal.getIntString("ui.receipt.copyhelp"));

        // Each button calls one instance method; close and Escape both just dispose the dialog.
        print.addActionListener(e -> print());
        png.addActionListener(e -> save());
        copy.addActionListener(e -> copy());
        close.addActionListener(e -> dispose());

        // The one-row grid gives the four buttons equal widths.
        JPanel buttons = new JPanel(new GridLayout(1, 4, 8, 0));
        buttons.setOpaque(false);
        buttons.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, DuoTheme.LINE),
                BorderFactory.createEmptyBorder(12, 14, 12, 14)));
        buttons.add(print);
        buttons.add(png);
        buttons.add(copy);
        buttons.add(close);

        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(Color.WHITE);
        root.add(scroll, BorderLayout.CENTER);
        root.add(buttons, BorderLayout.SOUTH);
        setContentPane(root);
        // WHEN_IN_FOCUSED_WINDOW lets Escape close the dialog whichever child has focus.
        getRootPane().registerKeyboardAction(e -> dispose(),
                KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);

        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Width is at least 520 and height is capped at the screen height minus 120. For example,
        // a 320x632 paper on a 900-high screen gives 520x742.
        int w = Math.max(paper.getPreferredSize().width + 40, 520);
        int h = Math.min(paper.getPreferredSize().height + 110, screen.height - 120);
        setSize(w, h);
        setLocationRelativeTo(owner);
    }

    /** Composed receipt string for the ticket's type. */
    static String receiptXml(AppView app, TicketInfo ticket) throws Exception {
        // Ticket type 2 selects the debt-payment template; every other type uses the normal ticket
        // template.
        return receiptXml(app, ticket,
                ticket.getTicketType() == 2 ? "Printer.DebtPayment" : "Printer.Ticket");
    }

    /** Reads a template from the database as text, falling back to the
     *  bundled template resource when the database has none. */
    private static String templateText(DataLogicSystem dlSystem, String name) throws Exception {
        // The database value is turned into text with toString; a null or all-blank value counts
        // as missing.
        Object value = dlSystem.getResourceAsXML(name);
        String text = value == null ? null : value.toString();
        if (text == null || text.trim().isEmpty()) {
            // Looks up the bundled file by template name; a null stream leaves text unset, and
            // try-with-resources closes the stream.
            try (InputStream in = DuoReceiptPreview.class.getResourceAsStream(
                    "/com/brivaro/pos/templates/" + name + ".xml")) {
                if (in != null) {
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        // Checked again so that, when neither source has text, the exception names the template.
        if (text == null || text.trim().isEmpty()) {
            throw new Exception("The " + name + " receipt template is missing");
        }
        return text;
    }

    /** Composed receipt string for an explicit template. */
    static String receiptXml(AppView app, TicketInfo ticket, String templateName) throws Exception {
        DataLogicSystem dlSystem = (DataLogicSystem) app.getBean(DataLogicSystem.class.getName());
        DataLogicSales dlSales = (DataLogicSales) app.getBean(DataLogicSales.class.getName());

        // Taxes are computed before the template runs so that ticket.getTaxLines() is filled when
        // it is bound below.
        TaxesLogic taxes = new TaxesLogic(dlSales.getTaxList().list());
        try {
            taxes.calculateTaxes(ticket);
        } catch (TaxesException ignored) {
            // Receipt prints with whatever lines we have.
        }
        String template = templateText(dlSystem, templateName);

        // The template refers to these fixed binding names, so renaming one breaks every template
        // that uses it.
        ScriptEngine script = ScriptFactory.getScriptEngine("velocity");
        script.put("ticket", ticket);
        script.put("taxes", ticket.getTaxLines());
        script.put("taxeslogic", taxes);
        script.put("warranty", Boolean.FALSE);
        script.put("pickupid", String.valueOf(ticket.getPickupId()));

        // Adds the receipt text bindings for this template.
        ReceiptText.bindTo(script, app.getProperties(), dlSystem, templateName);
        // The script result is converted with toString; that string is what gets rendered and
        // printed.
        return script.eval(template).toString();
    }

    /** The receipt as a ready-composed image. */
    public static BufferedImage image(AppView app, TicketInfo ticket) throws Exception {
        DataLogicSystem dlSystem = (DataLogicSystem) app.getBean(DataLogicSystem.class.getName());
        // Composes with the ticket-type template and renders it without opening any dialog.
        return ReceiptImage.render(receiptXml(app, ticket), dlSystem);
    }

    /** Render a ticket's receipt and show it. Shows an error if anything
     *  goes wrong. */
    public static void show(Component parent, AppView app, TicketInfo ticket) {
        // A null template name makes the other overload pick the template from the ticket type.
        show(parent, app, ticket, null);
    }

    /** The same, for an explicit template. */
    public static void show(Component parent, AppView app, TicketInfo ticket, String templateName) {
        try {
            DataLogicSystem dlSystem = (DataLogicSystem) app.getBean(DataLogicSystem.class.getName());
            String xml = templateName == null
                    ? receiptXml(app, ticket) : receiptXml(app, ticket, templateName);
            BufferedImage image = ReceiptImage.render(xml, dlSystem);
            // The owner is the window containing parent. Because the dialog is application-modal,
            // setVisible does not return until it closes.
            new DuoReceiptPreview(SwingUtilities.getWindowAncestor(parent),
                    app, xml, image, ticket.getTicketId()).setVisible(true);
        } catch (Exception e) {
            DuoUi.error(parent, AppLocal.getIntString("message.cannotprintticket")
                    + "\n" + e.getMessage());
        }
    }

    /** Preview a receipt we already composed as text. */
    public static void showText(Component parent, AppView app, String xml) {
        try {
            DataLogicSystem dlSystem = (DataLogicSystem) app.getBean(DataLogicSystem.class.getName());
            BufferedImage image = ReceiptImage.render(xml, dlSystem);
            new DuoReceiptPreview(SwingUtilities.getWindowAncestor(parent),
                    app, xml, image, 0).setVisible(true);
        } catch (Exception e) {
            DuoUi.error(parent, AppLocal.getIntString("message.cannotprintticket")
                    + "\n" + e.getMessage());
        }
    }

    private void print() {
        try {
            DataLogicSystem dlSystem = (DataLogicSystem) app.getBean(DataLogicSystem.class.getName());
            // Logs a reprint, tagged "#id" when a ticket number exists and with an empty tag
            // otherwise.
            DuoPrintLog.describe("reprint", ticketId > 0 ? "#" + ticketId : "");
            // Prints the stored text through the device ticket, so the printer re-parses the
            // template output rather than printing the preview image.
            new TicketParser(app.getDeviceTicket(), dlSystem).printTicket(xml);
            DuoUi.notice(this, AppLocal.getIntString("ui.receipt.printed"));
        } catch (Exception e) {
            DuoUi.error(this, AppLocal.getIntString("message.cannotprint")
                    + "\n" + e.getMessage());
        }
    }

    private void save() {
        JFileChooser chooser = new JFileChooser();
        // Suggests receipt-<id>.png, or receipt-<Unix seconds>.png when there is no ticket number.
        chooser.setSelectedFile(new java.io.File("receipt-"
                + (ticketId > 0 ? String.valueOf(ticketId) : String.valueOf(System.currentTimeMillis() / 1000))
                + ".png"));
        chooser.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter(
                "PNG (*.png)", "png"));
        // A cancelled chooser returns silently, with no message.
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        try {
            // The notice shows the path of the File that save returns, not the chooser's
            // selection.
            java.io.File target = ReceiptImage.save(image, chooser.getSelectedFile());
            DuoUi.notice(this, AppLocal.getIntString("message.receiptimagesaved")
                    + "\n" + target.getAbsolutePath());
        } catch (Exception e) {
            DuoUi.error(this, AppLocal.getIntString("message.receiptimagefailed")
                    + "\n" + e.getMessage());
        }
    }

    private void copy() {
        try {
            ReceiptImage.copyToClipboard(image);
            DuoUi.notice(this, AppLocal.getIntString("message.receiptimagecopied"));
        } catch (Exception e) {
            DuoUi.error(this, AppLocal.getIntString("message.receiptimagefailed")
                    + "\n" + e.getMessage());
        }
    }
}
