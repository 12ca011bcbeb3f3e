/*
 * Moves one picker wheel a number of steps up or down through DeviceControl. create parses the
 * user's "direction:steps" text into an instance, and perform runs the move. When the device
 * reports an operation failure, perform returns a failure result rather than throwing.
 */
package com.torlelin.image.agent.commands.picker;

import com.torlelin.device.DeviceType;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.DeviceControl;
import com.torlelin.image.FailureResult;
import com.torlelin.image.OperationResult;
import com.torlelin.image.SuccessResult;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.OperationFailureException;
import com.torlelin.image.agent.UserInputException;
import com.torlelin.logging.Log4jConfig;

import org.apache.log4j.Logger;

public class PickerWheelMove implements PickerOperation {
    private static Logger _log = Log4jConfig.getLogger(SetPickerOperation.class);
    private final DeviceControl uiHandler;
    private final UiNode element;
    private final int index;
    private final String direction;
    private final int steps;

    public PickerWheelMove(DeviceControl uiHandler, UiNode element, int index, String direction, int steps) {
        this.uiHandler = uiHandler;
        this.element = element;
        this.steps = steps;
        this.direction = direction;
        this.index = index;
    }

    @Override
    public OperationResult perform() {
        try {
            if (this.uiHandler.getDeviceType().equals(DeviceType.ANDROID)) {
                // Android is rejected here as a user-input error before any move is attempted.
                throw new InternalException(null, "Method input is not supported for Android devices", InternalException.USER_INPUT_ERROR);
            }
            this.uiHandler.movePicker(element, index, direction, steps);
            return new SuccessResult();
        } catch (OperationFailureException e) {
            return new FailureResult(e.getMessage());
        }
    }

    @Override
    public String describe() {
        return "Picker wheel was moved "+direction+" "+steps+" times.";
    }

    /**
     * For "up:42" the tokens are "up" and "42", giving direction "up" and 42 steps. "up:1:2" fails
     * the two-token check and "up:x" fails parsing, both as UserInputException.
     */
    public static PickerOperation create(DeviceControl deviceControl, UiNode element, String value, int index) {
        String format = "Expected syntax for value:'direction:numberOfSteps',\nwhere direction is one of up/down. e.g, up:42";
        String[] tokens = value.split(":");
        if (tokens.length != 2) {
            throw new UserInputException("Incorrect format for moving picker wheel.\n"+format);
        }
        String direction = tokens[0];
        String span = tokens[1];
        // The direction check runs on the whole value, as the factory's does, so it matches the
        // prefix of the text rather than the token alone.
        if (!isValidDirection(value)) {
            throw new UserInputException("Incorrect direction for moving picker wheel. Expected up or down.\n"+format);
        }
        int steps;
        try {
            // parseInt also accepts a sign, so "down:-3" yields -3 steps.
            steps = Integer.parseInt(span);
        } catch (NumberFormatException e) {
            _log.error("Move picker wheel expects a number of steps. Syntax: 'up:number' or 'down:number'", e);
            throw new UserInputException("Number of steps for picker movement should be a number.\n"+format);
        }
        return new PickerWheelMove(deviceControl, element, index, direction, steps);
    }

    public static boolean isValidDirection(String value) {
        // The factory uses this to choose a move over a set, so any value starting with either
        // prefix is parsed as a move.
        return value.startsWith(PickerDirection.UP.prefix) || value.startsWith(PickerDirection.DOWN.prefix);
    }
}
