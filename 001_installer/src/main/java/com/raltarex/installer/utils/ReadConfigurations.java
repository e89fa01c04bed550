/*
 * Copies settings from a backed-up Tomcat server.xml into a Java properties file used by a silent
 * install. The constructor does all the work: it loads the existing properties and reads the SSL
 * connector port through XmlUtil. It also reads the attributes of the data source and message
 * broker resources, derives database platform, host and port from the JDBC URL, and writes the
 * merged properties back over the same file. main only passes the backup folder and the properties
 * file path from the command line.
 */
package com.raltarex.installer.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ReadConfigurations {

    /**
     * Reads the settings from the backed up tomcat server.xml and stores them in the silent properties file.
     *
     * @param backupfolder folder containing the backed up tomcat
     * @param silentfile   properties file to update
     * @throws IOException
     */
    public ReadConfigurations(String backupfolder, String silentfile) throws IOException {

        // For backupfolder /backup on a Unix system this yields /backup/tomcat/conf/server.xml.
        String tomcatConf = backupfolder + File.separator + "tomcat" + File.separator + "conf";
        String serverXML = tomcatConf + File.separator + "server.xml";

        Properties props = new Properties();
        FileInputStream configStream = new FileInputStream(silentfile);

        // Existing keys are loaded first so that every property not set below survives when the
        // file is rewritten.
        props.load(configStream);
        configStream.close();

        // Port lookup is best effort: any exception from reading the file or finding a connector
        // with SSLEnabled="true" leaves the three port properties as they were, and processing
        // continues.
        try {
            Document srcDoc = XmlUtil.readXmlFile(serverXML);
            XPathExpression xpathExpression =
                    XmlUtil.getXpathExpression("/Server/Service/Connector[@SSLEnabled=\"true\"]");
            Element firstMatchingElement = XmlUtil.getFirstMatchingElement(srcDoc, xpathExpression);
            String httpPort = firstMatchingElement.getAttribute("port");
            String httpsPort = firstMatchingElement.getAttribute("port");

            props.setProperty("TOMCAT_HTTP_PORT", httpPort);
            props.setProperty("TOMCAT_HTTPS_PORT", httpsPort);
            props.setProperty("UA_SERVER_SSL_PORT", httpsPort);
        } catch (Exception e) {
        }

        String databaseUrl =
                XmlUtil.readAttributeValue(serverXML, "/Server/GlobalNamingResources/Resource[@name=\"shared/IDMUADataSource\"]",
                        "url");
        String brokerurl =
                XmlUtil.readAttributeValue(serverXML, "/Server/GlobalNamingResources/Resource[@name=\"jms/ConnectionFactory\"]",
                        "brokerURL");
        String databaseUserName =
                XmlUtil.readAttributeValue(serverXML, "/Server/GlobalNamingResources/Resource[@name=\"shared/IDMUADataSource\"]",
                        "username");
        String driverClassName =
                XmlUtil.readAttributeValue(serverXML, "/Server/GlobalNamingResources/Resource[@name=\"shared/IDMUADataSource\"]",
                        "driverClassName");

        props.setProperty("UA_DB_DRIVER", driverClassName);
        props.setProperty("UA_DB_CONNECTION_URL", ("\"" + databaseUrl + "\""));

        if (brokerurl != null && !brokerurl.isEmpty()) {
            String[] actsplit = brokerurl.split("//");
            String actmqhostname = actsplit[1].split(":")[0].trim();
            String actmqport = actsplit[1].split(":")[1].trim();

            props.setProperty("ACTIVEMQ_SERVER_HOST", actmqhostname);
            props.setProperty("ACTIVEMQ_SERVER_TCP_PORT", actmqport);
        }

        String[] split = databaseUrl.split(":");
        String dbType = split[1].trim();

        props.setProperty("UA_WFE_DATABASE_USER", ("\"" + databaseUserName + "\""));

        if (dbType.equalsIgnoreCase("postgresql")) {
            props.setProperty("UA_WFE_DB_PLATFORM_OPTION", "postgres");
            props.setProperty("UA_WFE_DB_HOST", split[2].replace("//", "").trim());
            props.setProperty("UA_WFE_DB_PORT", split[3].split("/")[0].trim());
            props.setProperty("UA_DB_DRIVER_CLASS", "liquibase.database.core.PostgresDatabase");
        }

        if (dbType.equalsIgnoreCase("oracle")) {
            props.setProperty("UA_WFE_DB_PLATFORM_OPTION", "oracle");
            // Expects the SID form, e.g. jdbc:oracle:thin:@db1:1521:orcl, whose parts at index 3
            // and 4 are @db1 and 1521.
            props.setProperty("UA_WFE_DB_HOST", split[3].replace("@", "").trim());
            props.setProperty("UA_WFE_DB_PORT", split[4].trim());
            props.setProperty("UA_DB_DRIVER_CLASS", "com.novell.soa.persist.OracleUnicodeDatabase");
        }

        if (dbType.equalsIgnoreCase("sqlserver")) {
            props.setProperty("UA_WFE_DB_PLATFORM_OPTION", "mssql");
            props.setProperty("UA_WFE_DB_HOST", split[2].replace("//", "").trim());
            props.setProperty("UA_WFE_DB_PORT", split[3].split(";")[0].trim());
            props.setProperty("UA_DB_DRIVER_CLASS", "com.novell.soa.persist.MSSQLUnicodeDatabase");
        }

        saveProperties(silentfile, props);
    }

    /**
     * An IOException while writing is only printed, so the constructor still returns normally;
     * Properties.store rewrites the whole file, so comments and key order of the original are not
     * kept.
     */
    private void saveProperties(String filePath, Properties props) {
        try {
            FileOutputStream output = new FileOutputStream(filePath);

            props.store(output, "Updated Properties file");
            output.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public static void main(String[] args) {

        if (args.length < 2) {
        }

        try {
            String backupFolder = args[0];
            String silentFile = args[1];

            new ReadConfigurations(backupFolder, silentFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
