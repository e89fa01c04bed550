/*
 * Stand-in for the configuration utility's ConfigStoreException: the configuration store could
 * not be read or written.
 */
package com.raltarex.internal.installer.idm.ldap;

public class ConfigStoreException extends Exception {
    private static final long serialVersionUID = 1L;

    public ConfigStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
