/*
 * Turns a press, moves and release recorded with the mouse into one drag on the device. The
 * constructor classifies the swipe by mouse button and by how long the first event lasts before
 * the next one. Execution replays the drag from the first point to the last. Element and dump data
 * for before the swipe come from the first atomic action, and data for after it from the last.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;
import com.torlelin.device.WebElementNode;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpFetcher;
import com.torlelin.recorder.locator.ElementLocator;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

public class SwipeAction extends AggregatedAction implements ActionData {

    private static final long serialVersionUID = 8792790998845016593L;

    /**
     * Needs at least two atomic actions, the first being an InputAction that carries a mouse
     * event.
     */
    public SwipeAction(ArrayList<AtomicAction> atomicActionList) {
        super(atomicActionList);
        if (SwingUtilities.isLeftMouseButton(((InputAction) atomicActionList.get(0)).getMouseEvent())) {
            // Only the gap between the first two events is measured: 1200 ms makes a long swipe
            // and 400 ms a normal one. A non-left button always gives a right swipe.
            if (atomicActionList.get(1).getEvent().getWhen() - atomicActionList.get(0).getEvent().getWhen() > 1000) {
                type = ActionType.LongMouseSwipe;
            } else {
                type = ActionType.MouseSwipe;
            }
        } else {
            type = ActionType.RightSwipe;
        }
    }

    @Override
    public String toString() {
        return super.toString() +
                "\tSwipe coordinates = " + getSwipeStartCoordinates().toString() +
                "->" + getSwipeEndCoordinates().toString() + "\n" +
                "\tSwipe duration = " + getActionDurationInMilis() + "\n";
    }

    public Point getSwipeStartCoordinates() {
        return ((ActionData) atomicActionList.get(0)).getPoint();
    }

    public Point getSwipeEndCoordinates() {
        return ((ActionData) atomicActionList.get(lastActionListIndex)).getPoint();
    }

    /**
     * The swipe's reference point is where it starts.
     */
    @Override
    public Point getPoint() {
        return getSwipeStartCoordinates();
    }


    @Override
    public ElementLocator getPreNativeData() {
        return ((ActionData) atomicActionList.get(0)).getPreNativeData();
    }

    @Override
    public ElementLocator getPostNativeData() {
        return ((ActionData) atomicActionList.get(lastActionListIndex)).getPostNativeData();
    }

    @Override
    public String getPreWebElement() {
        return ((ActionData) atomicActionList.get(0)).getPreWebElement();
    }

    @Override
    public String getPostWebElement() {
        return ((ActionData) atomicActionList.get(lastActionListIndex)).getPostWebElement();
    }

    @Override
    public Rectangle getImageRectangle() {
        return ((ActionData) atomicActionList.get(0)).getImageRectangle();
    }

    @Override
    public int getPreNativeIndex() {
        return ((ActionData) atomicActionList.get(0)).getPreNativeIndex();
    }

    @Override
    public UiNode getPreNativeSearchElement() {
        return ((ActionData) atomicActionList.get(0)).getPreNativeSearchElement();
    }

    @Override
    public WebDumpFetcher getPreWebDump() {
        return ((ActionData) atomicActionList.get(0)).getPreWebDump();
    }

    @Override
    public WebElementNode getPreWebSearchElement() {
        return ((ActionData) atomicActionList.get(0)).getPreWebSearchElement();
    }

    @Override
    protected boolean internalExecute() {
        // The gap between the first two events and the total duration are passed separately;
        // events at 0, 1200 and 1500 give a gap of 1200 ms and a duration of 1500 ms.
        return swipe(getDeviceForExecution(), (int) (atomicActionList.get(1).getEvent().getWhen() - atomicActionList.get(0).getEvent().getWhen()), getSwipeStartCoordinates().x, getSwipeStartCoordinates().y,
                getSwipeEndCoordinates().x, getSwipeEndCoordinates().y, getActionDurationInMilis());
    }

    private boolean swipe(Device device, int gapTime, int startX, int startY, int endX, int endY, long duration) {
        // Returns true whenever drag returns without throwing.
        device.drag(gapTime, startX, startY, endX, endY, duration);
        return true;
    }
}
