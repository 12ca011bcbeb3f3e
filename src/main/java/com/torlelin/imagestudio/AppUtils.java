/*
 * Loads the bundled application properties once and runs external processes. killAllTasks
 * force-kills processes by image name, and runCommand runs a command in a given directory and
 * returns its output. Both merge stderr into stdout, read the output byte by byte until end of
 * stream, and log failures instead of throwing them.
 */
package com.torlelin.imagestudio;

import com.torlelin.utils.OperatingSystemUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class AppUtils
{
    private static Logger _log = Logger.getLogger(AppUtils.class);

    private static Properties properties = null;

    /**
     * Synchronized so that concurrent first calls load the resource once; properties is assigned
     * before loading, so after an IOException is rethrown as RuntimeException, later calls return
     * the empty cached object without retrying.
     */
    public static synchronized Properties getProperties()
    {
        if (properties == null)
        {
            properties = new Properties();

            try
            {
                properties.load(AppUtils.class.getClassLoader().getResourceAsStream("imagestudio/resources/ImageStudioApp.properties"));

            }
            catch (IOException e)
            {
                _log.error("Got an exception.", e);
                throw new RuntimeException(e);
            }
        }

        return properties;
    }


    public static void killAllTasks(String exe)
    {
        try
        {
        	ProcessBuilder processBuilder = null;
        	// Outside macOS the taskkill command is used through cmd.exe; on macOS the .exe suffix
        	// is removed first, so app.exe is passed to killall as app.
        	if (OperatingSystemUtil.isNotOsx()) {
        		processBuilder = new ProcessBuilder("cmd.exe", "/C", "taskkill", "/F", "/IM", exe);
        	} else {
        		if (exe.endsWith(".exe")) {
        			exe = exe.substring(0, exe.length() - 4);
        		}
        		
        		processBuilder = new ProcessBuilder("/usr/bin/killall", "-9", "-d", exe);
        	}
        	
            processBuilder.redirectErrorStream(true);
            Process process = processBuilder.start();
            InputStream in = process.getInputStream();
            StringBuffer output = new StringBuffer();
            int next;

            // Each byte is cast straight to a char, so multibyte text is not decoded.
            while ((next = in.read()) != -1)
            {
                output.append((char)next);
            }

            _log.debug(output.toString());
            in.close();
        }
        catch (Exception e)
        {
            _log.error("Got an exception.", e);
        }
    }
    
    public static String runCommand(File rootDir, String... command) {
    	try {
        	ProcessBuilder processBuilder = new ProcessBuilder(command);
            processBuilder.redirectErrorStream(true);
            processBuilder.directory(rootDir);
            Process process = processBuilder.start();
            InputStream in = process.getInputStream();
            StringBuffer output = new StringBuffer();
            int next;

            while ((next = in.read()) != -1)
            {
                output.append((char)next);
            }

            in.close();
            return output.toString();
        }
        catch (Exception e)
        {
            _log.error("Got an exception.", e);
            
            // Null means the command could not be started or read; an empty string means it ran
            // with no output.
            return null;
       }
    	
    }
}
