/*
 * Hands out ScriptEngine objects chosen by a name, backed by either Velocity or BeanShell. Each
 * call builds a fresh wrapper with its own bindings, so values put into one engine never reach
 * another. The Velocity wrappers all share one lazily started VelocityEngine, while each BeanShell
 * wrapper owns its own interpreter. Both wrappers turn library errors into ScriptException, so
 * callers handle one exception type.
 */
package com.brivaro.pos.scripting;

import java.io.StringWriter;
import java.util.Locale;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

import bsh.EvalError;
import bsh.Interpreter;

/**
 * Makes script engines by name: {@code "velocity"} renders Velocity
 * templates (receipts), {@code "beanshell"} runs BeanShell scripts (the menu).
 */
public final class ScriptFactory {

    public static final String VELOCITY = "velocity";
    public static final String BEANSHELL = "beanshell";

    /** One Velocity runtime serves every template; it is thread-safe once set up. */
    private static VelocityEngine velocity;

    private ScriptFactory() {
    }

    /** A new engine with no bindings. */
    public static ScriptEngine getScriptEngine(String name) throws ScriptException {
        // Case and surrounding spaces are ignored, so " Velocity " picks Velocity; null becomes an
        // empty name and falls through to the unknown-engine exception.
        String n = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        if (VELOCITY.equals(n)) {
            return new Velocity(velocity());
        } else if (BEANSHELL.equals(n)) {
            return new BeanShell();
        }
        throw new ScriptException("Unknown script engine: " + name);
    }

    /**
     * Synchronized so two first callers cannot both start a runtime and one of them be lost.
     */
    private static synchronized VelocityEngine velocity() throws ScriptException {
        if (velocity == null) {
            try {
                VelocityEngine engine = new VelocityEngine();
                engine.init();
                // The field is set only after init succeeds, so a failed start leaves it null and
                // the next call tries again.
                velocity = engine;
            } catch (RuntimeException e) {
                throw new ScriptException("Velocity could not start: " + e.getMessage(), e);
            }
        }
        return velocity;
    }

    /** Velocity templates: eval returns the rendered text. */
    private static final class Velocity implements ScriptEngine {

        private final VelocityEngine engine;
        private final VelocityContext context = new VelocityContext();

        Velocity(VelocityEngine engine) {
            this.engine = engine;
        }

        @Override
        public void put(String name, Object value) {
            context.put(name, value);
        }

        @Override
        public Object eval(String source) throws ScriptException {
            StringWriter out = new StringWriter();
            try {
                // The third argument is only the name under which Velocity reports this template;
                // the bindings come from this wrapper's own context.
                engine.evaluate(context, out, "template", source);
            } catch (RuntimeException e) {
                throw new ScriptException("Template failed: " + e.getMessage(), e);
            }
            return out.toString();
        }
    }

    /** BeanShell scripts: eval returns the script's value. */
    private static final class BeanShell implements ScriptEngine {

        private final Interpreter interpreter = new Interpreter();

        @Override
        public void put(String name, Object value) {
            // The interface gives put no checked exception, so a binding error leaves as an
            // unchecked IllegalArgumentException.
            try {
                interpreter.set(name, value);
            } catch (EvalError e) {
                throw new IllegalArgumentException("Cannot bind " + name + ": " + e.getMessage(), e);
            }
        }

        @Override
        public Object eval(String source) throws ScriptException {
            try {
                return interpreter.eval(source);
            } catch (EvalError e) {
                throw new ScriptException("Script failed: " + e.getMessage(), e);
            } catch (RuntimeException e) {
                throw new ScriptException("Script failed: " + e.getMessage(), e);
            }
        }
    }
}
