/*
 * Plain checked exception with the four standard constructors, so callers must catch or declare
 * it; the thrower chooses the message.
 */
package com.brivaro.basic;

/**
 * A checked failure of the data layer or of a page, carrying a message
 * that can be shown to the user.
 */
public class BasicException extends Exception {

    private static final long serialVersionUID = 1L;

    public BasicException() {
        super();
    }

    public BasicException(String message) {
        super(message);
    }

    public BasicException(String message, Throwable cause) {
        super(message, cause);
    }

    public BasicException(Throwable cause) {
        super(cause);
    }
}
