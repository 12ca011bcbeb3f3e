/*
 * Runs a background loop for one ActionAggregator that every 20 ms checks each pending list and
 * flushes it once its gesture looks finished. The checks hold the aggregator's monitor, the same
 * one its synchronized addAction takes, so a flush never overlaps an incoming action. Each check
 * compares the last action's event time with the current time, using the millisecond limits from
 * the aggregator's TimeoutMap.
 */
package com.torlelin.image.deviceactions;

import com.torlelin.image.deviceactions.actions.ButtonEventAction;
import com.torlelin.image.deviceactions.actions.ButtonUpAction;
import com.torlelin.image.deviceactions.actions.InputAction;
import com.torlelin.image.deviceactions.actions.MouseUpAction;
import com.torlelin.image.deviceactions.actions.PinchInputAction;
import com.torlelin.image.deviceactions.actions.KeyAction;
import com.torlelin.image.deviceactions.actions.MaskUpAction;

import java.util.ArrayList;

/**
 * Periodically checks the last action of each list and flushes the lists
 * whose timeout has passed.
 * 
 * 
 */
class AggregationTimeoutThread extends Thread {

    final ActionAggregator aggregator;

    AggregationTimeoutThread(ActionAggregator aggregator, String str) {
        super(str);
        this.aggregator = aggregator;
    }

    @Override
    public void run() {
        while (true) {
            try {
                sleep(20L);
                // All three checks run under one lock, so addAction cannot change any list between
                // them.
                synchronized (aggregator) {

                    // Look for cases such as long-hold on buttons, or gap
                    // between two mouse clicks
                    checkButtonTimeout();
                    checkKeyTimeout();
                    checkMouseTimeout();
                }
            } catch (Exception e1) {
                // Any exception, including an interrupt during sleep, is swallowed, so the loop
                // never ends.
                continue;
            }
        }
    }

    private void checkButtonTimeout() {
        @SuppressWarnings("unchecked")
        ArrayList<ButtonEventAction> list = (ArrayList<ButtonEventAction>) aggregator.actionLists.get(ButtonEventAction.class);
        if (list.size() < 1) {
            return;
        }
        ButtonEventAction last = list.get(list.size() - 1);
        long time = System.currentTimeMillis();

        // Only a trailing release can time out, so a held button is never flushed; an Up at when =
        // 1000 is flushed at time 1301, since 301 > 300 ms.
        if (!(last instanceof ButtonUpAction && time - last.getEvent().getWhen() > aggregator.timeouts.get(ButtonEventAction.class))) {
            return;
        }

        aggregator.flushAggregate(ButtonEventAction.class);
    }

    private void checkKeyTimeout() {
        @SuppressWarnings("unchecked")
        ArrayList<KeyAction> list = (ArrayList<KeyAction>) aggregator.actionLists.get(KeyAction.class);
        if (list.size() < 1) {
            return;
        }
        KeyAction last = list.get(list.size() - 1);
        // Any last key action older than 3000 ms flushes the typed text, whatever key it was.
        if (System.currentTimeMillis() - last.getEvent().getWhen() > aggregator.timeouts.get(KeyAction.class)) {
            aggregator.flushAggregate(KeyAction.class);
        }
    }

    private void checkMouseTimeout() {
        @SuppressWarnings("unchecked")
        ArrayList<InputAction> list = (ArrayList<InputAction>) aggregator.actionLists.get(InputAction.class);
        if (list.size() < 1) {
            return;
        }
        InputAction last = list.get(list.size() - 1);
        long time = System.currentTimeMillis();

        
        // A pointer gesture ends 300 ms after a trailing MouseUp, which leaves room for a second
        // click to join a double click.
        boolean cond0 = last instanceof MouseUpAction && time - last.getEvent().getWhen() > aggregator.timeouts.get(InputAction.class);
        // A trailing MaskUp flushes at once, with no waiting.
        boolean cond1 = last instanceof MaskUpAction; 
        // Pinch steps wait 3000 ms, read from the PinchInputAction entry that exists only in
        // TimeoutMap.
        boolean cond2 = last instanceof PinchInputAction && (time - last.getEvent().getWhen() > aggregator.timeouts.get(PinchInputAction.class));
        
        
        if (cond0  || cond1 || cond2) {
            aggregator.flushAggregate(InputAction.class);
        }
    }
}
