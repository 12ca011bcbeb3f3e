/*
 * Runs a JavaScript assignment of document.URL after assertWeb and returns the reply's "text"
 * entry.
 */
package com.torlelin.image.agent.appium.backend.commands.browser;

import com.torlelin.image.agent.appium.backend.commands.AbstractCommand;

public class GetCurrentUrl extends AbstractCommand {

  @Override
  protected void doExecute() {
    assertWeb();

    setResult(controller.hybridRunJavascript("", 0, "var result = document.URL").get("text"));
  }
}
