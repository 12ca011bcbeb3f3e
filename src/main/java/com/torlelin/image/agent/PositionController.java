package com.torlelin.image.agent;

import com.torlelin.device.dump.CodeLoc;
import com.torlelin.image.ElementPosition;

public class PositionController extends Controller {


    /**
     * creates a new instance
     *
     * @param id
     *            the id of the controller
     */
    public PositionController(String id) {
        super(id);
    }

    /**
     * Waits up to timeOut for the element, using a fresh status object for each call.
     */
    public ElementPosition findElementPosition(String zone, String jClass, int root, int timeOut) {
        return super.waitForElementPosition(zone, jClass, root, timeOut, new CommandStatus(), CodeLoc.CL0079);
    }

}
