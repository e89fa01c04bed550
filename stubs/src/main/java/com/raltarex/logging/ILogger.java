/*
 * Stand-in for the installer framework's logger interface, with the calls that the config-update
 * programs make.
 */
package com.raltarex.logging;

public interface ILogger {
    void setDebugLevel();

    void info(String message);

    void debug(String message);
}
