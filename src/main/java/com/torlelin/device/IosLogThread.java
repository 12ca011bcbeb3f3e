/*
 * Polls the collector's log source about once per second until its stop flag is set, appending
 * each fetched message to the collector.
 */
package com.torlelin.device;

import com.torlelin.imagestudio.LogMessage;
import com.torlelin.utils.ThreadUtils;

class IosLogThread extends Thread {
    final AbstractIosDevice device;
    final IosLogCollector owner;

    IosLogThread(IosLogCollector owner, String str, AbstractIosDevice device) {
        super(str);
        this.owner = owner;
        this.device = device;
    }

    @Override
    public void run() {
        boolean firstTime = true;
        while (!owner.stop) {
            Object raw = null;
            // Local devices read from the automation factory, remote ones from the service.
            if (!device.getDeviceInfo().isRemote() || owner.remoteService == null) {
                raw = owner.automationFactory.getValue();
            } else
                try {
                    raw = owner.remoteService.getSyslogData(device.getDeviceInfo().getSerialNumber());
                    firstTime = false;
                } catch (Exception ex) {
                    // A failure before any successful remote read ends the thread; after one
                    // success, failures are logged and polling continues.
                    if (firstTime) {
                        IosLogCollector._log.error("Fail to get log data (first try), can be due to old device host machine < 9.3", ex);
                        break;
                    } else {
                        IosLogCollector._log.error("Fail to get log data", ex);
                    }
                }
                // A string is parsed line by line; anything else is taken as ready messages, and
                // null (nothing fetched) is skipped.
                Iterable<LogMessage> messages =
                        raw instanceof String ? IosLogCollector.parseLogLines(raw.toString()) : (Iterable<LogMessage>) raw;
                if (messages != null) {
                    messages.forEach(msg -> owner.append(msg));
                }

                ThreadUtils.sleep(1000L);
        }
    }
}
