/*
 * Aggregated double-Home action. Its execution asks the device whether it can handle the hardware
 * key taken from the first atomic action, which is cast to ButtonEventAction.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;
import com.torlelin.image.agent.HardwareKey;

import java.util.ArrayList;

public class DoubleHomeAction extends AggregatedAction {
    HardwareKey button = null;
    Device device;

    public DoubleHomeAction(ArrayList<AtomicAction> atomicActionList) {
        super(atomicActionList);
        type = ActionType.DoubleHome;

        if (atomicActionList != null && atomicActionList.get(0) != null) {
            button = (((ButtonEventAction) atomicActionList.get(0)).getButton());
        }

        // Keeps the first action's device, though internalExecute resolves the device through
        // getDeviceForExecution.
        device = atomicActionList.get(0).getDevice();
    }

    @Override
    protected boolean internalExecute() {
        return getDeviceForExecution().canHandleAll(button);
    }

}
