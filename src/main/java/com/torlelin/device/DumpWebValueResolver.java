/*
 * Resolves an attribute of one dumped web element. iOS devices read it through getElementValue
 * with both the UiNode and the WebElement, and other devices through sendCommand with the
 * WebElement alone. Both paths use index 0 and a 10000 ms timeout.
 */
package com.torlelin.device;

import com.torlelin.device.dump.UiNode;

import org.openqa.selenium.WebElement;

final class DumpWebValueResolver implements ValueResolver {

	final UiNode element;
	final WebElement webElement;

	DumpWebValueResolver(UiNode node, WebElement webElement) {
		this.element = node;
		this.webElement = webElement;
	}

	@Override
	public String resolveValue(Device device, String attribute) {
		return (device instanceof IosDevice)
				? ((IosDevice) device).getElementValue(element, webElement, 0, attribute, 10000)
				: device.sendCommand(webElement, 0, attribute, 10000);
	}

}
