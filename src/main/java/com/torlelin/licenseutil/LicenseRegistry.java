/*
 * Keeps a set of ids mirrored in two places: a "system.1" file in the product directory and a
 * Windows registry value named DATA, written by running reg.exe through CMD. syncSets reads both
 * copies, adds an optional new entry and returns their union. It rewrites whichever copy lacks
 * entries. Read and write failures are swallowed, so callers get empty sets or unchanged storage
 * instead of exceptions.
 */
package com.torlelin.licenseutil;

import com.torlelin.imagestudio.model.FileUtils;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.utils.TempFileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class LicenseRegistry {
    private static Logger _log = Logger.getLogger(LicenseRegistry.class);
    private static LicenseRegistry instance = new LicenseRegistry();
    public static LicenseRegistry getInstance() {
        return instance;
    }    
    private File systemFile;
    
    private LicenseRegistry() {
        systemFile = new File(TempFileManager.getInstance().getProductDir(), "system.1");
    }
    
    /**
     * Any failure, including a missing file, yields an empty set.
     */
    public Set<String> readFileSet() {
        try {
            return parseSet(FileUtils.read(new FileInputStream(this.systemFile)));
        } catch (Throwable t) {
            return new HashSet<>();
        }
    }        
    
    /**
     * Splits on ";", trims each part and skips blanks. For example, " a; ;b;" gives {a, b}. A null
     * value throws inside the try and returns an empty set.
     */
    public Set<String> parseSet(String value) {
        try {
            String[] ids = value.split(";");
            HashSet<String> idSet = new HashSet<String>();
            for (String id : ids) {
                if (id.trim().isEmpty()) {
                    continue;
                }
                idSet.add(id.trim());
            }
            return idSet;
        } catch (Throwable e) {
            return new HashSet<>();
        }
    }
    
    public Set<String> readRegistrySet() {
        try {
            return parseSet(LicenseRegistry.readRegistryValue("DATA"));
        } catch (Throwable t) {
            return new HashSet<>();
        }
    }
    
    /**
     * Example: file {a, b}, registry {b, c}, newFeatures null. The result is {a, b, c}. The
     * registry is written because a is missing there, and the file is written because c is missing
     * there. Both get the same joined text.
     */
    public Set<String> syncSets(String newFeatures) {
        Set<String> systemFileIds = readFileSet();
        Set<String> registriesIds = readRegistrySet();
        HashSet<String> retVal = new HashSet<String>();
        StringBuffer sb = new StringBuffer();
        boolean writeToRegistry = false;
        boolean writeToFile = false;
        if (newFeatures != null) {
            writeToRegistry = true;
            writeToFile = true;
            // newFeatures is added as one entry, without being split on ";". It forces both copies
            // to be rewritten.
            systemFileIds.add(newFeatures);
        }
        for (String id : systemFileIds) {
            sb.append(id);
            sb.append(";");
            retVal.add(id);
            if (!registriesIds.contains(id)) {
                writeToRegistry = true;
            }
        }
        for (String regId : registriesIds) {
            if (!systemFileIds.contains(regId)) {
                sb.append(regId);
                sb.append(";");
                retVal.add(regId);
                writeToFile = true;
            }
        }
        if (writeToRegistry) {
            try {
                LicenseRegistry.writeRegistryValue("DATA", sb.toString());
            } catch (Throwable t) {

            }
        }
        if (writeToFile) {
            try (FileWriter systemFileWriter = new FileWriter(this.systemFile)){
                systemFileWriter.write(sb.toString());
                systemFileWriter.flush();
            } catch (Exception e) {

            }
        }
        return retVal;
    }
    
    /**
     * reg add /f overwrites an existing value without prompting. The launched process is not
     * waited for, so the write may finish after this method returns.
     */
    public static void writeRegistryValue(String name, String data) {
        try {
            Runtime.getRuntime().exec(new String[]{"CMD.exe", "/C", "reg", "add", "HKLM\\Software\\Experitest\\" + StudioConfiguration.getProductName() + "\\V1", "/f", "/v", name, "/t", "REG_SZ", "/d", data});
        } catch (IOException e) {
            _log.error("Got an exception.", e);
        }
    }
    
    public static String readRegistryValue(String name) {
        try {
            // stdout is drained on a separate StreamCollector thread while waitFor blocks, so the
            // child cannot stall on a full output pipe.
            Process p = Runtime.getRuntime().exec(new String[]{"CMD.exe", "/C", "reg", "query", "HKLM\\Software\\Experitest\\" + StudioConfiguration.getProductName() + "\\V1", "/v", name});
            StreamCollector scanOut = new StreamCollector(p.getInputStream());
            scanOut.start();
            p.waitFor();
            scanOut.join();
            String result = scanOut.getResult();
            result = result.trim();
            String[] tmp = result.split("\\s+");
            // reg query prints the key path, then the value name, type and data, which is four
            // tokens. Data containing whitespace, or a missing value, produces a different count
            // and returns null.
            return tmp.length != 4 ? null : tmp[3];
        } catch (Exception e) {
            _log.error("Got an exception.", e);
            return null;
        }
    }
}
