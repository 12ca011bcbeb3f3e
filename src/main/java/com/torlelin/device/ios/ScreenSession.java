package com.torlelin.device.ios;

import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

public interface ScreenSession {

    void close();

    Map<Integer, Pair<String, String>> getSessions();

    void connect(String host, int port);

    boolean isAlive();

    String request(String path1, Integer action, int delayInMS);
}
