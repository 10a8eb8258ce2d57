/*
 * Checked exception for failures talking to the web shop; both constructors pass the message, and
 * the cause when given, straight to Exception.
 */
package com.brivaro.pos.online;

/**
 * A problem talking to the web shop. The message is shown to the cashier as
 * it is, so it says what went wrong in plain words (with "HTTP nnn" when the
 * shop answered with an error).
 */
public class OnlineException extends Exception {

    private static final long serialVersionUID = 1L;

    public OnlineException(String message) {
        super(message);
    }

    public OnlineException(String message, Throwable cause) {
        super(message, cause);
    }
}
