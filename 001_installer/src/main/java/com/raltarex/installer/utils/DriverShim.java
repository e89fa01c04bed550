package com.raltarex.installer.utils;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Lets DriverManager use a JDBC driver that was loaded from a jar by another class loader: every
 * call goes to the wrapped driver.
 */
class DriverShim implements Driver {
	private Driver m_driver;

	DriverShim(Driver driver) {
		m_driver = driver;
	}

	public Connection connect(String url, Properties info) throws SQLException {
		return m_driver.connect(url, info);
	}

	public boolean acceptsURL(String url) throws SQLException {
		return m_driver.acceptsURL(url);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		return m_driver.getPropertyInfo(url, info);
	}

	public int getMajorVersion() {
		return m_driver.getMajorVersion();
	}

	public int getMinorVersion() {
		return m_driver.getMinorVersion();
	}

	public boolean jdbcCompliant() {
		return m_driver.jdbcCompliant();
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return m_driver.getParentLogger();
	}
}
