/*
 * Stand-in for the Identity Vault, the LDAP directory that the installer programs talk to. It hands
 * the work to UnboundID's in-memory directory server: no schema checking, the given base DNs,
 * entries from a seed LDIF (an entry with the empty DN gives the root DSE's extra attributes, such
 * as dsaName), simple binds against userPassword, an LDAPS listener with the keystore's key and
 * chain and a clear LDAP listener, both on 127.0.0.1. A port of 0 takes a free one; the line printed
 * once it listens names both ports. It runs until stopped.
 *
 * Usage: IdentityVault ldapsPort ldapPort serverKeystore keystorePassword seedLdif baseDN...
 */
package com.raltarex.stubs;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldif.LDIFException;
import com.unboundid.ldif.LDIFReader;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class IdentityVault {
    private IdentityVault() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 6) {
            System.err.println("Usage: com.raltarex.stubs.IdentityVault <LDAPS port> <LDAP port> <server keystore> <keystore password> <seed LDIF> <base DN>...");
            System.exit(1);
        }
        InMemoryDirectoryServer server = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2], args[3], args[4],
                Arrays.copyOfRange(args, 5, args.length));
        System.out.println("Identity Vault stand-in listening on 127.0.0.1: LDAPS port " + server.getListenPort("LDAPS")
                + ", LDAP port " + server.getListenPort("LDAP"));
        Thread.currentThread().join();
    }

    static InMemoryDirectoryServer start(int ldapsPort, int ldapPort, String keystore, String keystorePassword, String seedLdif,
            String[] baseDNs) throws LDAPException, LDIFException, IOException, GeneralSecurityException {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDNs);
        config.setSchema(null);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(keystore, keystorePassword.toCharArray(), "PKCS12", null), null);
        config.setListenerConfigs(
                InMemoryListenerConfig.createLDAPSConfig("LDAPS", loopback, ldapsPort, ssl.createSSLServerSocketFactory(), null),
                InMemoryListenerConfig.createLDAPConfig("LDAP", loopback, ldapPort, null));

        List<Entry> entries = new ArrayList<>();
        try (LDIFReader reader = new LDIFReader(seedLdif)) {
            for (Entry entry = reader.readEntry(); entry != null; entry = reader.readEntry()) {
                if (entry.getParsedDN().isNullDN()) {
                    config.setCustomRootDSEAttributes(new ArrayList<>(entry.getAttributes()));
                } else {
                    entries.add(entry);
                }
            }
        }
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        for (Entry entry : entries) {
            server.add(entry);
        }
        server.startListening();
        return server;
    }
}
