/*
 * Checked exception whose message is shown exactly as built, so callers write it in full; the
 * optional cause keeps the underlying failure.
 */
package com.brivaro.pos.arca;

/**
 * A problem talking to ARCA: a missing setting, a refused login, a rejected
 * invoice or a network failure. The message is shown to the cashier as is.
 */
public class ArcaException extends Exception {

    private static final long serialVersionUID = 1L;

    public ArcaException(String message) {
        super(message);
    }

    public ArcaException(String message, Throwable cause) {
        super(message, cause);
    }
}
