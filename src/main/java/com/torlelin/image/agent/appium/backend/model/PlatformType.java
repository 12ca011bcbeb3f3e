package com.torlelin.image.agent.appium.backend.model;

/**
 * Mobile platform of a session, with the agent property that tells whether its native context is
 * non-instrumented.
 */
public enum PlatformType {
  ANDROID("android.native.nonInstrumented"),
  IOS("ios.native.nonInstrumented");

  public final String key;

  PlatformType(String key) {
    this.key = key;
  }
}
