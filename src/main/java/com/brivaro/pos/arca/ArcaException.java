package com.brivaro.pos.arca;

/**
 * A problem talking to ARCA: a missing setting, a refused login, a rejected
 * invoice or a network failure. The message is shown to the cashier as is.
 */
public class ArcaException extends Exception {

    private static final long serialVersionUID = 1L;

    /** The invoice ARCA authorized before the problem, or {@code null} when it authorized none. */
    public final transient ArcaService.Issued issued;

    public ArcaException(String message) {
        this(message, null, null);
    }

    public ArcaException(String message, Throwable cause) {
        this(message, cause, null);
    }

    public ArcaException(String message, Throwable cause, ArcaService.Issued issued) {
        super(message, cause);
        this.issued = issued;
    }
}
