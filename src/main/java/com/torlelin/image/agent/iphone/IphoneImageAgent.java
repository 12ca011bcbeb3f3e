package com.torlelin.image.agent.iphone;

/**
 * A device agent that also delivers the device's screen images.
 */
public interface IphoneImageAgent extends DeviceAgent {
}
