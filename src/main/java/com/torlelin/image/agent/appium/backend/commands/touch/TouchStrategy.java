/*
 * Bundles, per platform, the performer or callback for each touch action name that TouchAction
 * dispatches. Each constant holds one instance of each performer, shared by every action played on
 * that platform.
 */
package com.torlelin.image.agent.appium.backend.commands.touch;

import com.torlelin.device.DeviceType;
import com.torlelin.image.ControllerInterface;

import java.util.function.BiConsumer;

enum TouchStrategy {
    /**
     * Android release and wait ignore the finger index.
     */
    ANDROID(new Press(), (controllerInterface, index) -> controllerInterface.touchUp(), (controllerInterface, duration, index) -> controllerInterface.sleep(duration), new MoveTo(), new LongPress(), new Tap()),
    IOS(new MultiPress(), ControllerInterface::multiTouchUp, ControllerInterface::multiWait, new MultiMoveTo(), new MultiLongPress(), new MultiTap()),
    ;

    final TouchPerformer press;
    final BiConsumer<ControllerInterface, Integer> release;
    final WaitAction wait;
    final TouchPerformer moveTo;
    final TouchPerformer longPress;
    final TouchPerformer tap;


    TouchStrategy(TouchPerformer press, BiConsumer<ControllerInterface, Integer> release, WaitAction wait, TouchPerformer moveTo, TouchPerformer longPress, TouchPerformer tap) {
        this.press = press;
        this.release = release;
        this.wait = wait;
        this.moveTo = moveTo;
        this.longPress = longPress;
        this.tap = tap;
    }

    static TouchStrategy fromDeviceType(DeviceType deviceType){
        // Any device type other than Android, null included, maps to IOS.
        return deviceType == DeviceType.ANDROID ? ANDROID : IOS;
    }
}
