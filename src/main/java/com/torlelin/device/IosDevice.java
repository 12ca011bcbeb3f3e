package com.torlelin.device;

import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.agent.iphone.IphoneImageAgent;

import java.io.IOException;
import java.util.Map;

import org.openqa.selenium.WebElement;

/**
 * Operations an iOS device exposes to the agent, covering sessions, UI dump queries, app info and
 * device state.
 */
public interface IosDevice extends Device {
	public AbstractDevice getDriver();
	public boolean isReady();
	public boolean isScaleAccepted(double scale);
	public boolean isConnected2();
	public double getScale();
	public String getElementValue(UiNode source, WebElement element, int i, String ss, long startMS);
	public void setVersion(String version);

	public Map<AppInfoKey, String> getAppInfo();
	public String getElementName(UiNode dump, int i);
	public int getElementCount(UiNode dump, int i);
	public String getAttribute(UiNode dump, String name);
	public String getSourceValue(UiNode dump, String value);
	public String getNodeValue(UiNode dump, String value);
	public int countElements(UiNode dump);
	/**
	 * count is passed through as given; i may be null.
	 */
	public void pressElement(UiNode dump, Integer i, int count);
	public void pressElementAt(UiNode dump, Integer i, int count, Integer j);
	public boolean isAvailable3();
	public String getVersion();
	public boolean isAppInstalled(String method, boolean throwException);
	public boolean isLocked2();
	public int getPort4();
	public IphoneImageAgent getImageAgent();
	public void setDebugMode(boolean debug);
	public void setVerbose(boolean verbose);
	/**
	 * kill and noReset are passed to the implementation; the result describes the launched app.
	 */
	public AppLaunchInfo openSession(String bundleIdet, boolean noReset, boolean kill);
	/**
	 * timeoutMs bounds how long the launch may take; noWait lets the call return without waiting.
	 */
	public AppLaunchInfo openSessionWithTimeout(String bundleId, boolean noReset, boolean noWait, long timeoutMs);
	public void pushFile(String method) throws IOException;
	public boolean isAnalogRecording();
	public void setAutoRecovery(Boolean val);
	public void setVerboseLogging(Boolean val);
	public UiNode dumpView(DumpOptions dumpOptions);
	public WebElement identifyWebView(String target, int index, String launchUrl);
}
