/*
 * A Device type whose close() the capture thread and remote device call after repeated I/O
 * failures.
 */
package com.torlelin.image.agent.blackberry;

import com.torlelin.device.Device;

public interface DeviceConnection extends Device {
}
