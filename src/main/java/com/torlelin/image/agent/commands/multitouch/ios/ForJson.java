package com.torlelin.image.agent.commands.multitouch.ios;

import com.google.gson.Gson;

import java.util.List;

/**
 * The JSON form of an iOS gesture: its name and one touch path per finger.
 */
class ForJson {
    private final String name;
    private final List<TouchPath> paths;

    ForJson(String name, List<TouchPath> paths) {
        this.name = name;
        this.paths = paths;
    }

    String toJson() {
        return new Gson().toJson(this);
    }
}
