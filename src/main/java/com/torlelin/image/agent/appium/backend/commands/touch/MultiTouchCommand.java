/*
 * Runs a multi-finger action from the request, given as one chain of touch actions per finger.
 * Known shapes are shortcut first: identical press-wait-release chains on Android become one
 * click, and two-finger press-move-release shapes become a pinch out or in. Other input is either
 * played as a single chain on Android or built into one multi gesture whose fingers are indexed by
 * chain position.
 */
package com.torlelin.image.agent.appium.backend.commands.touch;

import com.torlelin.device.DeviceType;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;

public class MultiTouchCommand extends TouchCommandBase {
    @Override
    protected void doExecute() {
        TouchAction[][] actions = getObject("actions", TouchAction[][].class);
        if (actions == null || actions.length == 0) {
            _log.warn("cannot empty multi touch action");
        } else {
            // Click takes only the first chain, since all chains share the same start point.
            if (TouchSequences.isRepeatedPressWaitRelease(actions) && deviceType == DeviceType.ANDROID) {
                click(actions[0]);
            } else if (TouchSequences.isPinchSequence(actions)) {
                pinchOut(actions);
            } else if (TouchSequences.isMoveSequence(actions)) {
                pinchIn(actions);
            } else {
                // Android accepts only one chain here. It plays that chain directly and skips the
                // multi gesture below.
                if (deviceType == DeviceType.ANDROID) {
                    if (actions.length != 1) {
                        throw STAppiumException.newNotImplementedException("multiTouchActions are currently not supported on the android platform");
                    }

                    performEach(actions[0]);
                    return;
                }

                controller.startMultiGesture("multiGesture");

                // Each finger plays its own chain in full.
                for (int i = 0; i < actions.length; i++) {
                    int maxIndex = actions[i].length;
                    for (int j = 0; j < maxIndex; ++j) {
                        // The index i tells the controller which finger this step belongs to.
                        actions[i][j].perform(deviceType, controller, contextType, i);
                    }
                }

                controller.performMultiGesture();
            }
        }
    }
}
