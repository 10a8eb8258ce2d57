/*
 * A checked exception for script and template failures; the second constructor keeps the
 * underlying library error as its cause.
 */
package com.brivaro.pos.scripting;

/** A script or template that could not be set up or run. */
public class ScriptException extends Exception {

    private static final long serialVersionUID = 1L;

    public ScriptException(String message) {
        super(message);
    }

    public ScriptException(String message, Throwable cause) {
        super(message, cause);
    }
}
