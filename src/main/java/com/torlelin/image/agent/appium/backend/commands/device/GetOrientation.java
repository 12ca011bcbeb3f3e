/*
 * Returns "portrait" or "landscape" from the controller's orientation property. The match ignores
 * case and the result is always lower case; any other value sets no result.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.AbstractCommand;

public class GetOrientation extends AbstractCommand {
    @Override
    protected void doExecute() {

        String orientation = controller.getProperty("orientation").get("text").toString();
        if ("portrait".equalsIgnoreCase(orientation)) {
            setResult("portrait");
        } else if ("landscape".equalsIgnoreCase(orientation)) {
            setResult("landscape");
        }
    }
}
