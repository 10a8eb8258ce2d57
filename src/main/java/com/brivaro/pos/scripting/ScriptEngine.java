package com.brivaro.pos.scripting;

/**
 * A script or template language: values are bound by name, then a source
 * text is run against them.
 */
public interface ScriptEngine {

    /** Makes a value visible to the script under the given name. */
    void put(String name, Object value);

    /**
     * Runs the source. A template engine returns the rendered text; a
     * script engine returns the value of the script.
     */
    Object eval(String source) throws ScriptException;
}
