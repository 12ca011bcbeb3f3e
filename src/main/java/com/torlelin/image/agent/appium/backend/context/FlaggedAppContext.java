package com.torlelin.image.agent.appium.backend.context;

/**
 * An app context with an android flag, which is required to construct a new instance.
 */
abstract class FlaggedAppContext extends AppContext {

  /**
   * Final, so it must be given at construction and is kept by copies.
   */
  protected final boolean android;

  /**
   * A new instance always needs the flag, so callers must know the target OS.
   */
  FlaggedAppContext(AppType appType, boolean android) {
    super(appType);
    this.android = android;
  }

}
