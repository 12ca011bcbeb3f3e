/*
 * Holds the three pending-action lists of one ActionAggregator, keyed by ButtonEventAction,
 * KeyAction and InputAction. The aggregator files each action under the first key its class is an
 * instance of, and throws for an action that matches none of them.
 */
package com.torlelin.image.deviceactions;

import com.torlelin.image.deviceactions.actions.AtomicAction;
import com.torlelin.image.deviceactions.actions.ButtonEventAction;
import com.torlelin.image.deviceactions.actions.InputAction;
import com.torlelin.image.deviceactions.actions.KeyAction;

import java.util.ArrayList;
import java.util.HashMap;

class ActionListMap extends HashMap<Class<? extends AtomicAction>, ArrayList<? extends AtomicAction>> {
    private static final long serialVersionUID = -3567633106064059998L;
    final ActionAggregator aggregator;

    ActionListMap(ActionAggregator aggregator) {
        super();
        this.aggregator = aggregator;
        this.put(ButtonEventAction.class, new ArrayList<ButtonEventAction>());
        this.put(KeyAction.class, new ArrayList<KeyAction>());
        this.put(InputAction.class, new ArrayList<InputAction>());
    }
}
