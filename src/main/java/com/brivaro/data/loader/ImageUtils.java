/*
 * Turns a stored byte array in the java.util.Properties XML format into Properties, and answers
 * null both when there is no data and when the data cannot be read.
 */
package com.brivaro.data.loader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Properties;

/** Helpers for the binary columns of the database. */
public final class ImageUtils {

    private ImageUtils() {
    }

    /**
     * Reads a properties blob in the XML properties format, such as a
     * product's ATTRIBUTES column.
     *
     * @return the properties, or null when there is no data or it cannot be read
     */
    public static Properties readProperties(byte[] data) {
        // An empty array is treated like a missing one.
        if (data == null || data.length == 0) {
            return null;
        }
        Properties p = new Properties();
        try {
            // A format error arrives as InvalidPropertiesFormatException, which is an IOException,
            // so malformed data also ends in null.
            p.loadFromXML(new ByteArrayInputStream(data));
            return p;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }
}
