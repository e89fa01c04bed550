/*
 * Checks from the command line whether a database can be reached with a JDBC driver loaded from a
 * given jar file. main hands its five arguments to testConnection, which picks a driver class from
 * words in the type text and calls getJDBCConnection. That method loads the driver through a new
 * class loader for the jar, registers it through DriverShim and asks DriverManager for a
 * connection. The outcome is printed to standard output and the connection is closed; main exits
 * with 0 after the test, whether it succeeded or failed.
 */
package com.raltarex.installer.utils;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;

/** ###################################################################### This class is for the test connection to
 * Database ###################################################################### */
public class TestDBConnection {

    /** Tries to connect to the database and prints the result.
     *
     * @param adminUserName database user
     * @param adminPasswd   database password
     * @param url           JDBC URL
     * @param type          database type
     * @param jarfileName   path of the JDBC driver jar */
    public void testConnection(String adminUserName, String adminPasswd, String url, String type,
                               String jarfileName) {
        String oracleDBDriver = "oracle.jdbc.driver.OracleDriver";
        String mssqlDBDriver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        String pgDBDriver = "org.postgresql.Driver";
        String errorText = null;
        Connection con = null;
        String dbDriver = null;

        // Matching is case-sensitive substring matching and the checks run in order, so the last
        // match wins; no match leaves dbDriver null.
        if (type.contains("Oracle")) {
            dbDriver = oracleDBDriver;
        }

        if (type.contains("PostgreSQL")) {
            dbDriver = pgDBDriver;
        }

        if (type.contains("SQL Server")) {
            dbDriver = mssqlDBDriver;
        }

        try {
            con = getJDBCConnection(jarfileName, dbDriver, url, adminUserName, adminPasswd);

            // A null connection means getJDBCConnection could not load the driver or connect, and
            // is reported as the failure message.
            if (con != null) {

                // Print Connection details
                DatabaseMetaData meta = con.getMetaData();

                errorText = "Database connection successful \n" + meta.getDriverName() + " "
                        + meta.getDriverVersion();
                System.out.println(errorText);
            } else {
                errorText = "Database connection failed...Please enter the correct data.";
                System.out.println(errorText);
            }

        } catch (SQLException e) {

        } finally {
            // The finally block closes the connection whether or not reading the metadata
            // succeeded.
            try {
                if (null != con) {
                    con.close();
                }
            } catch (SQLException e) {
            }
        }

    }

    /**
     * Loads the JDBC driver from the given jar and opens a connection.
     *
     * @return the connection, or null if it could not be opened
     */
    public Connection getJDBCConnection(String dbJarFileName,
                                        String dbDriver,
                                        String dbJdbcUrl,
                                        String adminUser,
                                        String adminPwd) {

        URL jarUrl = null;
        URLClassLoader ucl = null;
        Connection con = null;

        try {
            File jdbcFileName = new File(dbJarFileName);
            jarUrl = jdbcFileName.toURL();
            ucl = new URLClassLoader(new URL[] { jarUrl });

            Driver d = (Driver) Class.forName(dbDriver, true, ucl).newInstance();

            // The driver is registered wrapped in DriverShim rather than directly, because
            // DriverManager only hands out drivers whose class is visible to the caller's class
            // loader, and the jar-loaded class is not.
            DriverManager.registerDriver(new DriverShim(d));
        } catch (ClassNotFoundException e) {
        } catch (Exception e) {
        }

        try {
            // This is tried even when loading the driver failed, so a driver already registered
            // can still serve the URL; a failure here returns null.
            con = DriverManager.getConnection(dbJdbcUrl, adminUser, adminPwd);
        } catch (SQLException e) {
        }

        return con;
    }

    public static void main(String[] args) {
        TestDBConnection connection = new TestDBConnection();
        // Arguments are user name, password, JDBC URL, database type text and driver jar path, in
        // that order.
        String adminUserName = args[0];
        String adminPasswd = args[1];
        String url = args[2];
        String type = args[3];
        String jarfileName = args[4];

        if ((null != adminUserName) && (null != adminPasswd) && (null != url) && (null != type)
                && (null != jarfileName)) {
            connection.testConnection(adminUserName, adminPasswd, url, type, jarfileName);
            System.exit(0);
        } else {
            System.exit(1);
        }
    }
}
