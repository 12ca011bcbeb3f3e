/*
 * Windows Phone device contract on top of Device. It covers display size per rotation, the
 * orientation transformer, the selected and last-used elements, and element search controlled by
 * poll interval, timeout and search depth. It also covers the scoring of candidate elements and
 * preparing a click on the chosen one.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.cloudagent.api.wp.WPDevicesService;
import com.torlelin.device.Device;
import com.torlelin.device.Orientation;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.agent.wp.element.WPElement;
import com.torlelin.imagestudio.model.TaskTimer;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.List;

import org.openqa.selenium.WebElement;

public interface WPDevice extends Device {
	void setDisplaySize(int rotation, Dimension displaySize);
	boolean isConnected();
	/**
	 * Returns the mapping used to rotate screenshots and rewrite commands and element bounds for
	 * the current orientation.
	 */
	WPTransformer getOrientationTransformer();
	public WPDevicesService getDeviceService(int elementId);
	public boolean setLandscape(boolean landscape);
	public void addListener(Orientation l);
	void setProgressDialog(TaskTimer dialog);
	public void clickElement(WebElement e);
	public void setPanoramaIndex(int panoramaIndex);
	/**
	 * The full name picks the WPElement of this package, a different type from the imported
	 * element.WPElement used by findElement, getScore and prepareClick.
	 */
	public com.torlelin.image.agent.wp.WPElement getSelection();
	public void setSelection(com.torlelin.image.agent.wp.WPElement element);
	public com.torlelin.image.agent.wp.WPElement getLastElement();
	public void setLastElement(com.torlelin.image.agent.wp.WPElement element);
	public int getPollInterval();
	public int getTimeout();
	public void setPollInterval(int value);
	public WPElement findElement(UiNode node, Integer timeout);
	public WPElement findElementByAttributes(UiNode element, HashMap<String, Integer> attributes);
	public int getSearchDepth();
	public void setSearchDepth(int value);
	public List<WebElement> findElements(UiNode parentXmlNode);
	public void setElements(List<WebElement> elements);
	public WebElement findFirstElement(List<WebElement> elements);
	public double getScore(WPElement element);
	public void prepareClick(WPElement element);
}
