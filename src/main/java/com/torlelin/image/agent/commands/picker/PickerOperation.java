/*
 * One picker action: perform runs it on the device, and describe gives its success log line.
 */
package com.torlelin.image.agent.commands.picker;

import com.torlelin.image.OperationResult;

public interface PickerOperation {
    OperationResult perform();
    String describe();
}
