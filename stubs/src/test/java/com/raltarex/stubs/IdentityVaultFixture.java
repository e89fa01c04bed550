package com.raltarex.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper: one Identity Vault stand-in for the whole test run, started as the README starts it,
 * on free ports, with certificates from stubs/make-certs.sh and the entries of stubs/seed.ldif.
 */
public final class IdentityVaultFixture {
    public static final String HOST = "127.0.0.1";
    public static final String ADMIN_DN = "cn=admin,ou=sa,o=system";
    public static final String ADMIN_PASSWORD = "secret";
    public static final String STORE_PASSWORD = "changeit";
    public static final String NCP_PORT = "524";

    private static IdentityVaultFixture shared;

    public final Path dir;
    public final Path truststore;
    public final int ldapsPort;
    public final int ldapPort;

    private IdentityVaultFixture(Path dir, int ldapsPort, int ldapPort) {
        this.dir = dir;
        this.truststore = dir.resolve("truststore.p12");
        this.ldapsPort = ldapsPort;
        this.ldapPort = ldapPort;
    }

    public static synchronized IdentityVaultFixture shared() throws IOException, InterruptedException {
        if (shared == null) {
            Path stubs = Path.of("").toAbsolutePath().getParent().resolve("stubs");
            Path dir = Files.createTempDirectory("identity-vault");
            Process certs = new ProcessBuilder("bash", stubs.resolve("make-certs.sh").toString(), dir.toString(), STORE_PASSWORD)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (certs.waitFor() != 0) {
                throw new IllegalStateException("make-certs.sh failed");
            }
            Process server = ChildJvm.start(List.of(), "com.raltarex.stubs.IdentityVault", "0", "0",
                    dir.resolve("server.p12").toString(), STORE_PASSWORD, stubs.resolve("seed.ldif").toString(), "o=system", "cn=Security");
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            Matcher ports = Pattern.compile("LDAPS port (\\d+), LDAP port (\\d+)").matcher(String.valueOf(line));
            if (!ports.find()) {
                throw new IllegalStateException("The Identity Vault stand-in did not start: " + line);
            }
            shared = new IdentityVaultFixture(dir, Integer.parseInt(ports.group(1)), Integer.parseInt(ports.group(2)));
        }
        return shared;
    }

    public String port() {
        return String.valueOf(ldapsPort);
    }
}
