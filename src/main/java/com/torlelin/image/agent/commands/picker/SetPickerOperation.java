/*
 * Sets a picker wheel to a value through a SET_PICKER operation on DeviceControl, with the
 * argument layout chosen by device type.
 */
package com.torlelin.image.agent.commands.picker;

import com.torlelin.device.DeviceType;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.DeviceControl;
import com.torlelin.image.OperationResult;
import com.torlelin.image.OperationType;
import com.torlelin.image.agent.InternalException;

public class SetPickerOperation implements PickerOperation {
    private final DeviceControl uiHandler;
    UiNode element;
    final boolean isAutomator;
    private String value;
    private int index;
    private final String elementName;

    public SetPickerOperation(DeviceControl uiHandler, UiNode element, boolean isAutomator,
                              String elementName, String value, int index) {
        this.uiHandler = uiHandler;
        this.element = element;
        this.isAutomator = isAutomator;
        this.elementName = elementName;
        this.value = value;
        this.index = index;
    }

    @Override
    public OperationResult perform() {
        if (DeviceType.ANDROID.equals(uiHandler.getDeviceType())) {
            // On Android the value must have exactly two colon-separated parts, which are passed
            // as the two operation arguments. "a:b" works, while "a" or "a:b:c" throws a
            // user-input error.
            String[] params = value.split(":");
            if (params.length != 2) {
                throw new InternalException(null, "Received incorrect value", InternalException.USER_INPUT_ERROR);
            }
            return uiHandler.executeOperation(element, OperationType.SET_PICKER, new String[]{params[0], params[1]});
        }
        // On other devices the value and wheel index are joined with a comma, e.g. "May" with
        // index 1 gives "May,1". This is sent with "text" and the automator flag as "true" or
        // "false".
        String input = value + "," + index;
        return uiHandler.executeOperation(element, OperationType.SET_PICKER, new String[]{"text", input, Boolean.toString(isAutomator)});
    }

    @Override
    public String describe() {
        return "Set wheel "+index +" of picker element: \""+elementName+"\" to "+value;
    }
}
