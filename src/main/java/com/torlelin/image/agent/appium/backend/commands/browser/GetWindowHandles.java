/*
 * On Android, after assertWeb, returns the browser tab ids as a list built from the reply's
 * "textArray" entry; iOS throws not implemented.
 */
package com.torlelin.image.agent.appium.backend.commands.browser;

import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;

import java.util.Arrays;

public class GetWindowHandles extends PlatformCommand {

  @Override
  protected void executeAndroid() {
    assertWeb();

    // An STAppiumException is logged and rethrown unchanged; any other failure, such as a missing
    // entry or one that is not a String array, is logged and wrapped as an unknown error.
    try {
      setResult(Arrays.asList((String[]) controller.getBrowserTabIdList().get("textArray")));
    }
    catch (STAppiumException e) {
      _log.error(e + "", e);
      throw e;
    }
    catch (Exception e) {
      _log.error(e + "", e);
      throw STAppiumException.newUnknownErrorException("Failed to get window handles", e);
    }
  }

  @Override
  protected void executeIOS() {
    throw STAppiumException.newNotImplementedException(this);
  }
}
