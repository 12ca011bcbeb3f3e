package com.torlelin.image.agent.iphone;

/**
 * Marks the iOS devices driven through the agent of a jailbroken device.
 */
public interface IPhoneDevice {
}
