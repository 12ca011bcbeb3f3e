package com.torlelin.image.agent.android.adb.screen.injector;

/**
 * The minicap service state
 * Used for lazy initialization of minicap.
 */
enum MinicapState {

  /**
   * No attempts were made to instantiate minicap.
   */
  NEVER_ATTEMPTED_TO_CREATE_MINICAP_CLIENT,

  /**
   * minicap was attempted to be initialized and created successfully.
   */
  CREATED_A_MINICAP_CLIENT,

  /**
   * An attempt of minicap initialization failed; no further attempts are made.
   */
  DONT_EVER_ATTEMPT_TO_CREATE_MINICAP_CLIENT
}
