/*
 * Returns the visual dump's "text" entry, requesting "Native" in a native context and "WEB" in any
 * other.
 */
package com.torlelin.image.agent.appium.backend.commands.browser;

import com.torlelin.image.agent.appium.backend.commands.AbstractCommand;

public class GetPageSource extends AbstractCommand {

  @Override
  protected void doExecute() {
    final String type = session.getContext().isNative() ? "Native" : "WEB";
    setResult(controller.getVisualDump(type).get("text"));
  }
}
