/*
 * Single shared dispatcher that forwards foreground and background events to every registered
 * AppStateListener. Listeners are kept in a copy-on-write list, so registration can change during
 * a dispatch without disturbing the loop in progress. An exception from one listener is logged as
 * a warning and does not stop delivery to the rest.
 */
package com.torlelin.device.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public enum AppDetector {

    INSTANCE;
    private static Logger _log = Logger.getLogger(AppDetector.class);

    private List<AppStateListener> deviceAppDetectorLIsteners = new CopyOnWriteArrayList<>();

    public void addListener(AppStateListener choosenListener) {
        deviceAppDetectorLIsteners.add(choosenListener);
    }

    public void removeListener(AppStateListener choosenListener) {
        deviceAppDetectorLIsteners.remove(choosenListener);
    }

    public void onApplicationDidBecomeForeground(AppEvent event) {
        for (AppStateListener listener : deviceAppDetectorLIsteners) {
            try {
                listener.applicationDidBecomeForeground(event);
            } catch (Exception e) {
                _log.warn(e);
            }
        }
    }

    public void onApplicationDidBecomeBackground(AppEvent event) {
        for (AppStateListener listener : deviceAppDetectorLIsteners) {
            try {
                listener.applicationDidBecomeBackground(event);
            } catch (Exception e) {
                _log.warn(e);
            }
        }
    }

}
