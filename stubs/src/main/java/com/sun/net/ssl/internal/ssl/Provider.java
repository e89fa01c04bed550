/*
 * Stand-in for com.sun.net.ssl.internal.ssl.Provider, the old name of the JDK's SunJSSE provider,
 * which Java 17 no longer has. It is named SunJSSE and holds no services, so Security.addProvider
 * keeps the installed SunJSSE provider.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {
    private static final long serialVersionUID = 1L;

    public Provider() {
        super("SunJSSE", "17", "Stand-in for the old name of the SunJSSE provider");
    }
}
