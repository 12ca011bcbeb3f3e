/*
 * Reports the device screen size as a width/height map by splitting the controller's
 * "device.screensize" text on "x". For example, "1080x1920" gives width 1080 and height 1920.
 */
package com.torlelin.image.agent.appium.backend.commands.browser;

import com.torlelin.image.agent.appium.backend.commands.AbstractCommand;
import com.google.common.collect.ImmutableMap;

public class GetWindowSize extends AbstractCommand {

    @Override
    protected void doExecute() {
        try {
            String[] sizes = controller.getDeviceProperty("device.screensize").get("text").toString().split("x");
            int width = Integer.parseInt(sizes[0]);
            int height = Integer.parseInt(sizes[1]);
            setResult(ImmutableMap.of("width", width, "height", height));
        } catch (NumberFormatException e) {
            // Numbers that fail to parse are logged, and both width and height fall back to 0
            // instead of failing the command.
            _log.error("Failed to parse numbers of dimension", e);
            setResult(ImmutableMap.of("width", 0, "height", 0));
        }
    }
}
