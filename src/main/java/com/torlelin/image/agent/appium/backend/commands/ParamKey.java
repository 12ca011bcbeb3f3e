/*
 * Names the result-map keys that readResult looks up through keyName.
 */
package com.torlelin.image.agent.appium.backend.commands;

public enum  ParamKey {
    TEXT("text");

    public final String keyName;

    ParamKey(String keyName) {
        this.keyName = keyName;
    }
}
