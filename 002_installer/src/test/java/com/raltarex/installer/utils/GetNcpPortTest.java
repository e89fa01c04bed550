/*
 * Runs GetNcpPort in a child JVM against the shared IdentityVaultFixture directory server and
 * checks that it prints the fixture's NCP port. The trust store system properties let the child
 * JVM accept the fixture's certificate for its TLS connection. The program runs once with a sixth
 * argument and once without, and both runs must print the same port.
 */
package com.raltarex.installer.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raltarex.stubs.ChildJvm;
import com.raltarex.stubs.ChildJvm.Result;
import com.raltarex.stubs.IdentityVaultFixture;

import java.util.List;

import org.junit.jupiter.api.Test;

/** 002's own GetNcpPort, against the Identity Vault stand-in. */
class GetNcpPortTest {
	@Test
	void printsThePortOfTheServersNetworkAddress() throws Exception {
		IdentityVaultFixture idv = IdentityVaultFixture.shared();
		// Arguments: host, port, admin DN, admin password, a log file path inside the fixture
		// folder, and an extra sixth value.
		Result result = ChildJvm.runWith(List.of("-Djavax.net.ssl.trustStore=" + idv.truststore, "-Djavax.net.ssl.trustStorePassword=changeit"),
				"com.raltarex.installer.utils.GetNcpPort", IdentityVaultFixture.HOST, idv.port(), IdentityVaultFixture.ADMIN_DN,
				IdentityVaultFixture.ADMIN_PASSWORD, idv.dir.resolve("ncp.log").toString(), "unused");
		assertEquals(IdentityVaultFixture.NCP_PORT, result.output().trim());

		// The same call without the sixth argument must still print the same port.
		Result fiveArguments = ChildJvm.runWith(List.of("-Djavax.net.ssl.trustStore=" + idv.truststore, "-Djavax.net.ssl.trustStorePassword=changeit"),
				"com.raltarex.installer.utils.GetNcpPort", IdentityVaultFixture.HOST, idv.port(), IdentityVaultFixture.ADMIN_DN,
				IdentityVaultFixture.ADMIN_PASSWORD, idv.dir.resolve("ncp.log").toString());
		assertEquals(IdentityVaultFixture.NCP_PORT, fiveArguments.output().trim());
	}
}
