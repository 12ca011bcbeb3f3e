/*
 * Two options for after a wake: do nothing, or press home.
 */
package com.torlelin.image.agent.appiphone;

public enum WakeAction {
  AFTER_WAKE_DO_NOTHING,
  AFTER_WAKE_PRESS_HOME;
}
