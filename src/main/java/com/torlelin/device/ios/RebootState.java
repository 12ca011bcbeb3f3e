/*
 * States of a reboot, moved through by RebootMonitor from REBOOT_STARTED.
 */
package com.torlelin.device.ios;

enum RebootState {
    NEVER_REBOOT,
    REBOOT_STARTED,
    TIMEOUT_PASSED_AFTER_REBOOT,
    REBOOT_ENDED
}
