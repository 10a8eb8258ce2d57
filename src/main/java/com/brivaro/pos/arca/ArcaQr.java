package com.brivaro.pos.arca;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.EnumMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Builds ARCA's electronic invoice QR code.
 *
 * <p>The link is {@code https://www.afip.gob.ar/fe/qr/?p=} followed by the
 * base64 of a small JSON object with the field names below.</p>
 */
public final class ArcaQr {

    /** Prefix of the link the QR code points to. */
    private static final String BASE = "https://www.afip.gob.ar/fe/qr/?p=";

    private ArcaQr() {
    }

    /** Builds the full link that goes into the QR code. */
    public static String url(String cuit, InvoiceRequest invoice, String cae) {
        JsonObject json = new JsonObject();
        json.addProperty("ver", 1);
        // Written as yyyy-MM-dd, e.g. 2026-05-31.
        json.addProperty("fecha", DateTimeFormatter.ISO_LOCAL_DATE.format(invoice.date));
        // The CUIT and codAut go in as JSON numbers, not strings. A non-digit value throws
        // NumberFormatException, and issue reports that as authorized-but-no-QR.
        json.addProperty("cuit", Long.parseLong(cuit));
        json.addProperty("ptoVta", invoice.pointOfSale);
        json.addProperty("tipoCmp", invoice.type);
        json.addProperty("nroCmp", invoice.number);
        json.addProperty("importe", invoice.total);
        json.addProperty("moneda", "PES"); // ARCA's code for Argentine pesos
        json.addProperty("ctz", 1);
        json.addProperty("tipoDocRec", invoice.docType);
        json.addProperty("nroDocRec", invoice.docNumber);
        json.addProperty("tipoCodAut", "E"); // E = electronic
        json.addProperty("codAut", Long.parseLong(cae));

        // This is the standard base64 alphabet, which can contain '+', '/' and '=', not the
        // URL-safe one.
        String encoded = Base64.getEncoder().encodeToString(json.toString().getBytes(StandardCharsets.UTF_8));
        return BASE + encoded;
    }

    /**
     * Renders {@code link} as a PNG, base64-encoded, ready to drop into HTML.
     *
     * @param size the side of the code in pixels.
     */
    public static String pngBase64(String link, int size) throws Exception {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // Medium error correction and a one-module quiet zone.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        hints.put(EncodeHintType.MARGIN, 1);

        BitMatrix matrix = new QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, size, size, hints);
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        // One pixel per matrix cell, sized size by size. Set modules are drawn black and the rest
        // white.
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
