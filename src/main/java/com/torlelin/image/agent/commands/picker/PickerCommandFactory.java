/*
 * Builds the command for a picker action. A value starting with a direction prefix becomes a wheel
 * move and anything else becomes a set-value operation; each is wrapped in PickerWheelCommand with
 * the shared status and element context.
 */
package com.torlelin.image.agent.commands.picker;

import com.torlelin.image.agent.CommandStatus;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.commands.BaseCommand;
import com.torlelin.image.agent.commands.ElementContext;

public class PickerCommandFactory {
    CommandStatus state;
    ElementContext elementContext;
    String value;
    int index;

    public PickerCommandFactory(CommandStatus state, ElementContext elementContext, String value, int index) {
        this.state = state;
        this.elementContext = elementContext;
        this.value = value;
        this.index = index;
    }

    public BaseCommand create() {
        if (PickerWheelMove.isValidDirection(value)) return createMoveOperation();
        return createSetOperation();
    }

    private BaseCommand createSetOperation() {
        // The status's search-element attribute flag is passed as SetPickerOperation's automator
        // flag.
        SetPickerOperation setOperation = new SetPickerOperation(
                elementContext.getUiHandler(),
                state.getSearchElement(),
                state.hasSearchElementAttribute(),
                elementContext.getElementName(),
                value,
                index
        );
        return new PickerWheelCommand(state, elementContext, value, index, setOperation);
    }

    private BaseCommand createMoveOperation() {
        try {
            PickerOperation moveOperation = PickerWheelMove.create(elementContext.getUiHandler(), state.getSearchElement(), value, index);
            return new PickerWheelCommand(state, elementContext, value, index, moveOperation);
        } catch (InternalException e) {
            state.setErrorMessage(e.getMessage());
            return new FailingCommand(this, state, elementContext.getCommandId(), e);
        }
    }
}
