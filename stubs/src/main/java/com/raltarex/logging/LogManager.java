/*
 * Stand-in for the installer framework's LogManager: hands out a console logger named after the
 * class.
 */
package com.raltarex.logging;

public final class LogManager {
    private LogManager() {
    }

    public static ILogger getLogger(Class<?> forClass) {
        return new StdOutLogger(forClass.getName());
    }
}
