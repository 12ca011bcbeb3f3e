/*
 * Static helpers for license code. It keeps one process-wide LicenseInfo holder that holds the
 * first non-null value set, gives access to the LicenseBase singleton, and checks for a locally
 * installed key runtime. It also makes numbered backups of a license file. The runtime check needs
 * both the runtime DLL on disk and an HTTP 200 answer from a local service on port 1947.
 */
package com.torlelin.licenseutil;

import com.torlelin.imagestudio.model.FileUtils;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.log4j.Logger;

public class LicenseUtils {
    private static final Logger log = Logger.getLogger(LicenseUtils.class);
    public static String lineSeparator = System.getProperty("line.separator");
    
    /**
     * Stays null until setLicenseHolder is first called with a non-null value.
     */
    private static LicenseInfo licenseHolder = null;
    
    public static LicenseInfo getLicenseHolder()
    {
        return licenseHolder;
    }
    
    public static LicenseBase getLicenseBase()
    {
        return LicenseBase.getInstance();
    }
    
    /**
     * A call made while the stored holder is still null takes effect, so passing null leaves the
     * slot open for a later call.
     */
    public static void setLicenseHolder(LicenseInfo licenseHolder)
    {
        // only the first holder is kept
        if (LicenseUtils.licenseHolder != null)
            return;
    
        LicenseUtils.licenseHolder = licenseHolder;
    }
    
    /**
     * Looks for the DLL under both program-files environment variables and falls back to the fixed
     * C: paths when a location has no DLL. An unset variable builds a path beginning with "null"
     * that does not exist, which also leads to the fallback. Finding the DLL is not enough: the
     * local server must answer as well, or the result is false.
     */
    public static boolean isHaspInstalled() {
        String programW6432 = System.getenv("PROGRAMW6432");
        String programFiles = System.getenv("PROGRAMFILES");
        
        File haspFile1 = new File(programW6432 + "\\Common Files\\Aladdin Shared\\HASP\\haspvlib_105633.dll");
        File haspFile2 = new File(programFiles + "\\Common Files\\Aladdin Shared\\HASP\\haspvlib_105633.dll");
           
        boolean exists = false;
        if (haspFile1.exists()) {
            log.debug("found " + haspFile1);
            exists = true;
        } else {
            haspFile1 = new File("C:\\Program Files (x86)\\Common Files\\Aladdin Shared\\HASP\\haspvlib_105633.dll");
            if (haspFile1.exists()) {
                log.debug("found " + haspFile1);
                exists = true;
            }
        }
        if (haspFile2.exists()) {
            log.debug("found " + haspFile2);
            exists = true;
        } else {
            haspFile2 = new File("C:\\Program Files\\Common Files\\Aladdin Shared\\HASP\\haspvlib_105633.dll");
            if (haspFile2.exists()) {
                log.debug("found " + haspFile2);
                exists = true;
            }
        }
        
        if (exists && isHaspServerRunning()) {
            return true;
        }
        
        log.debug("HASP RTE was not found.");
        return false;
    }
    
    
    /**
     * True only for status 200 from localhost:1947. Any other status is logged with its reason
     * phrase, and I/O errors such as a refused connection are logged; both give false.
     */
    private static boolean isHaspServerRunning() { // check if hasplms http server is up and running
        boolean exists = false;
        try {
            HttpClient httpClient = HttpClientBuilder.create().build();
            HttpGet request = new HttpGet("http://localhost:1947");
            HttpResponse response = httpClient.execute(request);
            
            if (response != null && response.getStatusLine().getStatusCode()==200) {
                exists = true;
            } else {
                String status = null;
                if (response != null)
                    status = response.getStatusLine().getReasonPhrase();
                
                log.warn("Result for http://localhost:1947 is " + status);
            }
        } catch (IOException e) {
            log.error("Could not access http://localhost:1947", e);
        }
        return exists;
    }
    
    /**
     * Picks the first unused name license.back.N.lic beside the file, counting N up from 0. With
     * backups 0 and 1 present, the copy goes to license.back.2.lic. Nothing is copied if the
     * license file itself does not exist.
     */
    public static void backupLicenseFile(File licenseFile) {
        int i = 0;
        File file = new File(licenseFile.getParent(), "license.back." + i + ".lic");
        while (file.exists()) {
            i++;
            file = new File(licenseFile.getParent(), "license.back." + i + ".lic");
        }
        if (licenseFile.exists()) {
            FileUtils.copyFile(licenseFile, file);
        }
    }
}
