/*
 * Lazily created single instance per class loader, holding a thread-safe map from session id to
 * SessionState.
 */
package com.torlelin.image.agent.appium.backend.session;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class STSessionManager {
    private static STSessionManager instance = null;
    private Map<String, SessionState> sessions = new ConcurrentHashMap<>();

    private STSessionManager() {
    }

    public static STSessionManager getInstance() {
        // Locking on the class for every call ensures that concurrent first calls create only one
        // instance.
        synchronized (STSessionManager.class) {
            if (instance == null) {
                instance = new STSessionManager();
            }
        }
        return instance;
    }

    public static void main(String[] args) {
        File file = new File("http://localhost:4723");
        System.out.println(file.isFile());
    }

}
