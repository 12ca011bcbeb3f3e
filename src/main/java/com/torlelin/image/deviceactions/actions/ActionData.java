/*
 * Read-only view of what an input action collects around its execution: the event point, native
 * locators, web element strings, the web dump and search elements, and the detected image region.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.WebElementNode;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpFetcher;
import com.torlelin.recorder.locator.ElementLocator;

import java.awt.Point;
import java.awt.Rectangle;

public interface ActionData {
	public Point getPoint();
	public ElementLocator getPreNativeData();
	public ElementLocator getPostNativeData();
	public String getPreWebElement();
	public String getPostWebElement();
	public Rectangle getImageRectangle();
	public int getPreNativeIndex();
	public UiNode getPreNativeSearchElement();
	public WebDumpFetcher getPreWebDump();
	public WebElementNode getPreWebSearchElement();
}
