/*
 * Fixes the decimals limit at two, so the filter refuses a third digit after the point.
 */
package com.brivaro.editor;

/**
 * An editor for a money amount that cannot be negative: at most two
 * digits after the point.
 */
public class JEditorCurrencyPositive extends JEditorDoublePositive {

    public JEditorCurrencyPositive() {
        super(2);
    }
}
