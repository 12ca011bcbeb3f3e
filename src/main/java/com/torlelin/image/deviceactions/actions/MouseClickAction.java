/*
 * Groups the atomic input actions of one recorded click and replays them as taps on the device.
 * The constructor chooses the click type from the first input's mouse button, the number of atomic
 * actions and the total duration. Data about what the click was recorded against comes from the
 * first atomic action, and data from after the click comes from the action at lastActionListIndex.
 * On execution, each left-button type becomes a single tapRepeat call, and right clicks send
 * nothing.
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

public class MouseClickAction extends AggregatedAction implements ActionData {

    private static final long serialVersionUID = -2379884497753184426L;

    public MouseClickAction(ArrayList<AtomicAction> atomicActionList) {
        super(atomicActionList);

        // The list must be non-empty and must start with an InputAction, or get or the cast fails.
        // Examples: a two-action left click lasting 900 ms exceeds 700 and gives LongMouseClick;
        // the same click in 200 ms is MouseClick; four left actions give MouseMultiClick whatever
        // their duration; a non-left first button gives MouseRightClick.
        if (SwingUtilities.isLeftMouseButton(((InputAction) atomicActionList
                .get(0)).getMouseEvent())) { // the first input action
            if (atomicActionList.size() > 2) {
                this.type = ActionType.MouseMultiClick;
            } else {
                if (getActionDurationInMilis() > 700) {
                    this.type = ActionType.LongMouseClick;
                } else {
                    this.type = ActionType.MouseClick;
                }

            }

        } else {
            this.type = ActionType.MouseRightClick;
        }

    }

    @Override
    public String toString() {
        return super.toString() + "\tClick coordinates = "
                + this.getPoint().toString() + "\n" + "\tClick duration = "
                + this.getActionDurationInMilis() + "\n";
    }

    @Override
    public ElementLocator getPreNativeData() {
        // Each getter casts the element it reads to ActionData, so every element read must
        // implement that interface.
        return ((ActionData) (atomicActionList.get(0))).getPreNativeData();
    }

    @Override
    public ElementLocator getPostNativeData() {
        // Post-click data comes from the action at lastActionListIndex, which the superclass sets.
        return ((ActionData) (atomicActionList.get(lastActionListIndex)))
                .getPostNativeData();
    }

    @Override
    public String getPreWebElement() {
        return ((ActionData) (atomicActionList.get(0))).getPreWebElement();
    }

    @Override
    public String getPostWebElement() {
        return ((ActionData) (atomicActionList.get(lastActionListIndex)))
                .getPostWebElement();
    }

    @Override
    public Rectangle getImageRectangle() {
        return ((ActionData) (atomicActionList.get(0))).getImageRectangle();
    }

    @Override
    public Point getPoint() {
        return ((ActionData) (atomicActionList.get(0))).getPoint();
    }

    @Override
    public int getPreNativeIndex() {
        return ((ActionData) (atomicActionList.get(0))).getPreNativeIndex();
    }

    @Override
    public UiNode getPreNativeSearchElement() {
        return ((ActionData) (atomicActionList.get(0)))
                .getPreNativeSearchElement();
    }

    @Override
    public WebDumpFetcher getPreWebDump() {
        return ((ActionData) (atomicActionList.get(0))).getPreWebDump();
    }

    @Override
    public WebElementNode getPreWebSearchElement() {
        return ((ActionData) (atomicActionList.get(0)))
                .getPreWebSearchElement();
    }

    @Override
    public boolean internalExecute() {

        switch (getType()) {
            case MouseClick:
            case MouseMultiClick:
            case LongMouseClick:
                // The click count is half the atomic actions, for example 4 actions give 2.
                tap(getDeviceForExecution(), this.getPoint().x, this.getPoint().y, (int) this.getActionDurationInMilis(), this.getAtomicActionList().size() / 2);
                break;
            // Right clicks send nothing and report true; types outside the click group report
            // false.
            case MouseRightClick:
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Taps clickCount times (at least once), sharing the given duration among the taps, and always
     * returns true.
     */
    private boolean tap(Device device, int x, int y, int duration, int clickCount) {
        // Example: 6 atomic actions lasting 600 ms give 3 taps of 200 ms each. A count of 0, as
        // from a single-action list, is raised to 1, which also keeps duration / taps from
        // dividing by zero.
        int taps = Math.max(1, clickCount);
        device.tapRepeat(null, -1, x, y, taps, false, duration / taps);
        return true;
    }
}
