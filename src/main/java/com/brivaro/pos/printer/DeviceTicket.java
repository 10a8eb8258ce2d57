package com.brivaro.pos.printer;

import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.forms.AppProperties;
import com.brivaro.pos.printer.ticket.BasicTicket;
import com.brivaro.pos.sales.ReceiptImage;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.print.PrintService;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The receipt device of this till. Each device printer (1 is the receipt printer, 2 to 6 the
 * kitchen printers) is chosen by a setting:
 * <ul>
 * <li>{@code machine.printer} (and {@code machine.printer.2} ... {@code .6}, which fall back to
 * the receipt printer) holds the output kind, optionally followed by a colon and its parameter:
 * {@code screen}, {@code printer:<name>} (a printer name, "(Default)" or "(Show dialog)"),
 * {@code file:<path>}, {@code serial:<port>} or {@code Not defined}.</li>
 * <li>Without a parameter the file output writes to {@code machine.printer.file}, or to
 * {@code receipts.txt} in the home folder.</li>
 * </ul>
 * The file output appends the printed rows, followed by an empty row, to the file.
 */
public class DeviceTicket {

    /** The setting of the receipt printer; kitchen printers add ".2" to ".6". */
    public static final String KEY = "machine.printer";

    public static final String SCREEN = "screen";
    public static final String PRINTER = "printer";
    public static final String FILE = "file";
    public static final String SERIAL = "serial";
    public static final String NONE = "Not defined";

    private final AppProperties props;

    public DeviceTicket(AppProperties props) {
        this.props = props;
    }

    /** The setting text of a device printer, with the kitchen printers falling back to 1. */
    private String setting(String printer) {
        String v = "1".equals(printer) ? null : props.getProperty(KEY + "." + printer);
        if (v == null || v.trim().isEmpty()) {
            v = props.getProperty(KEY);
        }
        return v == null || v.trim().isEmpty() ? SCREEN : v.trim();
    }

    /** The output kind of a device printer: screen, printer, file, serial or "Not defined". */
    public String kindOf(String printer) {
        String v = setting(printer);
        int colon = v.indexOf(':');
        return colon < 0 ? v : v.substring(0, colon);
    }

    /** The parameter of a device printer's output: a printer name, a file or a port. */
    public String paramOf(String printer) {
        String v = setting(printer);
        int colon = v.indexOf(':');
        String p = colon < 0 ? "" : v.substring(colon + 1).trim();
        if (p.isEmpty() && FILE.equals(kindOf(printer))) {
            String f = props.getProperty(KEY + ".file");
            p = f == null || f.trim().isEmpty()
                    ? new File(System.getProperty("user.home"), "receipts.txt").getPath() : f.trim();
        }
        if (p.isEmpty() && PRINTER.equals(kindOf(printer))) {
            p = "(Default)";
        }
        return p;
    }

    /** A short description of where a device printer prints, for the print history. */
    public String describe(String printer) {
        String p = paramOf(printer);
        return p.isEmpty() ? kindOf(printer) : kindOf(printer) + ": " + p;
    }

    /** An empty printout that goes to the given device printer when printed. */
    public BasicTicket createTicket(String printer) {
        String key = printer == null || printer.trim().isEmpty() ? "1" : printer.trim();
        return new BasicTicket() {
            @Override
            public void print() throws IOException {
                output(key, this);
            }
        };
    }

    private void output(String printer, BasicTicket ticket) throws IOException {
        String kind = kindOf(printer);
        String param = paramOf(printer);
        try {
            switch (kind) {
                case FILE -> {
                    try (OutputStream out = new FileOutputStream(param, true)) {
                        for (int i = 0; i < ticket.getCopies(); i++) {
                            out.write(text(ticket).getBytes(StandardCharsets.UTF_8));
                        }
                    }
                }
                case SERIAL -> {
                    try (OutputStream out = new FileOutputStream(param)) {
                        for (int i = 0; i < ticket.getCopies(); i++) {
                            out.write(text(ticket).getBytes(StandardCharsets.UTF_8));
                        }
                    }
                }
                case PRINTER -> paper(ticket, param);
                case SCREEN -> screen(ticket);
                default -> throw new IOException(AppLocal.getIntString("message.printernotdefined"));
            }
        } catch (RuntimeException e) {
            // a headless till or a refused print service
            throw new IOException(e.getMessage() == null ? e.toString() : e.getMessage(), e);
        }
    }

    /** The rows of a printout, each ending in a new line, and an empty row after them. */
    private static String text(BasicTicket ticket) {
        StringBuilder b = new StringBuilder();
        for (String row : ticket.rows()) {
            b.append(row).append('\n');
        }
        return b.append('\n').toString();
    }

    /** Shows the printout as a picture in a window of its own. */
    private static void screen(BasicTicket ticket) {
        BufferedImage image = ReceiptImage.image(ticket);
        SwingUtilities.invokeLater(() -> {
            JDialog d = new JDialog((java.awt.Frame) null, AppLocal.getIntString("ui.receipt.preview"));
            JLabel paper = new JLabel(new ImageIcon(image.getScaledInstance(
                    image.getWidth() / 2, image.getHeight() / 2, java.awt.Image.SCALE_SMOOTH)));
            JScrollPane scroll = new JScrollPane(paper);
            scroll.getVerticalScrollBar().setUnitIncrement(24);
            d.setContentPane(scroll);
            d.setSize(image.getWidth() / 2 + 40, Math.min(image.getHeight() / 2 + 60, 800));
            d.setLocationRelativeTo(null);
            d.setVisible(true);
        });
    }

    /** Prints the printout's picture on a printer, scaled to the paper width. */
    private static void paper(BasicTicket ticket, String name) throws IOException {
        BufferedImage image = ReceiptImage.image(ticket);
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setCopies(ticket.getCopies());
        job.setPrintable(new Printable() {
            @Override
            public int print(Graphics g, PageFormat pf, int page) {
                double scale = pf.getImageableWidth() / image.getWidth();
                double pageHeight = pf.getImageableHeight() / scale;
                if (page * pageHeight >= image.getHeight()) {
                    return NO_SUCH_PAGE;
                }
                Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g2.translate(pf.getImageableX(), pf.getImageableY());
                g2.scale(scale, scale);
                g2.translate(0, -page * pageHeight);
                g2.drawImage(image, 0, 0, null);
                return PAGE_EXISTS;
            }
        });
        try {
            if ("(Show dialog)".equals(name)) {
                if (!job.printDialog()) {
                    return;
                }
            } else if (!"(Default)".equals(name)) {
                PrintService chosen = null;
                for (PrintService s : PrinterJob.lookupPrintServices()) {
                    if (s.getName().equalsIgnoreCase(name)) {
                        chosen = s;
                    }
                }
                if (chosen == null) {
                    throw new IOException(AppLocal.getIntString("message.printernotfound", name));
                }
                job.setPrintService(chosen);
            }
            job.print();
        } catch (PrinterException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
