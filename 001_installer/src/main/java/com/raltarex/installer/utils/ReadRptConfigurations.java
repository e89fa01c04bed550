/*
 * Copies reporting settings from a Tomcat server.xml into a silent-install properties file. The
 * constructor picks the server.xml, either from the backup folder or from a fixed installed Tomcat
 * path when the third argument is new. It loads the existing properties and reads the SSL
 * connector port and the reporting data source URL through XmlUtil. It then splits that URL into
 * platform, host, port and database name, and writes all properties back over the same file. main
 * passes its three command-line arguments straight to the constructor.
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

public class ReadRptConfigurations {

    /**
     * Reads the reporting settings from tomcat's server.xml and stores them in the silent properties file.
     *
     * @param backupfolder folder containing the backed up tomcat
     * @param silentfile   properties file to update
     * @param newpath      "new" to read the server.xml of the installed tomcat instead of the backup
     * @throws IOException
     */
    public ReadRptConfigurations(String backupfolder, String silentfile, String newpath) throws IOException {

        String tomcatConf = backupfolder + File.separator + "tomcat" + File.separator + "conf";
        String serverXML = tomcatConf + File.separator + "server.xml";

        // "new", in any case, switches to the fixed server.xml under
        // /opt/raltarex/idm/apps/tomcat-jre8. backupfolder is then not used.
        if (newpath.equalsIgnoreCase("new")) {
            tomcatConf = "/opt/raltarex/idm/apps" + File.separator + "tomcat-jre8" + File.separator + "conf";
            serverXML = tomcatConf + File.separator + "server.xml";
        }

        Properties props = new Properties();
        FileInputStream configStream = new FileInputStream(silentfile);

        // Loading the existing keys first keeps every property not set below when the file is
        // rewritten.
        props.load(configStream);
        configStream.close();

        // Best effort: any exception from reading the file or finding an SSL-enabled connector is
        // ignored and leaves the port properties unchanged.
        try {
            Document srcDoc = XmlUtil.readXmlFile(serverXML);
            XPathExpression xpathExpression =
                    XmlUtil.getXpathExpression("/Server/Service/Connector[@SSLEnabled=\"true\"]");
            Element firstMatchingElement = XmlUtil.getFirstMatchingElement(srcDoc, xpathExpression);
            String httpPort = firstMatchingElement.getAttribute("port");
            String httpsPort = firstMatchingElement.getAttribute("port");

            props.setProperty("TOMCAT_HTTP_PORT", httpPort);
            props.setProperty("TOMCAT_HTTPS_PORT", httpsPort);
            props.setProperty("RPT_TOMCAT_HTTPS_PORT", httpsPort);
        } catch (Exception e) {
        }

        String databaseUrl =
                XmlUtil.readAttributeValue(serverXML, "/Server/GlobalNamingResources/Resource[@name=\"shared/IDMRPTCfgDataSource\"]", "url");

        // If the configuration data source has no url attribute, or an empty one, the url of the
        // update data source is used instead.
        if (isNullOrEmpty(databaseUrl)) {
            databaseUrl =
                    XmlUtil.readAttributeValue(serverXML, "/Server/GlobalNamingResources/Resource[@name=\"shared/IDMRPTCfgUpdateSource\"]",
                            "url");

        }

        // Stored wrapped in literal double quotes; the raw, unquoted URL is what gets split below.
        props.setProperty("RPT_DATABASE_CONNECTION_URL", ("\"" + databaseUrl + "\""));

        String[] split = databaseUrl.split(":");
        String dbType = split[1].trim();

        if (dbType.equalsIgnoreCase("postgresql")) {
            props.setProperty("RPT_DATABASE_PLATFORM_OPTION", "postgres");
            // With parts jdbc, postgresql, //db1 and 5432/idmrptdb, the host is db1, the port is
            // 5432 and the database name is idmrptdb.
            props.setProperty("RPT_DATABASE_HOST", split[2].replace("//", "").trim());
            props.setProperty("RPT_DATABASE_PORT", split[3].split("/")[0].trim());
            props.setProperty("RPT_DATABASE_NAME", split[3].split("/")[1].trim());
            props.setProperty("RPT_DATABASE_DRIVER_CLASS", "liquibase.database.core.PostgresDatabase");
        }

        if (dbType.equalsIgnoreCase("oracle")) {
            props.setProperty("RPT_DATABASE_DRIVER_CLASS", "liquibase.database.ext.OracleUnicodeDatabase");

            // Six parts mean the SID form: jdbc:oracle:thin:@db1:1521:orcl yields host db1, port
            // 1521 and name orcl.
            if (split.length == 6) {
                props.setProperty("RPT_DATABASE_PLATFORM_OPTION", "oracle");
                props.setProperty("RPT_DATABASE_HOST", split[3].replace("@", "").trim());
                props.setProperty("RPT_DATABASE_PORT", split[4].trim());
                props.setProperty("RPT_DATABASE_NAME", split[5].trim());
                props.setProperty("RPT_ORACLE_DATABASE_TYPE", "sid");
            } else if (split.length == 5) {
                props.setProperty("RPT_DATABASE_PLATFORM_OPTION", "oracle");
                String dbHost = split[3].replace("@", "").trim();

                props.setProperty("RPT_DATABASE_HOST", dbHost.replace("//", "").trim());
                props.setProperty("RPT_DATABASE_PORT", split[4].split("/")[0].trim());
                props.setProperty("RPT_DATABASE_NAME", split[4].split("/")[1].trim());
                props.setProperty("RPT_ORACLE_DATABASE_TYPE", "service");
            }
        }

        if (dbType.equalsIgnoreCase("sqlserver")) {
            props.setProperty("RPT_DATABASE_PLATFORM_OPTION", "mssql");
            props.setProperty("RPT_DATABASE_HOST", split[2].replace("//", "").trim());
            props.setProperty("RPT_DATABASE_PORT", split[3].split(";")[0].trim());
            props.setProperty("RPT_DATABASE_NAME", split[3].split("=")[1].trim());
            props.setProperty("RPT_DATABASE_DRIVER_CLASS", "com.novell.soa.persist.MSSQLUnicodeDatabase");

        }

        saveProperties(silentfile, props);

    }

    /**
     * An IOException while writing is only printed; the constructor still returns normally.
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

        if (args.length < 3) {
        }

        try {
            String backupFolder = args[0];
            String silentFile = args[1];
            String newpath = args[2];

            new ReadRptConfigurations(backupFolder, silentFile, newpath);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true for null or a zero-length string; text made only of whitespace counts as not
     * empty.
     */
    public static boolean isNullOrEmpty(String str) {

        if (str != null && !str.isEmpty()) {
            return false;
        }

        return true;
    }

}
