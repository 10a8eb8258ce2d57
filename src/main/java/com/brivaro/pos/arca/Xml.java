/*
 * Parses answers into DOM documents with a namespace-aware parser that refuses DOCTYPE
 * declarations, then finds values by local name in any namespace. escape works in the other
 * direction, preparing text to be placed inside XML.
 */
package com.brivaro.pos.arca;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Small XML helpers for the SOAP answers of ARCA. Elements are looked up by
 * their local name, so the namespace prefixes the services use do not matter.
 */
final class Xml {

    private Xml() {}

    /** Parses a document with namespaces on and external entities off. */
    static Document parse(String text) throws ArcaException {
        if (text == null) {
            // A null body becomes an ArcaException rather than a parser error.
            throw new ArcaException("Empty answer from ARCA");
        }
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            // Secure processing limits entity handling, and the disallow-doctype feature makes any
            // document containing a DOCTYPE fail, which surfaces as an unreadable answer.
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.setXIncludeAware(false);
            f.setExpandEntityReferences(false);
            return f.newDocumentBuilder().parse(new InputSource(new StringReader(text)));
        } catch (Exception e) {
            // Setup failures and parse failures both end up here, with the parser's own message.
            throw new ArcaException("Unreadable answer from ARCA: " + e.getMessage(), e);
        }
    }

    /** Text of the first element below {@code scope} with that local name, or null. */
    static String text(Node scope, String localName) {
        List<Element> found = all(scope, localName);
        // Takes the first match in document order at any depth. getTextContent joins the text of
        // all descendants, so an element with children gives their text run together.
        return found.isEmpty() ? null : found.get(0).getTextContent();
    }

    /** Every element below {@code scope} with that local name, in document order. */
    static List<Element> all(Node scope, String localName) {
        NodeList nodes;
        // Only documents and elements can be searched; the wildcard namespace lets one local name
        // match whatever prefix the service used.
        if (scope instanceof Document) {
            nodes = ((Document) scope).getElementsByTagNameNS("*", localName);
        } else if (scope instanceof Element) {
            nodes = ((Element) scope).getElementsByTagNameNS("*", localName);
        } else {
            // Any other node, null included, gives an empty list rather than an error.
            return new ArrayList<>();
        }
        // Copied into a list because a DOM NodeList is live and has no iterator.
        List<Element> out = new ArrayList<>(nodes.getLength());
        for (int i = 0; i < nodes.getLength(); i++) {
            out.add((Element) nodes.item(i));
        }
        return out;
    }

    /** Escapes text for use inside an element or attribute. */
    static String escape(String text) {
        if (text == null) {
            // Null escapes to empty text.
            return "";
        }
        StringBuilder out = new StringBuilder(text.length() + 16);
        // One pass over the characters, so an ampersand produced by an earlier replacement is
        // never escaped twice: a<b & 'c' becomes a&lt;b &amp; &apos;c&apos;.
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
