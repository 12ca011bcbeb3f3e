package com.google.android.testing.nativedriver.common;

import org.openqa.selenium.remote.DriverCommand;

/**
 * Extends selenium's {@link DriverCommand} with additional command names.
 */
public interface AndroidNativeDriverCommand extends DriverCommand {

  public static final String SEND_KEYS_TO_SESSION = "sendKeysToSession";
  public static final String SEND_MODIFIER_KEY_TO_ACTIVE_ELEMENT = "sendModifierKeyToActiveElement";

}
