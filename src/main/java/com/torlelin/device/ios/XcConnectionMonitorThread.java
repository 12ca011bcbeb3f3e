/*
 * Polls the remote agent every RemoteXcConnection.monitorIntervalSeconds to ask whether one
 * RemoteXcConnection's XC connection is still available, and marks the owner not alive when it is
 * not. A false answer ends monitoring at once. Thrown checks are counted, a success resets the
 * count, and the fourth failure in a row marks the owner dead and ends the loop. The loop also
 * stops once owner.isAlive() returns false.
 */
package com.torlelin.device.ios;

import com.torlelin.utils.ThreadUtils;

class XcConnectionMonitorThread extends Thread
{
    final RemoteXcConnection owner;

    XcConnectionMonitorThread(RemoteXcConnection remoteXcConnection, String name)
    {
        super(name);
        owner = remoteXcConnection;
    }

    @Override
    public void run()
    {
        boolean runningMonitor = true;
        int checkErrorCount = 0;
        while (runningMonitor)
        {
            // Starts as true, so an exception is not read as a false status. Only the error
            // counter decides in that case.
            boolean status = true;
            try
            {
                // owner.iosService is read again on every pass, so a client that close() replaces
                // is used from the next check on.
                status = owner.iosService.isXCConnectionAvailable(owner.deviceId);
                if (!status)
                {
                    RemoteXcConnection.log.info("Connection status of XC: " + status + " for device: " + owner.deviceId);
                }
                checkErrorCount = 0;
            }
            catch (Exception ex)
            {
                checkErrorCount++;
                RemoteXcConnection.log.warn("Cannot check if XC connection ios is alive, try " + checkErrorCount, ex);
                // "> 3" means four consecutive exceptions. Counts 1 to 3 are only logged, and
                // count 4 ends monitoring.
                if (checkErrorCount > 3)
                {
                    owner.setAlive(false);
                    runningMonitor = false;
                }
            }
            if (!status)
            {
                owner.setAlive(false);
                runningMonitor = false;
            }
            if (!owner.isAlive())
            {
                RemoteXcConnection.log.info("Stop monitoring remote XC connection for device: " + owner.deviceId);
                runningMonitor = false;
            }
            try
            {
                // The pass that ends the loop still sleeps once more before the thread exits. An
                // exception from the sleep is only logged.
                ThreadUtils.sleep(RemoteXcConnection.monitorIntervalSeconds * 1000);
            }
            catch (Exception ex)
            {
                RemoteXcConnection.log.info("Monitor XC alive sleep was interrupted");
            }
        }
    }
}
