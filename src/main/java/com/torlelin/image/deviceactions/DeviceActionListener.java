package com.torlelin.image.deviceactions;

import com.torlelin.image.deviceactions.actions.DeviceAction;

/**
 * Told by the DeviceActionManager when a device action is queued, and before and after it runs.
 */
public interface DeviceActionListener {

   void actionQueued( DeviceAction action );

   void doBeforeAction( DeviceAction action );

   void doAfterAction( DeviceAction action );
}
