package com.torlelin.image.agent.qtpaddin;

import com.torlelin.device.Device;
import com.torlelin.image.ControllerInterface;

import java.util.Map;

/**
 * Controller contract used by the add-in test objects to store and look up testables and to reach
 * the focused device.
 */
public interface QtpAddinControllerInterface extends ControllerInterface {

    ObjectID storeTestable(ObjectID obj, AbstractTestableObject testable);

    @Override
    void initCommandParams();

    @Override
    Map<String, ?> setApplicationTitle(String title);

    ITestable getStoredTestable(ObjectID objID);

    Device getFocusedDevice();

    /**
     * @return the time at which dump becomes overdue.
     */
    long getDumpOverdueTime();

    /**
     * The maximum time to wait for the dump.
     * @return the maximum time to wait for the dump.
     */
    long getDumpTimeout();
    
    boolean isActivRunSession();
    
    boolean recording();

}
