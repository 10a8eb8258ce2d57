package com.brivaro.pos.printer.ticket;

import java.awt.image.BufferedImage;

/**
 * A receipt logo image, drawn at nominal {@value #WIDTH_MM} x {@value #HEIGHT_MM} mm on paper.
 */
public final class LogoImage extends BufferedImage {

    /** Nominal logo width on paper, millimetres. */
    public static final double WIDTH_MM = 40.0;
    /** Nominal logo height on paper, millimetres. */
    public static final double HEIGHT_MM = 20.0;

    /**
     * TYPE_INT_RGB has no alpha channel, so every pixel of the logo is opaque.
     */
    public LogoImage(int w, int h) {
        super(w, h, BufferedImage.TYPE_INT_RGB);
    }
}
