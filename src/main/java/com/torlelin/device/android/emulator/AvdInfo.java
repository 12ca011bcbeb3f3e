package com.torlelin.device.android.emulator;

import java.util.Map;

/**
 * An Android virtual device read from its .ini file: name, folder, target and the properties of
 * its config.ini. Ordered by name.
 */
public class AvdInfo implements Comparable<AvdInfo> {
    private String name;
    private String path;
    private String target;
    private Map<String, String> configProperties;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setConfigProperties(Map<String, String> configProperties) {
        this.configProperties = configProperties;
    }

    @Override
    public int compareTo(AvdInfo other) {
        return String.valueOf(name).compareTo(String.valueOf(other.name));
    }

    @Override
    public String toString() {
        return name + " (" + target + ", " + path + ')';
    }
}
