/*
 * Runs on its own thread to pull pending text output for one device's instruments session from the
 * remote iOS service and pass it to the owner's connection handler. Each pass waits up to 50 ms on
 * the owner's shared poll lock, then asks the service for output by serial number and dispatches
 * each line. The loop ends when the owner is marked closed, when stop() clears the running flag,
 * when the wait is interrupted, or when the owner's service reference is null.
 */
package com.torlelin.device.ios;

class InstrumentsMessagePoller implements Runnable
{
    /**
     * Volatile so that a stop() call from another thread is seen by the polling thread on its next
     * pass.
     */
    private volatile boolean running;
    final IosInstrumentsConnection owner;

    InstrumentsMessagePoller(IosInstrumentsConnection device)
    {
        owner = device;
        running = true;
    }

    public void stop()
    {
        running = false;
    }

    @Override
    public void run()
    {

        pollMessages();
    }

    private void pollMessages()
    {
        while (!owner.closed)
        {
            if (!running)
            {
                return;
            }
            synchronized (owner.pollLock)
            {
                try
                {
                    // A timed wait instead of a sleep: a notify on the owner's pollLock ends it
                    // early, and the 50 ms cap sets the longest gap between fetches.
                    owner.pollLock.wait(50L);
                }
                catch (InterruptedException e)
                {
                    // An error is logged only while the owner is still open. Either way the poller
                    // exits.
                    if (!owner.closed)
                    {
                        IosInstrumentsConnection._log.error("Remote instruments messages poller interrupted", e);
                    }
                    return;
                }
            }
            if (owner.iosService == null)
            {
                if (!owner.closed)
                {
                    IosInstrumentsConnection._log.error("Remote instruments messages poller - service connection closed.");
                }
                return;
            }
            String[] messages = null;
            try
            {
                messages = owner.iosService.getInstrumentsConnectionOutput(owner.deviceInfo.getSerialNumber());
            }
            catch (Exception e)
            {
                IosInstrumentsConnection._log.warn("Cannot get instruments connection output", e);
            }
            if (messages != null)
            {
                for (String message : messages)
                {
                    // The agent reports this marker when it reuses an already open connection
                    if ("cached connection".equals(message))
                    {
                        IosInstrumentsConnection._log.info("Found cached remote connection.");
                        owner.instrumentsConnection.markAlive();
                    }
                    else
                    {
                        // Every line other than the cached-connection marker goes to the handler
                        // with 0 as its first argument.
                        owner.instrumentsConnection.handle(0, message);
                    }
                }
            }
        }
    }
}
