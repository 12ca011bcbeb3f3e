package com.torlelin.image.agent.qtpaddin;

import com.torlelin.device.Device;
import com.torlelin.image.agent.CommandAnnotation;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Static helpers for command response maps. Every map has "status" as "true" or "false", and
 * success maps also have "retKey" naming the key that holds the value.
 */
public class QtpAddinControllerHelper {

    private static Logger log = Logger.getLogger(QtpAddinControllerHelper.class);
    
    /**
     * Process-wide controller; it stays null until setQtpAddinController is called.
     */
    private static QtpAddinControllerInterface controller = null;
    
    public static QtpAddinControllerInterface getInstance() {
        return controller;
    }
    
    public static void setQtpAddinController(QtpAddinControllerInterface controllerInterface) {
        controller = controllerInterface;
    }
    
    public static Device lastFocused = null;
    
    /**
     * Set this to scale the image to a specific size
     */
    public static int imageScaleInto = 500;
    
    /**
     * Convenient helper method for building the response map for an exception.
     * 
     * @param e the exception whose cause chain is put in the map response.
     * @return a new Map to be used as the response for a command.
     * 
     * @see #buildErrorMessageMap(String)
     */
    @CommandAnnotation
    public static Map<String, Object> buildErrorMessageMap(Throwable e) {
        String msg = "";
        Throwable ex = e; 
        // Walks the cause chain so every nested exception adds one "SimpleName: message" line.
        while (ex != null) {
            msg += ex.getClass().getSimpleName() + ": " + ex.getMessage() + "\n";
            ex = ex.getCause();
        }
        log.error("Exception: ", e);
        return buildErrorMessageMap(msg);
    }

    /**
     * Convenient helper method for building the response map. 
     * @param errorMessage the error message to put in the map response.
     * @return a new Map to be used as the response for a command.
     */
    @CommandAnnotation
    public static Map<String, Object> buildErrorMessageMap(String errorMessage) {
        Map<String, Object> map = new HashMap<>();
        map.put("status", "false");
        if (errorMessage != null) { 
            // Messages longer than 1000 characters are cut to their first 999 plus a note pointing
            // to the log; the log entry keeps the full text.
            map.put("errorMessage", (errorMessage.length() > 1000)?errorMessage.substring(0, 999) + "...\n<Message to long. See full message in log>":errorMessage);
        }
        log.error("Returned map message: " + errorMessage);
        return map;
    }

    
    /**
     * Convenient helper method for building the response map. 
     * @param key the non-reserved key to put in the map response.
     * @param value the value for the key to put in the map response.
     * @return a new Map to be used as the response for a command.
     */
    @CommandAnnotation
    public static Map<String, Object> buildSimpleResponseMap(String key, Object value) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("status", "true");
        // If key is "status" or "retKey", it overwrites the reserved entries, so callers must use
        // a non-reserved key.
        map.put("retKey", key);
        map.put(key, value);
        return map;
    }
    
}
