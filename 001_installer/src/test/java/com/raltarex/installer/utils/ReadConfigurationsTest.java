/*
 * Runs ReadConfigurations and ReadRptConfigurations in child JVMs on a backup folder that holds
 * tomcat/conf/server.xml, then checks the keys they write into silent.properties. Before each test
 * the backup is rebuilt with a user application data source, a message broker resource, a
 * reporting data source and two connectors. The KEPT key checks that properties already in the
 * file survive the update.
 */
package com.raltarex.installer.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raltarex.stubs.ChildJvm;
import com.raltarex.stubs.TestFiles;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ReadConfigurations and ReadRptConfigurations read a backed up tomcat server.xml into the silent
 * properties file.
 */
class ReadConfigurationsTest {
	@TempDir
	Path backup;

	private Path silent;

	@BeforeEach
	void writeBackup() throws Exception {
		// The programs are given the backup root and read server.xml below tomcat/conf.
		Path conf = Files.createDirectories(backup.resolve("tomcat/conf"));
		Files.writeString(conf.resolve("server.xml"), "<Server><GlobalNamingResources>"
				+ "<Resource name=\"shared/IDMUADataSource\" url=\"jdbc:postgresql://dbhost:5432/idmuserappdb\" username=\"idmadmin\""
				+ " driverClassName=\"org.postgresql.Driver\"/>"
				+ "<Resource name=\"jms/ConnectionFactory\" brokerURL=\"tcp://mqhost:61716\"/>"
				+ "<Resource name=\"shared/IDMRPTCfgDataSource\" url=\"jdbc:postgresql://rpthost:5433/idmrptdb\"/>"
				+ "</GlobalNamingResources><Service name=\"Catalina\"><Connector port=\"8180\"/>"
				+ "<Connector port=\"8543\" SSLEnabled=\"true\"/></Service></Server>");
		silent = Files.writeString(backup.resolve("silent.properties"), "KEPT=yes\n");
	}

	@Test
	void readConfigurationsFillsTheUserApplicationKeys() throws Exception {
		ChildJvm.run("com.raltarex.installer.utils.ReadConfigurations", backup.toString(), silent.toString());

		Properties props = TestFiles.properties(silent);
		assertEquals("yes", props.getProperty("KEPT"));
		// Both port keys get 8543 from the connector with SSLEnabled, not 8180.
		assertEquals("8543", props.getProperty("TOMCAT_HTTPS_PORT"));
		assertEquals("8543", props.getProperty("UA_SERVER_SSL_PORT"));
		assertEquals("org.postgresql.Driver", props.getProperty("UA_DB_DRIVER"));
		assertEquals("\"jdbc:postgresql://dbhost:5432/idmuserappdb\"", props.getProperty("UA_DB_CONNECTION_URL"));
		assertEquals("\"idmadmin\"", props.getProperty("UA_WFE_DATABASE_USER"));
		assertEquals("postgres", props.getProperty("UA_WFE_DB_PLATFORM_OPTION"));
		assertEquals("dbhost", props.getProperty("UA_WFE_DB_HOST"));
		assertEquals("5432", props.getProperty("UA_WFE_DB_PORT"));
		assertEquals("mqhost", props.getProperty("ACTIVEMQ_SERVER_HOST"));
		assertEquals("61716", props.getProperty("ACTIVEMQ_SERVER_TCP_PORT"));
	}

	@Test
	void readRptConfigurationsFillsTheReportingKeys() throws Exception {
		ChildJvm.run("com.raltarex.installer.utils.ReadRptConfigurations", backup.toString(), silent.toString(), "old");

		Properties props = TestFiles.properties(silent);
		assertEquals("yes", props.getProperty("KEPT"));
		assertEquals("8543", props.getProperty("RPT_TOMCAT_HTTPS_PORT"));
		assertEquals("\"jdbc:postgresql://rpthost:5433/idmrptdb\"", props.getProperty("RPT_DATABASE_CONNECTION_URL"));
		assertEquals("postgres", props.getProperty("RPT_DATABASE_PLATFORM_OPTION"));
		assertEquals("rpthost", props.getProperty("RPT_DATABASE_HOST"));
		assertEquals("5433", props.getProperty("RPT_DATABASE_PORT"));
		// The database name is the part of the reporting URL after the port, idmrptdb.
		assertEquals("idmrptdb", props.getProperty("RPT_DATABASE_NAME"));
	}
}
