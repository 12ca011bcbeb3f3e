/*
 * Watches a state file whose first line holds a JSON record of the frontmost app, and turns that
 * line into AppStateNotification objects. getFrontmostApp reads and parses the file on demand. A
 * watcher thread is started by the first addListener call; every 50 ms it checks the file's
 * modification time, and when that time grows it reads the first line and passes the parsed
 * notification to each registered listener. Parse failures and listener exceptions are logged and
 * swallowed, so one bad record or callback does not stop the watching. close interrupts the
 * watcher, which then exits.
 */
package com.torlelin.ios.simulator;

import com.torlelin.device.ios.AppStateNotification;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.log4j.Logger;

public class FrontmostAppMonitor {

    private static final Logger log = Logger.getLogger(FrontmostAppMonitor.class);
    private final String statePath;
    private final String label;
    private final Set<Consumer<AppStateNotification>> listeners = new HashSet<>(1);
    private final Thread watcher;


    public FrontmostAppMonitor(String label, String statePath) {
        this.label = label;
        this.statePath = statePath;
        this.watcher = new Thread(() -> {
            // The baseline is taken when the thread starts, not at construction, so only a write
            // that is newer than that moment is reported. A missing file gives 0 here, so a file
            // that appears later counts as a change.
            long current = new File(statePath).lastModified();
            while (true) {
                try {
                    long lastModified = new File(statePath).lastModified();
                    if (lastModified > current) {
                        current = lastModified;

                        // read line from file
                        try (BufferedReader reader = new BufferedReader(new FileReader(statePath))) {
                            String line = reader.readLine();
                            notifyListeners(line, listeners);
                        }
                    }
                    // The sleep is inside the try, so an interrupt that arrives while waiting is
                    // caught just below and ends the loop.
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag before the thread returns; this is the path
                    // taken after close.
                    Thread.currentThread().interrupt();
                    return;
                } catch (Exception ex) {
                    // Other failures, such as the file disappearing between the time check and the
                    // read, are logged, and polling continues.
                    log.error("", ex);
                }
            }
        });
    }

    /**
     * Reads the file directly and does not depend on the watcher thread. The result is null when
     * the file is missing, empty, or its first line cannot be parsed.
     */
    public AppStateNotification getFrontmostApp() {
        AppStateNotification notification = null;
        try (BufferedReader reader = new BufferedReader(new FileReader(statePath))) {
            String notificationData = reader.readLine();
            notification = Optional.ofNullable(notificationData)
                    .map(this::parseNotification)
                    .orElse(null);
        } catch (Exception ex) {
            log.error("Failed to read frontmost application state.", ex);
        }

        return notification;
    }

    /**
     * The line is parsed once and the same notification goes to every listener. When parsing
     * yields null, no one is called. Each listener runs in its own try, so a throwing callback
     * does not skip the others.
     */
    private void notifyListeners(String notificationData, Set<Consumer<AppStateNotification>> listeners) {
        AppStateNotification notification = parseNotification(notificationData);
        if (notification == null) {
            return;
        }

        listeners.forEach(listener -> {
            try {
                listener.accept(notification);
            } catch (Exception e) {
                log.error("Notification callback failed " + notificationData, e);
            }
        });
    }

    /**
     * Gson reads JSON numbers in an untyped Map as Double, hence the cast to Number and intValue:
     * "pid": 42 arrives as 42.0 and becomes 42. A non-object line or a missing pid throws, which
     * is logged here, and null is returned.
     */
    @SuppressWarnings("unchecked")
    private AppStateNotification parseNotification(String notificationData) {
        AppStateNotification notification = null;
        try {
            Map<String, Object> result = new Gson().fromJson(notificationData, Map.class);
            notification = new AppStateNotification((String) result.get("bundleID"),
                    true, ((Number) result.get("pid")).intValue(),
                    (String) result.get("displayName"), null);
        } catch (Exception ex) {
            log.error("Failed to parse notification: " + notificationData, ex);
            return null;
        }
        log.debug(notification);
        return notification;
    }

    /**
     * Only interrupts the thread and does not wait for it to end. If no listener was ever added,
     * the thread is still NEW, isAlive is false, and nothing happens.
     */
    public synchronized void close() {
        if (watcher.isAlive()) {
            watcher.interrupt();
        }
    }

    /**
     * A Thread can be started only once. The NEW check starts it on the first listener only, and
     * after close the thread is TERMINATED, so it is not started again.
     */
    synchronized void addListener(Consumer<AppStateNotification> listener) {
        listeners.add(listener);
        if (watcher.getState().equals(Thread.State.NEW)) {
            watcher.start();
        }
    }

    /**
     * Removing the last listener leaves the watcher polling; only close stops it.
     */
    synchronized void removeListener(Consumer<AppStateNotification> listener) {
        listeners.remove(listener);
    }
}
