/*
 * A thread that drains an input stream line by line until end of stream. When a schema file name
 * was supplied, each line goes to InstallationUtil.logToSchemaFile; otherwise it is prefixed with
 * the type and written to the named log.
 */
package com.raltarex.installer.configupdate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * This class handles spaning off a separate thread that reads from the error output, etc... to prevent a blocked stream problem
 * 
 *
 */
class StreamGobbler extends Thread {
	InputStream is;
	String type;
	String logName;
	String classNameForLogFile;
	String schemaFile = null;

	StreamGobbler(InputStream is, String type, String logName, String classNameForLogName, String schemaFileName) {
		this.is = is;
		this.type = type;
		this.logName = logName;
		this.classNameForLogFile = classNameForLogName;
		this.schemaFile = schemaFileName; 
		
	}
	
	public void run() {
		try {
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			while ((line = br.readLine()) != null) {
				

				// The routing choice is fixed at construction, so every line of one stream goes to
				// the same destination.
				if(schemaFile != null)
				{
					InstallationUtil.logToSchemaFile(schemaFile,line);
				}
				else {
					InstallationUtil.logToFile(logName, classNameForLogFile, type + ": " + line);
				}
			}
		} catch (IOException ioe) {
			// A read failure stops the loop after printing the trace, and the thread ends.
			ioe.printStackTrace();
		}
	}
}
