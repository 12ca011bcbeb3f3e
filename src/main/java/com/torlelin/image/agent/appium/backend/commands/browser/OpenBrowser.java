/*
 * Opens a URL in the platform's browser by launching it with a "chrome:" prefix on Android or
 * "safari:" on iOS. It then moves the session to the web context by building and running a
 * separate switch-to-context command.
 */
package com.torlelin.image.agent.appium.backend.commands.browser;

import com.torlelin.image.agent.appium.backend.context.AppType;
import com.torlelin.image.agent.appium.backend.commands.DriverCommand;
import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;
import com.google.common.collect.ImmutableMap;

public class OpenBrowser extends PlatformCommand {

  @Override
  protected void executeAndroid() {
    launchBrowserUrl("chrome:");
  }

  @Override
  protected void executeIOS() {
    launchBrowserUrl("safari:");
  }

  private void launchBrowserUrl(String scheme) {
    // The scheme is joined to the url parameter with nothing in between, and both launch flags are
    // passed as false.
    controller.launch(scheme + getFirstParam("url"), false, false);

    // Switch to the web context unless it is already the current one
    if (!session.getContext().isWeb()) {
      contextType.createCommand(DriverCommand.SWITCH_TO_CONTEXT, ImmutableMap.of("name", AppType.WEB.seetestName)).execute();
    }
  }
}
