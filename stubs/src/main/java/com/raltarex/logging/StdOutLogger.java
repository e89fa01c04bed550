/*
 * Stand-in for the installer framework's console logger: prints "[name] message" to standard
 * output; debug lines only after setDebugLevel.
 */
package com.raltarex.logging;

public class StdOutLogger implements ILogger {
    private final String name;
    private boolean debug = false;

    public StdOutLogger(String name) {
        this.name = name;
    }

    public void setDebugLevel() {
        debug = true;
    }

    public void info(String message) {
        System.out.println("[" + name + "] " + message);
    }

    public void debug(String message) {
        if (debug) {
            info(message);
        }
    }
}
