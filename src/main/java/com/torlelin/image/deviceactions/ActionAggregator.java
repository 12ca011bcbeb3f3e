package com.torlelin.image.deviceactions;

import com.torlelin.image.deviceactions.actions.ActionType;
import com.torlelin.image.deviceactions.actions.AtomicAction;
import com.torlelin.image.deviceactions.actions.ButtonEventAction;
import com.torlelin.image.deviceactions.actions.InputAction;
import com.torlelin.image.deviceactions.actions.KeyAction;
import com.torlelin.image.deviceactions.actions.MouseMoveAction;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Receives atomic actions and aggregates them using other helper classes.
 * 
 * 
 */
public class ActionAggregator {

    private static Logger log = Logger.getLogger(ActionAggregator.class.getName());

    /**
     * Keyed by action list class; the timeout thread reads these maps directly under the
     * aggregator lock.
     */
    HashMap<Class<? extends AtomicAction>, ArrayList<? extends AtomicAction>> actionLists;

    HashMap<Class<? extends AtomicAction>, Integer> timeouts;

    public ActionAggregator() {
        // Starts timeout verification thread
        new AggregationTimeoutThread(this, "agg.pack").start();
        actionLists = new ActionListMap(this);
        timeouts = new TimeoutMap(this);
    }

    /**
     * Receives AtomicAction objects and categorizes them into different lists.
     * Calls aggregate on above list.
     * 
     * @param action
     *            The new atomic action created, categorized properly and added
     *            to appropriate list.
     */
    public synchronized void addAction(AtomicAction action) {

        // Mouse moves and action keys are never aggregated.
        if(action instanceof MouseMoveAction) {
            return;
        }
        if (action.getType().equals(ActionType.ActionKey)) {
            return;
        }

        Class<? extends AtomicAction> typeClass = null;
        // The first key class the action is an instance of picks its list; HashMap order is
        // unspecified, so an action matching two keys could go to either.
        for (Class<? extends AtomicAction> actionClass : actionLists.keySet()) {
            if (actionClass.isInstance(action)) {
                typeClass = actionClass;
                break;
            }
        }
        if (typeClass == null) {
            throw new RuntimeException("This AtomicAction Class is unrecognized for aggregation.");
        }
        // Other lists are flushed before appending, so the new action never joins a flush of
        // another type.
        aggregate(action, typeClass);
        appendAction(action, typeClass);

    }

    /**
     * Calls flushAggregate on all relevant lists. LAZY AGGREGATION- this means,
     * always keeping the last action of a list and do not aggregate that list
     * untill a different type of action is registered.
     * 
     * @param mostRecentAction
     *            The action about to be added
     * @param typeClass
     *            The list class of that action
     */
    private void aggregate(AtomicAction mostRecentAction, Class<? extends AtomicAction> typeClass) {

        if (!typeClass.equals(KeyAction.class)) {
            flushAggregate(KeyAction.class);
        }
        
        // A drag followed by up already in the input list ends a swipe, so it is flushed even when
        // the next action is also input.
        if (!typeClass.equals(InputAction.class) || hasDragThenUp(actionLists)) {
            flushAggregate(InputAction.class);
        }
        if (!typeClass.equals(ButtonEventAction.class)) {
            flushAggregate(ButtonEventAction.class);
        }
    }

    private boolean hasDragThenUp(HashMap<Class<? extends AtomicAction>, ArrayList<? extends AtomicAction>> map) {
        if (map.get(InputAction.class).isEmpty()) {
            return false;
        }
        @SuppressWarnings("unchecked")
        ArrayList<AtomicAction> list = (ArrayList<AtomicAction>) map.get(InputAction.class);
        for (int i = 1; i < list.size(); ++i) {
            if (list.get(i).getType().equals(ActionType.MouseUp) && list.get(i - 1).getType().equals(ActionType.MouseDrag)) {
                return true;
            }
        }

        return false;

    }

    /**
     * Adds action to proper AtomicAction list
     * 
     * @param action
     *            The action to add
     * @param typeClass
     *            The class that can contain the action
     * @return whether the action was added to the list
     */
    private boolean appendAction(AtomicAction action, Class<? extends AtomicAction> typeClass) {
        @SuppressWarnings("unchecked")
        ArrayList<AtomicAction> list = (ArrayList<AtomicAction>) actionLists.get(typeClass);
        // The list is referenced, not copied, until flushAggregate replaces it with a snapshot.
        action.setFirstInGesture(list.isEmpty());
        action.setContanningActionList(list);
        return list.add(action);
    }

    /**
     * Creates an AggregatedAction from the list of the given class and clears
     * that list.
     * 
     * Also called by the timeout thread.
     */
    @SuppressWarnings("unchecked")
    void flushAggregate(Class<? extends AtomicAction> typeClass) {
        ArrayList<AtomicAction> list = null;
        try {
            list = (ArrayList<AtomicAction>) actionLists.get(typeClass);
            if (list.size() == 0) {
                return;
            }
            // The builder gets a copy because the live list is cleared in finally; actions are
            // repointed to the copy so they keep their gesture.
            ArrayList<AtomicAction> listCopy = new ArrayList<AtomicAction>(list);
            for (AtomicAction action : listCopy) {
                action.setContanningActionList(listCopy);
            }
            @SuppressWarnings("unused")
            AggregatedActionBuilder builder = new AggregatedActionBuilder(listCopy);

        } catch (AggregationException ex) {
            // A list that cannot be aggregated is only logged and still dropped by the clear
            // below.
            log.debug("Aggregated Action Builder failed");
        } finally {
            if (list != null) {
                list.clear();
            }
        }

    }
}
