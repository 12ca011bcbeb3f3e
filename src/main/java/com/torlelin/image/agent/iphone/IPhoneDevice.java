package com.torlelin.image.agent.iphone;

import com.torlelin.device.AbstractDevice;
import com.torlelin.image.agent.AbstractInputEventHandler;
import com.torlelin.image.agent.commands.CommandParams;

import java.io.IOException;

import org.openqa.selenium.WebDriver;

/**
 * Marks the iOS devices driven through the agent of a jailbroken device, with the operations such
 * a device implements.
 */
public interface IPhoneDevice {

	boolean isConnectable();

	AbstractDevice asDevice();

	boolean attachBridge(Object obj, boolean wireless);

	void setAnalogRecording(boolean analogRecording);

	void launch(String expBundleID, CommandParams params);

	void stopApplication(String expBundleID) throws IOException;

	int getApiLevel();

	void adjustVolume(String serialOrSelect, int volumeOffset);

	String runCommand(String cmd, String param);

	boolean pressButton(String key);

	void sendText(String text, String encoding, int fontSize, boolean measureFullFontHeight, int maxResponseTimeSeconds, int endOfMessageSilenceThresholdSeconds);

	void configureText(String logFileName, int fontSize, int boxWidthRatio, int boxHeightRatio, int charSpaceRelativeToStandard);

	void typeText(String text, String encoding, int fontSize, boolean measureFullFontHeight);

	void touchDown(int x, int y);

	void touchUp(int x, int y);

	WebDriver createWebDriver();

	String getLastMessage(long timeoutMs);

	void closeBrowser();

	boolean isSimulator();

	boolean isInteractive();

	boolean supportsKeyboard();

	void refreshDevice();

	boolean isWebSupported();

	AbstractInputEventHandler getInputHandler();

	String[] getMessages(long timeoutMs);
}
