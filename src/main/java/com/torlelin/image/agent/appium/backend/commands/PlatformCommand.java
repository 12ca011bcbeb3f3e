/*
 * Splits doExecute by device type so that subclasses implement only the two platform methods:
 * ANDROID runs executeAndroid, IOS and IOS_APP run executeIOS, and any other type, including the
 * default UNKNOWN, throws an unknown-error exception.
 */
package com.torlelin.image.agent.appium.backend.commands;

import com.torlelin.image.agent.appium.backend.errors.STAppiumException;

public abstract class PlatformCommand extends AbstractCommand {

    @Override
    protected final void doExecute() {
        switch (deviceType) {
            case ANDROID: {
                executeAndroid();
                break;
            }
            case IOS:
            case IOS_APP: {
                executeIOS();
                break;
            }
            default: {
                throw STAppiumException.newUnknownErrorException(this,"Unknown device type: " + deviceType);
            }
        }
    }

    protected abstract void executeAndroid();

    protected abstract void executeIOS();
}
