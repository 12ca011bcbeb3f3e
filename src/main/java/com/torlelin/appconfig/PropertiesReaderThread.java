/*
 * Background loop that reloads the configuration's app.properties roughly every second, logging
 * and continuing after any load failure.
 */
package com.torlelin.appconfig;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.ThreadUtils;

class PropertiesReaderThread extends Thread {

    final AppConfiguration config;

    PropertiesReaderThread(final AppConfiguration config) {
        this.config = config;
    }

    @Override
    public void run() {
        try {
            while (true) {
                ThreadUtils.sleep(1000L);
                try {
                    this.config.loadProperties();
                } catch (final Throwable e) {
                    AppConfiguration._log.error("Can't read app.properties", e);
                }
            }
        } catch (final InternalException e) {
            // Only a stop-by-user InternalException clears the poller reference, under the same
            // lock startPoller uses, so startPoller then sees no thread.
            if (e.getCauseId() == InternalException.STOP_BY_USER) {
                synchronized (this.config.lock) {
                    this.config.poller = null;
                }
            }
        } catch (final Throwable e) {
            AppConfiguration._log.error("Unexpected error on PropertiesReader: ", e);
        }
    }
}
