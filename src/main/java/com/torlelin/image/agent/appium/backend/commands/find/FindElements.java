/*
 * Reads the strategy and value and returns all matches under the current context, possibly an
 * empty list.
 */
package com.torlelin.image.agent.appium.backend.commands.find;

public class FindElements extends FindElementBase {

	@Override
	protected void doExecute() {
		String using = getFirstParam( "using");
		String value = getFirstParam("value");
		
		setResult(findElements(session.getContext(), using, value));
	}
}
