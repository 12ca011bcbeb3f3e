/*
 * Background daemon that scans ControllerManager.controllers about once a second under that map's
 * lock and releases the controllers of sessions that are not running and have been idle past their
 * own timeout. Keys to drop are gathered during the scan and removed afterwards. In mac grid mode
 * without trace mode, emptying the map ends the process.
 */
package com.torlelin.image.agent;

import com.torlelin.config.ProductConfig;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.utils.ThreadUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ControllerWatchDog extends Thread
{
    private volatile boolean stop = false;
    private static ControllerWatchDog instance = null;
    
    /**
     * Lazily creates and starts the one thread on first call; synchronized so concurrent callers
     * cannot start two. As a low-priority daemon it does not keep the JVM alive.
     */
    public static synchronized ControllerWatchDog getInstance()
    {
        if(instance == null) {
            instance = new ControllerWatchDog();
            instance.setDaemon(true);
            instance.setPriority(Thread.MIN_PRIORITY);
            instance.start();
        }
        
        return instance;
    }
    
    private ControllerWatchDog()
    {
        super("Controller Watch Dog");
    }
    
    public void run()
    {
        do {
            if (ControllerManager.controllers.isEmpty()) {
                ThreadUtils.sleep(1000);
                continue;
            }
            synchronized (ControllerManager.controllers) {
                try {
                    Set<String> toRemove = new HashSet<String>();
                    // Read once per pass; it only decides whether the extra debug-idle message is
                    // logged.
                    boolean debugDisabled = StudioConfiguration.getInstance2().getBooleanProperty(ProjectProperty.DISABLE_DEBUG_MODE);
                    for (Map.Entry<String, ControllerSession> e : ControllerManager.controllers.entrySet()) {
                        // Sessions whose keys start with these two prefixes are never timed out.
                        if (e.getKey().startsWith("clientID:General:UI"))
                            continue;
                        if(e.getKey().startsWith("clientID:UFT:QTPStatic")) {
                            continue;
                        }
                        boolean isDebug = e.getKey().startsWith("clientID:Debug:Client") && !debugDisabled;
                        ControllerSession session = e.getValue();
                        int timeout = session.getTimeout();
                        // Example: last update at 10,000, now 75,000, timeout 60,000 gives 65,000
                        // ms idle, so a stopped session is past its timeout.
                        long timeAger = System.currentTimeMillis() - session.getLastUpdate();
                        if (!session.isRunning() && timeAger > timeout) {
                            // The watch dog itself was not scheduled for longer than the timeout, so the session is kept
                            if (System.currentTimeMillis() - session.getLastCheck() > timeout) {
                                ControllerManager.log.debug("Controller Watch Dog was with low CPU" + (System.currentTimeMillis() - session.getLastCheck()) + " ms");
                                ControllerManager.log.debug("Controller with sessionID = '" + e.getKey() + "' got timeout, but not be released ");
                                // Refreshing the check time here means the next pass sees a small
                                // gap and can release the session if it is still idle.
                                session.markChecked();
                                continue;
                            }
                            toRemove.add(e.getKey());
                            ControllerManager.log.debug("Controller with sessionID = '" + e.getKey() + "' last time update was before " + timeAger + " ms, and will be released");
                            if(isDebug) {
                                ControllerManager.log.debug("Debug session ended after being idle for " + TimeUnit.MILLISECONDS.toMinutes(timeAger) +
                                    " minutes. Rerun you test to continue debugging.");
                            }
                        }
                        else if (!session.isRunning() && timeAger > timeout / 2) {
                            // Past half the timeout but not the full timeout, the session is only
                            // logged, not released.
                            ControllerManager.log.debug("Client with sessionId ='" + e.getKey() + "' last time update was before " + timeAger + " ms");
                        }
                        // Each session not skipped by prefix has its check time refreshed here or
                        // in the gap branch above.
                        session.markChecked();
                    }
                    for (String s : toRemove) {
                        // Entries are removed only after the scan has finished, and each removed
                        // session's controller, if any, is released.
                        ControllerSession session = ControllerManager.controllers.remove(s);
                        if (session != null && session.getController() != null) {
                            session.getController().releaseController();
                        }
                    }
                    if (ProductConfig.macGridMode && ControllerManager.controllers.isEmpty() && !ProductConfig.traceMode) {
                        ControllerManager.log.debug("Client released all controllers and Headless execution will stop");
                        System.exit(0);
                    }
                }
                catch (Exception e2) {
                    // A failure in one pass is logged and the loop carries on with the next pass.
                    ControllerManager.log.warn("CheckActiveClients thread exception", e2);
                }
            }
            ThreadUtils.sleep(1000);
        }
        while (!stop);
    }
}
