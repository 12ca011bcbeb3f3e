/*
 * Callback for objects that are told when a device bridge connects or disconnects.
 */
package com.torlelin.image.agent.iphone.iosbridge;

public interface BridgeConnectionListener
{
    void onBridgeConnectionChanged(BridgeConnectionEvent event);
}
