/*
 * Contract for opening a minicap agent, either with logger, lifecycle config and ddmlib device or
 * by name and session only, and for shutting down.
 */
package com.torlelin.device.android.minicap;

import com.android.ddmlib.IDevice;
import com.torlelin.device.DeviceLogger;
import com.torlelin.device.android.CommandRunner;

interface AgentProvider {
   MinicapService openAgent(String deviceName, DeviceLogger parentLogger, DeviceLifecycleConfig config,
                            IDevice device, CommandRunner deviceSession);
   MinicapService openAgent(String deviceName, CommandRunner deviceSession);
   void shutdown();
}
