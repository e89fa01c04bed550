package com.raltarex.installer.configupdate;

import com.raltarex.logging.ILogger;
import com.raltarex.logging.StdOutLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class InstallationUtil {

    /**
     * UiMode is used to specify what mode the installer will execute in.
     * Used while executing GUI, SILENT, or CONSOLE modes.
     */
    public enum UiMode {
        GUI,
        CONSOLE,
        SILENT;

        /**
         * Both overloads return SILENT, whatever argument is passed.
         */
        public static UiMode getMode() {
            return UiMode.SILENT;
        }

        public static UiMode getMode(String modeName) {
            return UiMode.SILENT;
        }
    }

    public static boolean isDebug() {
        // True only when LAX_DEBUG is "true" in any letter case; an unset variable gives false.
        return Boolean.parseBoolean(System.getenv("LAX_DEBUG"));
    }

    public static ILogger initLogger(Class<?> forClass) {
        ILogger logger = new StdOutLogger(forClass.getName());
        if (isDebug()) {
            logger.setDebugLevel();
        }
        return logger;
    }

    // variable for holding the byte value of a newline character
    private static byte[] NEWLINE_BYTES = "\n".getBytes();

    /**
     * Gets the operating system for deciding directory structure
     * @return String (Operating system name)
     */
    public static String getOperatingSystem() {
        String myOS = "";
        String myOsName = System.getProperty("os.name").toLowerCase();
        if(myOsName.indexOf("windows") > -1) {
            myOS = "windows";
        } else if(myOsName.indexOf("linux") > -1 || myOsName.indexOf("sunos") > -1) {
            myOS = "linux";
        } else {
            // The result is the four-letter string "null", not a null reference, so callers
            // compare it as text. SunOS is reported as "linux".
            myOS = "null";
        }
        return myOS;
    }

    /**
     * Validates Java version for the environment to make sure java is at the correct version to run the installer
     * @return boolean (true when correct version)
     */
    public static boolean getJavaVersion() {
        double supportedVer = 1.5;

        String version = System.getProperty("java.version").toLowerCase();
        // Only the first three characters are parsed: "1.8.0_292" gives 1.8, which meets the 1.5
        // minimum, and "11.0.2" gives "11.", which parses as 11.0. A shorter "17" is taken whole.
        version = version.substring(0, Math.min(3, version.length()));
        double ver = Double.parseDouble(version);
        if (ver < supportedVer) {
            return false;
        }
        return true;
    }

    /**
     * Validates Java version for the environment to make sure java is at the correct version to run the installer
     * @return boolean (true when correct version)
     */
    public static boolean getJbossJavaVersion() {
        double supportedVer = 1.6;

        String version = System.getProperty("java.version").toLowerCase();
        // Same three-character parse as getJavaVersion, against a 1.6 minimum.
        version = version.substring(0, Math.min(3, version.length()));
        double ver = Double.parseDouble(version);
        if (ver < supportedVer) {
            return false;
        }
        return true;
    }


    /**
     * Tests if the directory is writable
     * @param  String testName
     * @return  boolean (if writable or not)
     */
    public static boolean isWritable(String testName) {
        File fTest = new File(testName);
        // canWrite is false for a path that does not exist.
        if ( fTest.canWrite() ) {
            return true;
        }
        return false;
    }

    public static String getExistingParent(String testDirectoryName) {
        try {
            File testDirectory = new File(testDirectoryName);
            if(testDirectory.exists()) {
                return testDirectoryName;
            }
            // Walks up one level per call. A relative path with no existing ancestor runs out of
            // parents, and new File(null) throws NullPointerException, which is turned into
            // "ERROR". Example: "/opt/a/b" with only /opt present returns "/opt".
            return getExistingParent(testDirectory.getParent());

        } catch (java.lang.NullPointerException npe) {
            System.out.println("*** Exception: " + testDirectoryName + " is not valid and threw an exception " + npe + "\n");
            return "ERROR";
        }
    }

    /**
     * This method logs everything to a file
     * @param String logName, String className, String logText
     */
    public static synchronized void logToFile(String logName, String className, String logText) {
            if(logName == null || logName.equals("")) {
                return;
            }
            try {
                    File logFile = new File(logName);
                    // Appends when the log exists and creates it otherwise. Synchronized, so two
                    // threads never both create it and one truncate the other's line. I/O failures
                    // are printed, never thrown.
                    boolean bAppend = false;
                    if(logFile.exists()) {
                    bAppend = true;
                    }
                    FileWriter logWriter = new FileWriter(logName, bAppend);

                    String dateString = getDateAndTime();

                    logWriter.write(dateString + " [" + className + "] " + logText + "\n");
                    logWriter.flush();
                    logWriter.close();
            } catch (java.io.IOException ioe) {
                    ioe.printStackTrace();
            }
    }

    /**
     * This method writest text to a file
     * @param String fileName, String fileData
     */
    public static void writeToFile(String fileName, String fileData) {
        if(fileName == null || fileName.equals("")) {
            return;
        }
        try {
                File dbFile = new File(fileName);
                boolean bAppend = false;

                // Any earlier content is discarded: the file is deleted and written anew, with a
                // newline added after fileData.
                if(dbFile.exists()) {
                	dbFile.delete();
                }

                FileWriter logWriter = new FileWriter(dbFile, bAppend);
                logWriter.write(fileData + "\n");
                logWriter.flush();
                logWriter.close();
        } catch (java.io.IOException ioe) {
                ioe.printStackTrace();
        }
}

    /**
     * This method logs schema commands to a file
     * @param String logName, String logText
     */
    public static void logToSchemaFile(String logName, String logText) {
            if(logName == null || logName.equals("")) {
                return;
            }
            try {
                    File logFile = new File(logName);
                    // Always appends, with no timestamp or class name, so the file keeps the raw
                    // text one entry per line.
                    boolean bAppend = true;
                    if(logFile.exists()) {
                            bAppend = true;
                    }
                    FileWriter logWriter = new FileWriter(logName, bAppend);

                    logWriter.write(logText + "\n");
                    logWriter.flush();
                    logWriter.close();
            } catch (java.io.IOException ioe) {
                    ioe.printStackTrace();
            }
    }

    /**
     * This method logs non-user informative debug to a file
     * @param boolean novlDebug, String logName, String className, String logText
     */
    public static void debugLogToFile(boolean novlDebug, String logName, String className, String logText) {
            // Writes nothing unless novlDebug is true; otherwise the format matches logToFile with
            // a DEBUG marker.
            if(novlDebug) {

                    if(logName == null || logName.equals("")) {
                            return;
                    }
                    try {
                            File logFile = new File(logName);
                            boolean bAppend = false;
                            if(logFile.exists()) {
                                    bAppend = true;
                            }
                            FileWriter logWriter = new FileWriter(logName, bAppend);

                            String dateString = getDateAndTime();

                            logWriter.write(dateString + " DEBUG [" + className + "] " + logText + "\n");

                            logWriter.flush();
                            logWriter.close();
                    } catch (java.io.IOException ioe) {
                            ioe.printStackTrace();
                    }
            }
    }

    /**
     * Gets the date and time in the format YYYY.MM.DD HH:MM:SS AM/PM
     * This is used for logging purposes
     * @return String (Date and Time)
     */
    public static String getDateAndTime() {
         // hh is the 12-hour clock, so the trailing AM/PM marker is what tells morning from
         // evening.
         SimpleDateFormat formatter = new SimpleDateFormat ("yyyy.MM.dd hh:mm:ss a");
         Date d = new Date();
         return formatter.format(d);
    }

    /**
     * concat will create a new file which is the concatenation of multiple files.
     * The original file is the primary file.  All additions files are appended after
     * the primary file, each followed by a newline.
     *
     * @param  String origFileNameAndPath, String[] additionsFiles, String newFileNameAndPath
     * @throws IOException
     */
    public static void concat(String origFileNameAndPath, String[] additionsFiles, String newFileNameAndPath) throws FileNotFoundException, IOException{
        int bytesAvailable = 0;
        byte[] buffer;
        FileInputStream origStream = new FileInputStream(origFileNameAndPath);
        FileOutputStream newFileStream = new FileOutputStream(newFileNameAndPath);

        // Reads until available() reports 0, which for a local file means end of file.
        while ((bytesAvailable = origStream.available()) > 0) {
            buffer = new byte[bytesAvailable];
            origStream.read(buffer);
            newFileStream.write(buffer);
        }
        origStream.close();
        // A newline, always a single LF, follows the primary file and each addition, even when a
        // file already ends with one.
        newFileStream.write(NEWLINE_BYTES);

        int aLength = additionsFiles.length;

        for(int i=0; i < aLength; i++){
            FileInputStream fileAdditionsStream = new FileInputStream(additionsFiles[i]);
            while ((bytesAvailable = fileAdditionsStream.available()) > 0) {
                buffer = new byte[bytesAvailable];
                fileAdditionsStream.read(buffer);
                newFileStream.write(buffer);
            }
            fileAdditionsStream.close();
            newFileStream.write(NEWLINE_BYTES);
        }
        newFileStream.close();
    }


    /**
     * chmodFile will perform chmod (change permissions) on the given file
     * @param  String pathToFile, int myOctal
     * @return boolean (true if success, false on error)
     */
    public static boolean chmodFile(String pathToFile, int myOctal) {
        try {
            // myOctal is printed in decimal, so pass the digits as written, such as 755. The Java
            // literal 0755 equals 493 and would reach chmod as "493". The result is true once the
            // process ends, whatever chmod's exit status.
            Process changePermissions = Runtime.getRuntime().exec("chmod " + myOctal + " " + pathToFile);
            changePermissions.waitFor();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks and searches for a string in a string.
     * @param String fullString, String subString
     * @return boolean (true is found, false is not)
     */
    public static boolean findStringInString(String fullString, String subString) {
        // An empty subString is always found.
        if(fullString.indexOf(subString) == -1) {
            return false;
        }
        return true;
    }
    /**
     * Checks if a File is a directory
     * @param  String testDirectory
     * @return boolean (true if is a directory, false otherwise)
     */
    public static boolean isDirectory(String testDirectory) {
        File directoryName = new File(testDirectory);
        return directoryName.isDirectory();
    }

    /**
     * Checks if a File exists
     * @param  String testFile
     * @return boolean (true if it exists, false otherwise)
     */
    public static boolean isFile(String testFile) {
        File fileName = new File(testFile);
        return fileName.exists();
    }

    /**
     * Creates a Dir.
     * @param  String dirToCreateName
     * @return boolean (true if created or already exists)
     */
    public static boolean mkDir(String dirToCreateName) {
        Boolean ok = true;
        File dirToCreate = new File(dirToCreateName);
        if(dirToCreate.exists()) {
                return ok;
        } else {
                // mkdir creates only the last level, so the parent must already exist or false is
                // returned. An existing plain file with this name also gives true.
                ok = dirToCreate.mkdir();
        }
        return ok;

    }

    /**
     * Deletes an entire directory with all of its contents
     * @param  File dir
     * @return boolean (true if able to remove)
     */
    public static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i=0; i<children.length; i++) {
                // Children go first because only an empty directory can be deleted. The walk stops
                // at the first failure and leaves the rest in place.
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Performs a text replace in a file using a regex type search and replace opteration.
     * The first parameter holds "inputFileName,searchText,replaceText"; errors are logged
     * to logFileName under className.
     * @return int (0 = success, anything greater then 0 = number of errors)
     */
    public static int replaceTextInFile(String fileNameSearchStrReplaceStr, String className, String logFileName) {
        String searchText = "";
        String replaceText = "";
        String inputFileName = "";

        try {
            // The argument is split on commas, so the file name, pattern and replacement cannot
            // contain a comma, and parts after the third are ignored. An empty replacement is
            // kept. Example: "conf/a.xml,port=\d+,port=8443".
            String [] splitSet = fileNameSearchStrReplaceStr.split(",", -1);

            inputFileName = splitSet[0];
            searchText = splitSet[1];
            replaceText = splitSet[2];

            // The result is written to <input>.new first. The input is then renamed to
            // <input>.orig and the copy renamed onto the input name. The .orig backup is deleted
            // only after that second rename succeeds.
            String outputFileName = inputFileName + ".new";

            File inputFile = new File(inputFileName);
            File outputFile = new File(outputFileName);

            BufferedReader inputB = new BufferedReader( new InputStreamReader(new FileInputStream(inputFile),"UTF-8"));
            PrintWriter outputB = new PrintWriter(outputFile, "UTF-8");


            // Replacement works line by line, so a pattern cannot match across a line break.
            // readLine drops line terminators and println writes the platform separator, so line
            // endings in the result follow the platform.
            String line = inputB.readLine();

            String resultLine = null;
            // Counts failed renames and deletes. 0 means the input now holds the replaced text and
            // neither .orig nor .new remains.
            int returnCode = 0;

            while (line != null) {
                resultLine = replaceTextInString(searchText, replaceText, line);
                outputB.println(resultLine);
                line = inputB.readLine();
            }

            outputB.flush();
            outputB.close();
            inputB.close();

            //rename the input file to inputFileName + ".orig"
            File inputFileOrig = new File(inputFileName + ".orig");

            boolean renameSuccess = true;

            try {
                renameSuccess = inputFile.renameTo(inputFileOrig);
                if(!renameSuccess) {
                    logToFile(logFileName, className, "Rename input file error: " + inputFileName);
                    returnCode++;
                }
            } catch(SecurityException se) {
                logToFile(logFileName, className, "caught SecurityException: " + se);
            }

            //rename the output file to inputFileName
            renameSuccess = outputFile.renameTo(inputFile);
            try {
                if(!renameSuccess) {
                    logToFile(logFileName,  className, "Rename output file error: " + outputFileName);
                    returnCode++;
                } else {
                    // Remove the inputFileOrig
                    boolean isDeleted = inputFileOrig.delete();
                    if(!isDeleted) {
                        logToFile(logFileName, className, "Remove original backup error: " + inputFileName + ".orig");
                        returnCode++;
                    }
                }
            } catch(SecurityException se) {
                logToFile(logFileName, className, "caught SecurityException: " + se);
            }
            return returnCode;
        } catch (FileNotFoundException foe) {
                logToFile(logFileName, className, "Exception: " + foe);
                return 1;
        } catch (IOException ioe) {
                logToFile(logFileName, className, "Exception: " + ioe);
                return 1;
        } catch (SecurityException se) {
                logToFile(logFileName, className, "Exception: " + se);
                return 1;
        } catch (java.lang.NullPointerException npe) {
                logToFile(logFileName, className, "Exception: " + npe);
                return 1;
        } catch (ArrayIndexOutOfBoundsException aioobe) {
                logToFile(logFileName, className, "Exception: " + aioobe);
                return 1;
        }
    }


    /**
     * Replaces text in a string using a regex search and replace operation,
     * a search parameter, a replace parameter, and the file text.
     * @return String
     */
    public static String replaceTextInString(String searchText, String replaceText, String patternText) {
        Pattern p = Pattern.compile(searchText);
        Matcher m = p.matcher(patternText);
        StringBuffer sb = new StringBuffer();
        boolean result = m.find();

        while(result) {
            // appendReplacement gives '$' and '\' special meaning in replaceText: "$1" inserts the
            // first group, and a literal dollar must be written "\$". Example: search "(\d+)" with
            // replace "v$1" turns "a12b" into "av12b".
            m.appendReplacement(sb, replaceText);
            result = m.find();
        }
        // When nothing matched, the loop is skipped and appendTail copies patternText through
        // unchanged.
        m.appendTail(sb);

        return sb.toString();
    }

    /**
     * Creates a ZIP file.
     * @return void
     */
    public static void createZip(String zipName, String srcDirName) throws IOException{
        File zipFile = new File(zipName);
        File srcDir = new File(srcDirName);

        OutputStream fileOut = new FileOutputStream(zipFile);
        ZipOutputStream zipOut = new ZipOutputStream(fileOut);

        createZip(zipOut, srcDir, srcDirName);
        zipOut.flush();

        // Complete the ZIP file
        zipOut.finish();
        zipOut.close();
    }

    /**
      * Helper function to perform the work for creating a zip file
      * @return void
      */
    public static void createZip(ZipOutputStream zipOut, File directory, String srcDirName) throws IOException{
        // Create the directory if it does not exist yet

        if(!directory.exists()) {
            // A missing source directory is created empty, and the archive then gets no entries.
            mkDir(directory.toString());
        }

        File[] fileArray = directory.listFiles();
        byte[] buffer = new byte[1024];

        // Create a ZIP entry for each file
        for(int i = 0; i < fileArray.length; i++) {

            File currFile = fileArray[i];
            String currFilename = currFile.getName();

            // Entry names are made relative to srcDirName and use forward slashes. For srcDirName
            // /tmp/src, the file /tmp/src/a/b.txt becomes "a/b.txt" and the folder /tmp/src/a
            // becomes "a/". srcDirName is compared with absolute paths, so it must be absolute for
            // top-level files to get bare names.
            String pathInZip = directory.getAbsolutePath();

            //standardize the path separators
            pathInZip = pathInZip.replace('\\', '/');
            srcDirName = srcDirName.replace('\\', '/');


            if(!pathInZip.equals(srcDirName)) {
                try {
                    pathInZip = pathInZip.substring(srcDirName.length() + 1) + "/" + currFilename;
                } catch (java.lang.StringIndexOutOfBoundsException siobe) {
                    //skip it
                    continue;
                }
            } else {
                pathInZip = currFilename;
            }

            // If is a directory, then append and recurse
            if (currFile.isDirectory()) {
                // The trailing slash marks a directory entry in the archive.
                pathInZip += "/";
            }

            ZipEntry entry = new ZipEntry(pathInZip);
            zipOut.putNextEntry(entry);
            entry.setMethod(ZipEntry.DEFLATED);

            // If is an ordinary file, then open the file and
            // copy the contents to the stream
            if(currFile.isDirectory() == false) {
                // Open the file.
                File file = new File(directory, currFilename);
                FileInputStream fis = new FileInputStream(file);

                int bytesRead;
                while((bytesRead = fis.read(buffer)) != -1) {
                    zipOut.write(buffer, 0, bytesRead);
                }

                fis.close();
            }

            // Flush and close the ZIP entry
            zipOut.flush();
            zipOut.closeEntry();

            // If it is a directory then recurse the entries
            if(currFile.isDirectory() == true) {
                // Recursion comes after closeEntry, so each directory entry comes before the
                // entries for its contents.
                createZip(zipOut, currFile, srcDirName);
            }
        }
    }


    /**
     * Updates a ZIP file.
     * @return void
     */
    public static void updateZip(File dir, File archive, Set<String> filesToUpdate) throws IOException {

        // The new archive is built beside the old one as <archive>_tmp. The old archive is then
        // deleted and the temporary file renamed onto its name.
        File tempFile = new File(archive.getAbsolutePath() + "_tmp");

        ZipFile oldZip = new ZipFile(archive);


        ZipOutputStream tempZip = new ZipOutputStream(new FileOutputStream(tempFile));

        byte[] b = new byte[1024];

        int len = 0;

        Enumeration<? extends ZipEntry> entries = oldZip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            String file = entry.getName();

            InputStream is = null;

            // Names must match entry names exactly, with the forward slashes stored in the
            // archive, and names not already in the archive are not added. A listed entry takes
            // its content from the same relative path under dir and gets a new ZipEntry, so its
            // size and checksum are computed afresh.
            if (filesToUpdate.contains(file)) {
                is =  new FileInputStream(new File(dir, file));
                ZipEntry updateEntry = new ZipEntry(file);
                tempZip.putNextEntry(updateEntry);
            } else {
                is = oldZip.getInputStream(entry);
                tempZip.putNextEntry(entry);
            }

            while((len = is.read(b)) != -1) {
                tempZip.write(b, 0, len);
            }

            is.close();

        }
        tempZip.close();
        oldZip.close();

        archive.delete();
        tempFile.renameTo(archive);
    }


    /**
     * Updates a ZIP file.
     * @return void
     */
    public static void updateRis(File dir, File archive, String fileToUpdate) throws IOException {

        File tempFile = new File(archive.getAbsolutePath() + "_tmp");

        ZipFile oldZip = new ZipFile(archive);


        ZipOutputStream tempZip = new ZipOutputStream(new FileOutputStream(tempFile));

        byte[] b = new byte[1024];

        int len = 0;

        Enumeration<? extends ZipEntry> entries = oldZip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            String file = entry.getName();

            InputStream is = null;

            // Only the entry named exactly fileToUpdate is taken from dir. Every other entry is
            // copied, and the archive gains no new entries.
            if (fileToUpdate.equals(file)) {
                is =  new FileInputStream(new File(dir, file));
                ZipEntry updateEntry = new ZipEntry(file);
                tempZip.putNextEntry(updateEntry);
            } else {
                is = oldZip.getInputStream(entry);
                tempZip.putNextEntry(entry);
            }

            while((len = is.read(b)) != -1) {
                tempZip.write(b, 0, len);
            }

            is.close();

        }
        tempZip.close();
        oldZip.close();

        archive.delete();
        tempFile.renameTo(archive);
    }

    /**
     * Unzips ALL files contained in a ZipFile object.
     */
    public static void unzipAll(File destDirectory, File sourceZipFile) throws IOException {
        ZipFile zipFile = new ZipFile(sourceZipFile, ZipFile.OPEN_READ);

        Enumeration<? extends ZipEntry> myEnum = zipFile.entries();
        while(myEnum.hasMoreElements()) {
            ZipEntry zipEntry = myEnum.nextElement();
            String currName = zipEntry.getName();

            // Each entry is checked before anything is written for it. The first entry that
            // resolves outside destDirectory stops extraction with an IOException, and entries
            // already extracted stay in place.
            File destFile = resolveEntryFile(destDirectory, currName);
            File destinationParent  = destFile.getParentFile();

            // create the parent directory structure if needed
            destinationParent.mkdirs();

            if (!zipEntry.isDirectory()) {
                BufferedInputStream is =
                  new BufferedInputStream(zipFile.getInputStream(zipEntry));
                // This is a "normal" file, extract and save the data
                FileOutputStream fos = new FileOutputStream(destFile);
                BufferedOutputStream dest = new BufferedOutputStream(fos);

                int currentByte;
                // Copies one byte per call; the buffered streams on both sides keep this from
                // turning into one system call per byte.
                while ((currentByte = is.read()) != -1) {
                    dest.write(currentByte);
                }
                dest.flush();
                dest.close();
                is.close();
            }
        }
        zipFile.close();
    }

    /**
     * Resolves a zip entry name against the destination directory and makes sure
     * the resulting file lies within that directory.
     */
    private static File resolveEntryFile(File destDirectory, String entryName) throws IOException {
        // Both paths are made canonical, so "..", "." and symbolic links are resolved before the
        // comparison. With destDirectory /opt/app, the entry "../etc/x" resolves to /etc/x and is
        // rejected, while "lib/a.jar" resolves to /opt/app/lib/a.jar and is returned.
        String basePath = new File(destDirectory, "").getCanonicalPath();
        File destFile = new File(destDirectory, entryName);
        String targetPath = destFile.getCanonicalPath();
        // The prefix ends with a separator so that a sibling such as /opt/app2 does not count as
        // lying inside /opt/app. A root base path already ends with the separator and is used as
        // it is.
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        // An entry that resolves to the base directory itself, such as "" or ".", is accepted.
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePrefix)) {
            throw new IOException("Zip entry is outside of the target directory: " + entryName);
        }
        return destFile;
    }

    /**
     * Unzips a Set Of files to the specified destination directory starting at the specified zip archive.
     */
    public static void unzipFileSet(File dir, File archive, Set<String> filesToExtract) throws IOException {
        ZipFile zip = new ZipFile(archive);


        // Each name is written to the same relative path under dir, with missing parent folders
        // created; an existing file is overwritten.
        for (String entryName : filesToExtract) {
          ZipEntry entry = zip.getEntry(entryName);
            InputStream zis = zip.getInputStream(entry);
            File file = new File(dir, entryName);
            File parent = file.getParentFile();

            if(parent != null && !parent.exists()) {
                parent.mkdirs();
            }

            FileOutputStream out = new FileOutputStream(file);

            byte[] b = new byte[1024];
            int len = 0;

            while((len = zis.read(b)) != -1) {
                out.write(b, 0, len);
            }
            out.close();
            zis.close();
        }
        zip.close();
    }

    /**
     * Extracts a single file from the zip archive into the destination directory,
     * replacing the default IDMProv param-value with newStr.
     */
    public static void unzipRisWar(File dir, File archive, String fileToExtract, String newStr) throws IOException {
        ZipFile zip = new ZipFile(archive);

    	String entryName = fileToExtract;
    	ZipEntry entry = zip.getEntry(entryName);
        InputStream zis = zip.getInputStream(entry);
        File file = new File(dir, entryName);
        File parent = file.getParentFile();

        if(parent != null && !parent.exists()) {
            parent.mkdirs();
        }

        FileOutputStream out = new FileOutputStream(file);

        // The whole entry is read at once, so the searched text is found wherever it lies.
        byte[] b = zis.readAllBytes();
        int len = b.length;

        if(len > 0) {
        	String line = new String(b, 0, len);
        	if(line.indexOf("<param-value>http://localhost:8080/IDMProv</param-value>") >= 0) {
        		line = line.replace("<param-value>http://localhost:8080/IDMProv</param-value>", newStr);
        		b = line.getBytes();
                out.write(b, 0, b.length);
        	} else {
                out.write(b, 0, len);
        	}
        }

        out.close();
        zis.close();

        zip.close();
    }


    public static File[] listFilesAsArray(File directory, FilenameFilter filter, boolean recurse) {
      Collection<File> files = listFiles(directory, filter, recurse);

      File[] arr = new File[files.size()];
      return files.toArray(arr);
    }

    public static Collection<File> listFiles(File directory, FilenameFilter filter, boolean recurse) {
      Vector<File> files = new Vector<File>();
      File[] entries = directory.listFiles();

      for (File entry : entries) {
        // The filter only decides what is returned; subdirectories are searched whether or not the
        // filter accepts them. Each entry comes before its own subtree in the result.
        if (filter == null || filter.accept(directory, entry.getName())) {
          files.add(entry);
        }
        if (recurse && entry.isDirectory()) {
          files.addAll(listFiles(entry, filter, recurse));
        }
      }
      return files;
    }

    public static boolean findFileInPath(String pathToSearch, final String fileToFind) {

	    FilenameFilter filter = new FilenameFilter() {
	        @Override
	        public boolean accept(File dir, String name) {
	          // Prefix match on names at any depth, directories included: "app" finds both
	          // "app.war" and "application.xml".
	          return name.startsWith(fileToFind);
	        }
	      };


	    File dirName = new File(pathToSearch);

	    File[] foundFiles = null;

    	foundFiles = listFilesAsArray(dirName, filter, true);
    	if(foundFiles.length == 0) {
    		return false;
    	}

    	return true;
	}

    /**
     * Get the absolute path from a file name.
     * @return String (absolute path)
     */
    public static String getAbsolutePath(String strPathToChange) {
        File fileName = new File(strPathToChange);
        return fileName.getAbsolutePath();
    }


     /**
     * Generic method for executing a system command.  Handles OUTPUT and ERROR
     * returned.  MUST input WHOLE command and all sub options
     * @return int (0 = success, non-0 = error)
     */

        public static int executeSystemCommand(String commandToExecute, String logFileName, String classNameForLogFile, String schemaFileName) {
            int exitVal = 0;

            try {
                Runtime rt = Runtime.getRuntime();
                // The command string is split on whitespace; quotes are not honoured as grouping.
                Process proc = rt.exec(commandToExecute);
                // any error message?
                StreamGobbler errorGobbler = new
                    StreamGobbler(proc.getErrorStream(),
                                    "ERROR",    logFileName, classNameForLogFile, schemaFileName);

                // any output?
                StreamGobbler outputGobbler = new
                    StreamGobbler(proc.getInputStream(),
                                    "OUTPUT",   logFileName, classNameForLogFile, schemaFileName);

                // kick them off
                errorGobbler.start();
                // Both streams are drained on their own threads before waitFor. A child that fills
                // an unread stdout or stderr pipe blocks, and waitFor would then never return.
                outputGobbler.start();

                // any error???
                exitVal = proc.waitFor();
                // Wait until both streams are drained, so every line is logged before EXITCODE.
                errorGobbler.join();
                outputGobbler.join();
                logToFile(logFileName, classNameForLogFile, "EXITCODE: " + exitVal);
            } catch (Throwable t) {
                    t.printStackTrace();
                    exitVal = 1;
            }
            return exitVal;
        }


} // end of the InstallationUtil class
