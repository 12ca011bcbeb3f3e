/*
 * Runs a single-finger touch chain: press-wait-release becomes a click and press-wait-move-release
 * a drag; any other chain plays step by step, wrapped in one multi gesture on iOS so its steps
 * form one gesture.
 */
package com.torlelin.image.agent.appium.backend.commands.touch;

import com.torlelin.device.DeviceType;

public class TouchCommand extends TouchCommandBase {
    @Override
    protected void doExecute() {
        TouchAction[] actions = getObject("actions", TouchAction[].class);

        if (TouchSequences.isPressWaitRelease(actions)){
            click(actions);
            return;
        }

        if (TouchSequences.isPressWaitMoveRelease(actions)){
            drag(actions);
            return;
        }

        if (deviceType == DeviceType.IOS){
            controller.startMultiGesture("multiGesture");
        }
        performEach(actions);

        if (deviceType == DeviceType.IOS){
            controller.performMultiGesture();
        }
    }


}
