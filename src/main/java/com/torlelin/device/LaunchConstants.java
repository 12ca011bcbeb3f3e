/*
 * String constants for launch-related keys, kept in one place so callers share the exact
 * spellings.
 */
package com.torlelin.device;

public class LaunchConstants {
  public static final String RELAUNCH = "relaunch";
  public static final String INSTRUMENTED = "instrumented";
  public static final String LAUNCH_ARGS = "launch_args";
  public static final String LAUNCH_ENV = "launch_env";
}
