package com.raltarex.installer.logging;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Logging for the installer utilities. Each message is one timestamped line with its level,
 * appended to the log file when one is set and shown on the console when asked. Before init,
 * messages go to the console only.
 */
public final class Log {
	private static String m_logFile = null;
	private static boolean m_console = true;

	private Log() {
	}

	/**
	 * @param logFile file to append to; null or empty writes no file
	 * @param console true to show the messages on the console too
	 */
	public static void init(String logFile, boolean console) {
		m_logFile = logFile;
		m_console = console;
	}

	public static void info(String message) {
		write("INFO", message, null);
	}

	public static void warning(String message) {
		write("WARNING", message, null);
	}

	public static void error(String message) {
		write("ERROR", message, null);
	}

	public static void error(String message, Throwable t) {
		write("ERROR", message, t);
	}

	private static synchronized void write(String level, String message, Throwable t) {
		StringWriter text = new StringWriter();
		PrintWriter out = new PrintWriter(text);
		out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + level + " " + message);
		if (t != null) {
			t.printStackTrace(out);
		}
		out.flush();

		if (m_console) {
			System.out.print(text);
		}
		if (m_logFile != null && !m_logFile.isEmpty()) {
			try (FileWriter writer = new FileWriter(m_logFile, true)) {
				writer.write(text.toString());
			} catch (IOException e) {
				System.err.println("Could not write to the log file " + m_logFile + ": " + e.getMessage());
			}
		}
	}
}
