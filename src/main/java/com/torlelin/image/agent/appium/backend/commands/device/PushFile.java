/*
 * Copies the "data" parameter's bytes to the device location named by "path" by writing them to a
 * temporary local file and running adb push on it. Only Android is supported.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.device.AbstractAndroidDevice;
import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class PushFile extends PlatformCommand {
    @Override
    protected void executeAndroid() {
        String remotePath = getFirstParam("path");
        byte[] byteArray = getByteArray("data");
        File file = null;
        try {
            // createTempFile already creates the file on disk
            file = File.createTempFile("push_" + System.currentTimeMillis(), null);
            FileUtils.writeByteArrayToFile(file, byteArray);
            ((AbstractAndroidDevice) controller.getUiHandler()).runAdbArgs("push", file.getAbsolutePath(), remotePath);
        } catch (Exception e) {
            // Any failure, including the device cast or adb call, is rethrown with the target
            // path, and the finally block still removes the temp file.
            throw new RuntimeException("Failed to push file to " + remotePath, e);
        } finally {
            // deleteQuietly accepts null, so if createTempFile fails and file stays null, nothing
            // is thrown here.
            FileUtils.deleteQuietly(file);
        }
    }

    @Override
    protected void executeIOS() {
        throw STAppiumException.newNotImplementedException(this);
    }
}
