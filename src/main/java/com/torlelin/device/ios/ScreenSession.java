package com.torlelin.device.ios;

import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * evaluate and listPages forward to request and getSessions, so implementations only need those.
 */
public interface ScreenSession {

    void close();

    Map<Integer, Pair<String, String>> getSessions();

    void connect(String host, int port);

    boolean isAlive();

    String request(String path1, Integer action, int delayInMS);

    /** Runs the script in the tab (null for the current one) and returns its result. */
    default String evaluate(String script, Integer tabId, int timeoutMs) {
        return request(script, tabId, timeoutMs);
    }

    /** The open tabs by id, each with its title and url. */
    default Map<Integer, Pair<String, String>> listPages() {
        return getSessions();
    }
}
