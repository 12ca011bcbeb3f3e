/*
 * Runs one PickerOperation against an element already located in the command status. It first
 * checks that the element was found and, off Android, that it looks like a picker. It then
 * performs the operation and turns the result into a success log line or a user-facing error.
 * Every failure path goes through fail, which marks the status and throws.
 */
package com.torlelin.image.agent.commands.picker;

import com.torlelin.config.ProductConfig;
import com.torlelin.device.DeviceType;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.OperationResult;
import com.torlelin.image.agent.CommandStatus;
import com.torlelin.image.agent.commands.BaseCommand;
import com.torlelin.image.agent.commands.ElementContext;

public class PickerWheelCommand extends BaseCommand {
    private ElementContext elementContext;
    private String value;
    private int index;
    private PickerOperation operation;

    public PickerWheelCommand(CommandStatus state, ElementContext elementContext, String value, int index, PickerOperation operation) {
        super(state, elementContext.getCommandId());
        this.elementContext = elementContext;
        this.value = value;
        this.index = index;
        this.operation = operation;
    }

    @Override
    public void execute() {
        validateElement();

        OperationResult result = operation.perform();

        if (result.isSucceed()) {
            reportSuccess(operation.describe());
        } else {
            reportFailure(result.getResult());
        }
    }

    private void reportSuccess(final String logLine) {
        this.getSt().setStatus(true);
        this.getSt().setLogLine(logLine);
    }

    private void reportFailure(final String outcome) {
        String errorMessage;
        // The specific out-of-bounds message is checked first and passed through unchanged. It
        // also contains "bounds" and "index", so the later branches would otherwise rewrite it.
        if (outcome != null && outcome.contains("target index is out of bounds")) {
            errorMessage = outcome;
        } else if (outcome != null && outcome.contains("bounds")) {
            // For example, an outcome "wheel out of bounds" with index 4 reports that there is no
            // wheel at index 4.
            errorMessage = "There is no wheel at index " + index + " Please select valid picker wheel index (start at 0).";
        } else if (outcome != null && outcome.contains("index")) {
            errorMessage = "The Picker doesn't contain the value " + value;
        } else {
            errorMessage = "Failed to set value";
        }
        fail(errorMessage);
    }

    private void validateElement() {
        if (hasNoElement()) {
            fail("Element " + elementContext.getElementName() + " in zone " + elementContext.getZone() + " was not found.");
        }

        // Android devices skip the picker class check.
        if (!DeviceType.ANDROID.equals(getDevice().getDeviceType()) && !isPickerElement(getSt().getSearchElement())) {
            fail("Element " + elementContext.getElementName() + " is not a valid picker element, " +
                    "for more info visit https://docs.product.example");
        }
    }

    /**
     * True when either the superclass property, whose key depends on ProductConfig.automationOnly,
     * or the class property contains "picker" in any case, e.g. a class "SomePickerView".
     */
    public static boolean isPickerElement(final UiNode searchElement) {
        String superClass = searchElement.getPropertyValue(ProductConfig.automationOnly
                ? "known_class"
                : "knownSuperClass");
        String class2 = searchElement.getPropertyValue("class");
        return (superClass != null && superClass.toLowerCase().contains("picker")) ||
                (class2 != null && class2.toLowerCase().contains("picker"));
    }

    /**
     * Throws after updating the status, so a failure in validateElement stops execute before the
     * operation is performed.
     */
    private void fail(String errorMessage) {
        this.getSt().setStatus(false);
        this.getSt().setLogLineOnce(errorMessage);
        this.getSt().setErrorMessage(errorMessage);
        throw new RuntimeException(errorMessage);
    }

    private boolean hasNoElement() {
        return this.getSt().getElementLocation() == null || this.getSt().getSearchElement() == null;
    }
}
