/*
 * Turns receipt XML into printouts and prints them, logging each print on a real device to the
 * print history. printTicket reads the pending history description, then calls parse, which builds
 * the DOM and hands each ticket element to ticket. ticket makes a printout for the element's
 * printer through the supplied factory and fills it line by line. It uses text for text pieces and
 * item for images and barcodes, and children to walk element children only. parse is static and
 * takes the factory as a function, so it can build printouts for any medium, not only a device.
 */
package com.brivaro.pos.printer;

import com.brivaro.pos.forms.DataLogicSystem;
import com.brivaro.pos.printer.ticket.BasicTicket;
import com.brivaro.pos.ui.DuoPrintLog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Function;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Prints the receipt XML on the till's device:
 * <pre>
 * &lt;output&gt;
 *   &lt;ticket [printer="1"] [copies="1"]&gt;
 *     &lt;line&gt;&lt;text [align="left|center|right"] [length="N"] [bold="true"]&gt;text&lt;/text&gt;...&lt;/line&gt;
 *     &lt;image [base64="true"]&gt;resource name, or base64 PNG&lt;/image&gt;
 *     &lt;barcode type="QR|CODE128|EAN13"&gt;value&lt;/barcode&gt;
 *   &lt;/ticket&gt;
 * &lt;/output&gt;
 * </pre>
 * Images are read from the database resources. Other elements are skipped. Each print on
 * the till's own device is written to the print history.
 */
public class TicketParser {

    /**
     * Used in two ways: its createTicket makes the printouts inside parse, and its describe names
     * each printer in the history entries.
     */
    private final DeviceTicket device;
    private final DataLogicSystem dl;

    public TicketParser(DeviceTicket device, DataLogicSystem dl) {
        this.device = device;
        this.dl = dl;
    }

    /**
     * Prints every ticket of the XML on its device printer. The kind and title given to
     * {@link DuoPrintLog#describe} just before are used for the history.
     */
    public void printTicket(String xml) throws IOException {
        // Read once before parsing, so the history kind and title apply to every ticket of this
        // XML; with no description the entries count as receipts with an empty title.
        String[] desc = DuoPrintLog.takeDescription();
        // Only prints on the till's real device reach the history; for any other device the record
        // calls below are skipped.
        boolean logged = DuoPrintLog.isRealDevice(device);
        String kind = desc == null ? DuoPrintLog.RECEIPT : desc[0];
        String title = desc == null ? "" : desc[1];
        List<BasicTicket> tickets;
        try {
            tickets = parse(xml, dl, device::createTicket);
        } catch (IOException e) {
            // A parse failure prints nothing, so one failed entry is written for the receipt
            // printer "1" with one copy, carrying the parser's message.
            if (logged) {
                DuoPrintLog.record(kind, title, device.describe("1"), 1, false, e.getMessage());
            }
            throw e;
        }
        // Tickets print in document order; the first one to fail is recorded and its exception
        // rethrown, so the tickets after it are not printed.
        for (BasicTicket t : tickets) {
            try {
                t.print();
                if (logged) {
                    DuoPrintLog.record(kind, title, device.describe(t.getPrinter()), t.getCopies(), true, "");
                }
            } catch (IOException e) {
                if (logged) {
                    DuoPrintLog.record(kind, title, device.describe(t.getPrinter()), t.getCopies(),
                            false, e.getMessage());
                }
                throw e;
            }
        }
    }

    /**
     * Reads the tickets of the XML, each into a printout made by {@code make} for its printer.
     */
    public static List<BasicTicket> parse(String xml, DataLogicSystem dl,
            Function<String, BasicTicket> make) throws IOException {
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // A document with a DOCTYPE is refused by the parser; the resulting SAXException
            // reaches the caller as an IOException below.
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // A null input becomes an empty string, which has no root element and so fails as an
            // IOException. Trimming matters because whitespace before an XML declaration is a
            // parse error.
            doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml == null ? "" : xml.trim())));
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException(e.getMessage(), e);
        }
        List<BasicTicket> out = new ArrayList<>();
        Element root = doc.getDocumentElement();
        // Accepts either a lone ticket element as the root or any root whose direct children are
        // tickets; tickets nested deeper are not found.
        if ("ticket".equals(root.getTagName())) {
            out.add(ticket(root, dl, make));
        } else {
            for (Element e : children(root)) {
                if ("ticket".equals(e.getTagName())) {
                    out.add(ticket(e, dl, make));
                }
            }
        }
        return out;
    }

    private static BasicTicket ticket(Element e, DataLogicSystem dl, Function<String, BasicTicket> make) {
        String printer = e.getAttribute("printer");
        // The factory gets "1" when the attribute is empty, while setPrinter gets the raw value
        // and applies its own default and trim.
        BasicTicket t = make.apply(printer.isEmpty() ? "1" : printer);
        t.setPrinter(printer);
        try {
            // A missing copies attribute reads as an empty string and fails to parse, keeping the
            // default of one; zero or negative values are raised to one by setCopies.
            t.setCopies(Integer.parseInt(e.getAttribute("copies").trim()));
        } catch (NumberFormatException ignored) {
            // one copy
        }
        for (Element c : children(e)) {
            switch (c.getTagName()) {
                case "line" -> {
                    BasicTicket.Line line = new BasicTicket.Line();
                    for (Element x : children(c)) {
                        if ("text".equals(x.getTagName())) {
                            // Inside a line, every child that is not text goes to item, so an
                            // image or barcode there fills the same Line as the text pieces. A
                            // line is added even when it ends up empty, and then prints as a blank
                            // row.
                            line.texts.add(text(x));
                        } else {
                            item(x, line, dl);
                        }
                    }
                    t.addLine(line);
                }
                case "image", "barcode" -> {
                    BasicTicket.Line line = new BasicTicket.Line();
                    item(c, line, dl);
                    // A standalone image or barcode adds a line only when item filled it, so an
                    // empty value or an unreadable picture leaves no blank row.
                    if (line.image != null || line.barcode != null) {
                        t.addLine(line);
                    }
                }
                default -> {
                    // display, drawer and other elements have no paper output
                }
            }
        }
        return t;
    }

    private static BasicTicket.Text text(Element x) {
        int length = 0;
        try {
            // A missing or non-numeric length stays 0, meaning the piece keeps its own width;
            // negatives are raised to 0 by the Text constructor.
            length = Integer.parseInt(x.getAttribute("length").trim());
        } catch (NumberFormatException ignored) {
            // the text's own width
        }
        // An absent align attribute comes back as an empty string rather than null, and fit treats
        // any value other than right or center as left.
        return new BasicTicket.Text(x.getTextContent(), x.getAttribute("align"), length,
                "true".equals(x.getAttribute("bold")));
    }

    /** Fills an image or barcode line; an unreadable image leaves the line empty. */
    private static void item(Element x, BasicTicket.Line line, DataLogicSystem dl) {
        // Surrounding whitespace is trimmed, so a barcode value or resource name may be written on
        // its own indented line; an empty value leaves the line untouched.
        String value = x.getTextContent() == null ? "" : x.getTextContent().trim();
        if (value.isEmpty()) {
            return;
        }
        if ("barcode".equals(x.getTagName())) {
            String type = x.getAttribute("type");
            // An empty type gives CODE128, and any given type is upper-cased with the root locale,
            // so "qr" becomes "QR" whatever the default locale is.
            line.barcodeType = type.isEmpty() ? "CODE128" : type.toUpperCase(java.util.Locale.ROOT);
            line.barcode = value;
        } else if ("image".equals(x.getTagName())) {
            BufferedImage img = null;
            if ("true".equals(x.getAttribute("base64"))) {
                try {
                    // The MIME decoder ignores line breaks inside the encoded text. ImageIO.read
                    // returns null for bytes it cannot decode as an image, which leaves image null
                    // just as a decoding exception does.
                    img = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(value)));
                } catch (IOException | IllegalArgumentException ignored) {
                    // not a picture: nothing is printed
                }
            } else if (dl != null) {
                img = dl.getResourceAsImage(value);
                // The logo flag is set only for database resources whose name ends in ".Logo";
                // base64 pictures never count as the logo.
                line.logo = value.endsWith(".Logo");
            }
            line.image = img;
        }
    }

    private static List<Element> children(Element e) {
        List<Element> out = new ArrayList<>();
        // Only element nodes are kept, in document order, so whitespace text and comments between
        // tags never reach the switch in ticket.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                out.add((Element) n);
            }
        }
        return out;
    }
}
