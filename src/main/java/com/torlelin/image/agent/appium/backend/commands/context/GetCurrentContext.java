/*
 * Reports the session's current context name, letting capability browser flags override it. In a
 * web context a Chrome browser session reports "CHROMIUM" and a Safari one "SAFARI", Chrome
 * winning if both flags are set; in every other case the context's Appium name is returned.
 */
package com.torlelin.image.agent.appium.backend.commands.context;

import com.torlelin.image.agent.appium.backend.session2.BrowserFlags;
import com.torlelin.image.agent.appium.backend.session2.CapabilityReader;
import com.torlelin.image.agent.appium.backend.commands.AbstractCommand;

public class GetCurrentContext extends AbstractCommand {

  @Override
  protected void doExecute() {
    BrowserFlags browserFlags = session.transform(CapabilityReader::getBrowserFlags);

    if (browserFlags.isChromeBrowser && session.getContext().isWeb()) {
      setResult("CHROMIUM");
    }
    else if (browserFlags.isSafariBrowser && session.getContext().isWeb()) {
      setResult("SAFARI");
    }
    else {
      setResult(session.getContext().getAppiumName());
    }
  }
}
