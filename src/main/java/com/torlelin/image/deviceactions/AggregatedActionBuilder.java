/*
 * Classifies one flushed list of atomic actions into a single aggregated gesture and enqueues it,
 * with all the work done in the constructor. The first action's type chooses which checks run:
 * alternating button press and release, typed text, a mouse click or swipe, or a pinch. A list
 * that fits no pattern makes the constructor throw AggregationException, carrying the reasons and
 * the list, and nothing is enqueued.
 */
package com.torlelin.image.deviceactions;

import com.torlelin.image.deviceactions.actions.ActionType;
import com.torlelin.image.deviceactions.actions.AggregatedAction;
import com.torlelin.image.deviceactions.actions.AtomicAction;
import com.torlelin.image.deviceactions.actions.ButtonAggregateAction;
import com.torlelin.image.deviceactions.actions.ButtonEventAction;
import com.torlelin.image.deviceactions.actions.DoubleHomeAction;
import com.torlelin.image.deviceactions.actions.MouseClickAction;
import com.torlelin.image.deviceactions.actions.MouseDownAction;
import com.torlelin.image.deviceactions.actions.MouseUpAction;
import com.torlelin.image.deviceactions.actions.PinchGesture;
import com.torlelin.image.deviceactions.actions.SendTextAction;
import com.torlelin.image.deviceactions.actions.SwipeAction;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Constructor for AggregatedAction instances.
 *
 */
public class AggregatedActionBuilder {

    private static Logger log = Logger.getLogger(AggregatedActionBuilder.class.getName());

    private ArrayList<AtomicAction> atomicActionList = null;

    /**
     * An empty list returns without enqueuing anything or throwing.
     */
    public AggregatedActionBuilder(ArrayList<AtomicAction> arrayList) throws AggregationException {
        if (arrayList.size() < 1) {
            return;
        }
        this.atomicActionList = arrayList;
        AggregatedAction result = null;
        String errorStr = "";
        Exception ex = null;
        try {

            // Only the first action picks the category; the later actions are checked only inside
            // that category.
            switch (arrayList.get(0).getType()) {
            case ButtonDown:
                // A button sequence must have even length and strictly alternate types; Down, Up,
                // Down, Up passes, while Down, Down, Up, Up fails at index 1.
                boolean isValid = atomicActionList.size() % 2 == 0;
                //normal buttons verification

                if (isValid) {
                    for (int i = 1; i < atomicActionList.size(); ++i) {
                        if (atomicActionList.get(i).getType().equals(atomicActionList.get(i - 1).getType())) {
                            isValid = false;
                            break;
                        }
                    }
                }
                if (isValid) {
                    String tempButtonName = ((ButtonEventAction) atomicActionList.get(0)).getButton().toString();
                    HomeButtonRef homeButtonStatic = new HomeButtonRef(this);
                    // Exactly two Home presses, that is four actions, become a DoubleHomeAction;
                    // any other valid sequence becomes a ButtonAggregateAction.
                    if (homeButtonStatic.name.equals(tempButtonName) && arrayList.size() == 4) {
                        result = new DoubleHomeAction(arrayList);
                    } else {
                        result = new ButtonAggregateAction(arrayList);
                    }

                } else {
                    errorStr += "\nProblem with button click sequence";
                }
                break;
            // Typed text is not validated; the whole list becomes one SendTextAction.
            case KeyType:
                result = new SendTextAction(arrayList);
                break;
            case MouseDown:
                // A click is an even-length, alternating run made only of mouse down and up
                // actions, such as Down, Up or Down, Up, Down, Up.
                isValid = atomicActionList.size() % 2 == 0;
                //mouse click verification
                if (isValid) {
                    for (int i = 1; i < atomicActionList.size(); ++i) {
                        if ((!(atomicActionList.get(i) instanceof MouseDownAction) && !(atomicActionList.get(i) instanceof MouseUpAction)) ||
                                atomicActionList.get(i).getType().equals(atomicActionList.get(i - 1).getType())) {
                            isValid = false;
                            break;
                        }
                    }
                } else {
                    // An odd length only records the reason; the swipe check below still runs.
                    errorStr += " odd sequence ";
                }
                if (isValid) {
                    result = new MouseClickAction(arrayList);
                    break;
                }
                //swipe verification
                isValid = true;
                // Failing the click check, a swipe needs MouseDrag for every action between the
                // first and the last, and MouseUp as the last, such as Down, Drag, Drag, Up.
                for (AtomicAction action : atomicActionList) {
                    if (action == atomicActionList.get(0)) {
                        continue;
                    }
                    if (action == atomicActionList.get(atomicActionList.size() - 1)) {
                        if (!action.getType().equals(ActionType.MouseUp)) {
                            isValid = false;
                            break;
                        }

                    } else if (!action.getType().equals(ActionType.MouseDrag)) {
                        isValid = false;
                        break;
                    }
                }
                if (isValid) {
                    result = new SwipeAction(arrayList);
                }
                break;
            // Pinch lists are not validated; both directions become one PinchGesture.
            case PinchIn:
            case PinchOut:
                result = new PinchGesture(arrayList);
                break;
            default:
                errorStr += "\nAction type: " + this.atomicActionList.get(0).getType().name() + " is not applicable";
                break;

            }
        } catch (Exception ex1) {
            // Any exception thrown while building is kept as the cause of the
            // AggregationException, not thrown at this point.
            ex = ex1;
        }

        // The action types are logged at debug level before throwing, so the rejected sequence can
        // be seen in the log.
        if (result == null) {
            log.debug("Error: atomicActionlist could not be matched to a type of AggregatedAction \nActions list:");
            for (AtomicAction act : atomicActionList) {
                log.debug(act.getType().name());
            }
            throw new AggregationException("Error: atomicActionList could not be matched to a type of AggregatedAction: " + errorStr, ex, atomicActionList);
        }
        //Add to DeviceActionManager
        DeviceActionManager.INSTANCE.addNewAction(result);
        // Logged only after the aggregated action has been enqueued.
        log.debug(result.getType().name() + " action was added to the queue");
    }

}
