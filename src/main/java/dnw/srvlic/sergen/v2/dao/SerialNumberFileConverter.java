/*
 * Gives each serial number string a random upper-case UUID and keeps the pairing as
 * "uuid,serial,millis" lines in a CSV file in the working directory. Two static maps hold the same
 * data for lookup in each direction and are shared by all instances. Both convert methods first
 * load the file into the maps whenever either map is empty. convertBase64ToUUID returns the stored
 * entry for a known serial number, or else creates a new UUID, appends it to the file and then
 * caches it. convertUUIDToBase64 only looks up and never creates an entry.
 */
package dnw.srvlic.sergen.v2.dao;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SerialNumberFileConverter implements SerialNumberConvertable {
    /**
     * Relative path, so the file is resolved against the process working directory.
     */
    private final String SERNO_FILE_PATH = "./serialnumber.csv";
    /**
     * UUID to serial number; used to keep generated UUIDs unique and to answer
     * convertUUIDToBase64.
     */
    private static Map<String, String> uuidSernoMap = new HashMap<String, String>();
    /**
     * Serial number to "uuid,millis", the value that convertBase64ToUUID returns for a known
     * serial number.
     */
    private static Map<String, String> sernoUUIDMap = new HashMap<String, String>();

    /**
     * Builds both maps from the file, creating an empty file first if it is missing; creation or
     * read errors are only printed, leaving the maps partly or wholly empty.
     */
    public void setMapFromFile() {
        File file = new File(SERNO_FILE_PATH);
        if (!file.exists()) {
            try {
                createFile(file);
            }catch (IOException ioe) {
                System.err.println("WARNING: Can not create serno file " + SERNO_FILE_PATH);
                ioe.printStackTrace();
            }
        }

        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
            String oneline = null;
            while ( (oneline = br.readLine()) != null ) {
                // The comma must come after the first character, so a line that starts with a
                // comma is skipped.
                if (oneline.length() > 0 && oneline.indexOf(",") > 0) {
                    String[] strArray = oneline.split(",");
                    // Lines without exactly three fields are ignored; split drops trailing empty
                    // fields, so "a,b," yields two fields and is skipped.
                    if (strArray.length == 3) {
                        String uuid = strArray[0];
                        String serno = strArray[1];
                        String generatedTime = strArray[2];
                        uuidSernoMap.put(uuid, serno);
                        sernoUUIDMap.put(serno, uuid + "," + generatedTime);
                    }
                }
            }
        } catch(FileNotFoundException fne) {
            System.err.println("File Not Found: " + SERNO_FILE_PATH);
            fne.printStackTrace();
        } catch(IOException ioe) {
            ioe.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                }catch(IOException ioe) {
                    ;
                }
            }
        }
    }

    @Override
    public String convertBase64ToUUID(String serialNumberStr) {
        // An empty file leaves both maps empty, so every call re-reads the file until an entry is
        // added.
        if (uuidSernoMap.size() == 0 || sernoUUIDMap.size() == 0) {
            setMapFromFile();
        }

        String uuidApp = sernoUUIDMap.get(serialNumberStr);
        // Already known serial number: return the stored entry marked with "!"
        if (uuidApp != null) {
            // For example, a stored value "ABC,1234" is returned as "ABC,1234!", while a new
            // serial number returns a bare UUID.
            uuidApp += "!";
            return uuidApp;
        }

        // generate global unique uuid
        uuidApp = UUID.randomUUID().toString().toUpperCase();
        // Draws again until the UUID is not already assigned to another serial number.
        while (uuidSernoMap.containsKey(uuidApp)) {
            uuidApp = UUID.randomUUID().toString().toUpperCase();
        }
        Date currentDate = new Date();
        // Same three-field layout that setMapFromFile parses back.
        String resultStr = uuidApp + "," + serialNumberStr + "," + currentDate.getTime();
        try {
            appendSernoFile(resultStr);
        } catch (IOException ioe) {
            System.err.println("WARNING: Append the SerialNumber and UUID into storage failed.");
            ioe.printStackTrace();
            // Neither map is changed here, so a later call with the same serial number draws a
            // fresh UUID.
            return null;
        }

        // The maps are updated only after the append succeeds, which keeps memory and file in
        // step.
        sernoUUIDMap.put(serialNumberStr, uuidApp + "," + currentDate.getTime());
        uuidSernoMap.put(uuidApp, serialNumberStr);

        return uuidApp;
    }

    @Override
    public String convertUUIDToBase64(String uuid) {
        if (uuidSernoMap.size() == 0 || sernoUUIDMap.size() == 0) {
            setMapFromFile();
        }
        // Null when the UUID was never assigned.
        return uuidSernoMap.get(uuid);
    }

    private void appendSernoFile(String resultStr) throws IOException {
        BufferedWriter writer = null;
        writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(SERNO_FILE_PATH, true)));
        // Each record ends with a newline so the reader sees one record per line.
        writer.write(resultStr + "\n");
        writer.flush();
        if (writer != null) {
            writer.close();
        }
    }

    /**
     * A failure to create the parent directory is only printed; the result comes from
     * createNewFile, which is false if the file already exists.
     */
    private static boolean createFile(File file) throws IOException {
        // Make sure parent dir exists.
        if (!file.exists()) {
            File parentFile = file.getParentFile();
            if (!parentFile.exists() && !makeDir(parentFile)) {
                System.err.println("Create dir failed. " + parentFile);
            }
        }
        return file.createNewFile();
    }

    /**
     * Creates missing ancestors first, deepest last, then this directory; returns mkdir's result,
     * which is false when the directory already exists.
     */
    private static boolean makeDir(File dir) {
        if (!dir.exists()) {
            makeDir(dir.getParentFile());
        }
        return dir.mkdir();
    }
}
