/*
 * Gives the aggregation timeouts in milliseconds: 300 for buttons and pointer input, 3000 for keys
 * and pinches. The PinchInputAction entry has no list of its own in ActionListMap; the timeout
 * thread reads it only to time pinch steps kept in the InputAction list.
 */
package com.torlelin.image.deviceactions;

import com.torlelin.image.deviceactions.actions.AtomicAction;
import com.torlelin.image.deviceactions.actions.ButtonEventAction;
import com.torlelin.image.deviceactions.actions.InputAction;
import com.torlelin.image.deviceactions.actions.KeyAction;
import com.torlelin.image.deviceactions.actions.PinchInputAction;

import java.util.HashMap;

/**
 * Aggregation timeouts in milliseconds per action list class.
 */
class TimeoutMap extends HashMap<Class<? extends AtomicAction>, Integer> {
    private static final long serialVersionUID = -3567633106064059998L;
    final ActionAggregator aggregator;

    TimeoutMap(ActionAggregator aggregator) {
        super();
        this.aggregator = aggregator;
        this.put(ButtonEventAction.class, 300);
        this.put(KeyAction.class, 3000);
        this.put(InputAction.class, 300);
        this.put(PinchInputAction.class, 3000);
    }
}
