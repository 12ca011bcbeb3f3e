package com.torlelin.device.ios.automation;

import com.torlelin.appconfig.AppConfiguration;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Maps bundle identifiers to dump setting names, stored in ios_dump.properties next to the
 * application configuration.
 */
public class IosDumpProperties {

    private static Logger _log = Logger.getLogger(IosDumpProperties.class);


    public static File getPropertiesFile() {
        File baseDir = AppConfiguration.getConfigurationFile();
        return new File(baseDir, "ios_dump.properties");
    }

    /**
     * Reads the file again on every call, so edits made on disk take effect without a restart. A
     * missing file is created with defaults, and if creation fails an empty set is returned.
     */
    public static Properties loadProperties(){
        File propertiesFile = getPropertiesFile();
        if( propertiesFile.exists() ){
            Properties props = new Properties();
            try (FileReader reader = new FileReader(propertiesFile)){
                props.load(reader);
            }catch(Exception e){
                // A file that exists but cannot be read is a hard failure, unlike a failed
                // creation, which only logs a warning.
                throw new RuntimeException(e);
            }
            return props;
        }else{
            try {
                return createDefaultProperties(propertiesFile);
            }catch(IOException e){
                _log.warn("Failed to create " + propertiesFile.getName() + " with exception: " + e);
                return new Properties();
            }
        }
    }

    /**
     * A null value removes the key. Changes are read, modified and written back as one sequence
     * that is not locked as a whole, so concurrent callers can overwrite each other's edits.
     */
    public static void setProperty(String key,String value){
        if( !StringUtils.isEmpty(key)){
            Properties properties = loadProperties();
            if( value == null ) {
                properties.remove(key);
            }else{
                properties.setProperty(key, value);
            }
            try {
                storeProperties(properties);
            }catch(IOException e){
                _log.warn("Failed to set property " + key + " to ios_dump.properties, with exception:",e);
            }
        }
    }

    private static Properties createDefaultProperties(File propertiesFile) throws IOException {
        propertiesFile.createNewFile();
        Properties properties = new Properties();
        // Seeds Safari's bundle id with the node-based dump setting.
        properties.setProperty("com.apple.mobilesafari", "ios.non-instrumented.dump.node-based.bundle");
        storeProperties(properties);
        return properties;
    }

    /**
     * Synchronized so two writers never truncate and write the file at the same time.
     */
    private static synchronized void storeProperties(Properties properties) throws IOException {
        File propertiesFile = getPropertiesFile();
        try (FileWriter fw = new FileWriter(propertiesFile)){
            properties.store(fw, null);
        }
    }

    /**
     * Returns null for an empty or null bundle id, or when the id has no entry.
     */
    public static String getProperty(String bundleIdentifier) {
        String ans = null;
        if( !StringUtils.isEmpty(bundleIdentifier) ) {
            ans = loadProperties().getProperty(bundleIdentifier);
        }
        return ans;
    }
}
