/*
 * On Android, after assertWeb, returns the current browser tab id from the reply's "text" entry as
 * the window handle; iOS throws a not-implemented exception.
 */
package com.torlelin.image.agent.appium.backend.commands.browser;

import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;

public class GetCurrentWindowHandle extends PlatformCommand {

  @Override
  protected void executeAndroid() {
    assertWeb();
    setResult((String) controller.getCurrentBrowserTabId().get("text"));
  }

  @Override
  protected void executeIOS() {
    throw STAppiumException.newNotImplementedException(this);
  }
}
