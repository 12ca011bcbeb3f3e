/*
 * Reads the strategy and value and returns the first match under the session's current context.
 */
package com.torlelin.image.agent.appium.backend.commands.find;

public class FindElement extends FindElementBase {

	@Override
	protected void doExecute() {
		String using = getFirstParam( "using");
		String value = getFirstParam("value");
		setResult(findElement(session.getContext(), using, value));
	}

}
