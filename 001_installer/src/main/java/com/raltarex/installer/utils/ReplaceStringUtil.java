package com.raltarex.installer.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReplaceStringUtil {

    /**
     * Replaces every occurrence of a literal word in a file.
     *
     * @param args search word, replace word, file name with path
     */
    public static void main(String[] args) {
        
        // The whole file is held in memory and rewritten in place. Any exception exits with code
        // 1.
        try {

            if (args.length < 3) {
                System.out.println("\nUsage: ReplaceStringUtils <search word> <replace word> <filename with path>");
                System.exit(1);
            }

            String search = args[0];
            String replace = args[1];
            String fileName = args[2];
            File file = new File(fileName);
            BufferedReader reader = new BufferedReader(new FileReader(file));

            // Read the original file
            String line = "", oldtext = "";

            while ((line = reader.readLine()) != null) {
                // Every line is rejoined with the platform line separator. This converts the
                // file's line endings and always ends it with a separator, unless the file is
                // empty.
                oldtext += line + System.getProperty("line.separator");
            }

            reader.close();

            // The search and replace words are literal, so characters like "." or "$" have no
            // regex meaning. An empty search word inserts the replacement between every character.
            String replacedtext = oldtext.replaceAll(Pattern.quote(search),
                    Matcher.quoteReplacement(replace));

            // Write the replaced text into the file
            FileWriter writer = new FileWriter(fileName);

            writer.write(replacedtext);
            writer.close();

        } catch (Exception ioe) {
            ioe.printStackTrace();
            System.exit(1);
        }

        System.exit(0);
    }
}
