/*
 * Runs the TestDBConnection program in a separate JVM against a PostgreSQL database, once with the
 * right password and once with a wrong one, and checks its exit code and console text.
 * testConnection builds the child classpath without the driver jar and then passes that jar's path
 * as the last argument. The connection can therefore succeed only if the program loads the driver
 * from that path itself.
 */
package com.raltarex.installer.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltarex.stubs.ChildJvm;
import com.raltarex.stubs.ChildJvm.Result;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Against the PostgreSQL that .ci/run starts; DB_URL, DB_USER and DB_PASSWORD point elsewhere. The
 * program gets the driver only as a jar path, as the installer hands it.
 */
class TestDBConnectionTest {
	/**
	 * Each setting can be overridden by an environment variable; when unset, it falls back to a
	 * local postgres database with the postgres user and password.
	 */
	private static final String URL = System.getenv().getOrDefault("DB_URL", "jdbc:postgresql://127.0.0.1:5432/postgres");
	private static final String USER = System.getenv().getOrDefault("DB_USER", "postgres");
	private static final String PASSWORD = System.getenv().getOrDefault("DB_PASSWORD", "postgres");

	private static Result testConnection(String password) throws Exception {
		// Finds the file system path of the jar or class folder that holds the driver class,
		// through the code source URL of its protection domain.
		String driverJar = new File(org.postgresql.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// Drops that entry from the test's own classpath. Entries are compared as exact strings,
		// so only an identically written path is removed.
		String withoutDriver = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
				.filter(entry -> !entry.equals(driverJar)).collect(Collectors.joining(File.pathSeparator));
		// Arguments in order: user, password, URL, the literal "PostgreSQL", and the driver jar
		// path.
		return ChildJvm.runWith(List.of("-cp", withoutDriver), "com.raltarex.installer.utils.TestDBConnection", USER, password, URL,
				"PostgreSQL", driverJar);
	}

	@Test
	void connectsWithTheDriverFromTheJarAndReportsAWrongPassword() throws Exception {
		Result ok = testConnection(PASSWORD);
		assertEquals(0, ok.exitCode());
		assertTrue(ok.output().startsWith("Database connection successful"), ok.output());
		// The driver name in the output shows that a driver was loaded and used even though it was
		// left off the classpath.
		assertTrue(ok.output().contains("PostgreSQL JDBC Driver"), ok.output());

		// Appending a suffix always gives a password unlike the real one while user and URL stay
		// the same.
		Result wrong = testConnection(PASSWORD + "-wrong");
		assertEquals("Database connection failed...Please enter the correct data.", wrong.output().trim());
	}
}
