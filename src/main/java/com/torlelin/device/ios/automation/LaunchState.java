/*
 * Progress states a readiness poll shares with its output-watching thread.
 */
package com.torlelin.device.ios.automation;

enum LaunchState
{
    STOP_SCANNING,
    WAITING_FOR_RESULT,
    LAUNCHED_SUCCESSFULLY
}
