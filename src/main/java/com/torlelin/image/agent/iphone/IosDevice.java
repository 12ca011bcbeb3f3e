/*
 * Controls an iOS device through two channels: an IPhoneConnection, held in the inherited injector
 * field, that captures the screen and sends touches, keys, orientation changes and app launch or
 * kill requests, and an SSH shell session that runs commands, copies app bundles with SCP and
 * installs the agent packages with dpkg. Most actions call resetState first, which builds the
 * connection only when none exists, attaches a usbmux bridge found by serial or, for remote
 * devices, one built from the remote address, and sets the device status to Open or Ready. On
 * "usb" hosts the SSH port is reached through a local PortTunnel that is cached in bridgeServer.
 * The methods that open their own SSH session close the SSH bridge, or in installApplication the
 * whole bridge, in a finally block. Portrait coordinates are rotated before touches are sent in
 * landscape, and text containing braces is parsed into special key tokens.
 */
package com.torlelin.image.agent.iphone;

import ch.ethz.ssh2.SCPClient;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.AbstractIosDevice;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceKey;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.device.DeviceUtils;
import com.torlelin.device.DeviceFactoryRegistry;
import com.torlelin.device.PortNotFoundOnDeviceException;
import com.torlelin.device.RecorderWindow;
import com.torlelin.device.instrumentation.android.InstrumentationUtils;
import com.torlelin.device.ios.DeviceModel;
import com.torlelin.device.ios.usbmux.AbstractDeviceBridge;
import com.torlelin.device.ios.usbmux.BridgePort;
import com.torlelin.device.screen.Screen;
import com.torlelin.device.screen.ScreenFrame;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.SeeTestInternalError;
import com.torlelin.image.agent.KeyEventHandler;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.image.agent.AbstractInputEventHandler;
import com.torlelin.image.agent.appiphone.TouchRecorder;
import com.torlelin.image.agent.commands.CommandParams;
import com.torlelin.image.agent.iphone.iosbridge.IosDeviceDiscovery;
import com.torlelin.image.agent.iphone.iosbridge.IosUsbmuxDevice;
import com.torlelin.image.agent.iphone.iosbridge.PortTunnel;
import com.torlelin.image.ocr.OcrHelper;
import com.torlelin.image.ocr.OcrWord;
import com.torlelin.imagestudio.ErrorReporter;
import com.torlelin.imagestudio.app.AppItem;
import com.torlelin.imagestudio.app.ApplicationManager;
import com.torlelin.imagestudio.model.DeviceKind;
import com.torlelin.imagestudio.model.FileUtils;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.logging.Log4jConfig;
import com.torlelin.recorder.SpecialKey;
import com.torlelin.utils.EncryptUtils;
import com.torlelin.utils.ProgressListener;
import com.torlelin.utils.ReporterFacade;
import com.torlelin.utils.TempFileManager;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import javax.imageio.ImageIO;

import lombok.SneakyThrows;

import org.openqa.selenium.WebDriver;
import org.python.jline.internal.Log;

import systemobject.terminal.Prompt;

/**
 * Device that owns one IPhoneConnection at a time. The connection is created on demand by
 * resetState and dropped by close or disconnect, so the next action reconnects.
 */
public class IosDevice extends AbstractIosDevice implements IPhoneDevice {

	/**
	 * Set to true only after resetState has initialized a connection, and cleared by close.
	 * attachBridge reads it to decide whether to reconnect at once.
	 */
	private boolean running = false;
	/**
	 * Loaded once by the static initializer and stays null if the read fails. captureScreen shows
	 * it, or draws it over the last frame, when there is no connection.
	 */
	public static BufferedImage disconnectedImage = null;
	/**
	 * The four package file names below are chosen by deployAgent's newDep flag. Each name serves
	 * as the classpath resource name, the uploaded file name and the dpkg -i argument.
	 */
	private static String displayServerOldDeb;
	private static String hidSupportOldDeb;
	private static String displayServerNewDeb;
	private static String hidSupportNewDeb;
	
	/**
	 * SSH login user for openSshSession; the constructor replaces it with the ios.user device
	 * property when that property is set.
	 */
	private String user = "root";
	/**
	 * SSH password for openSshSession; the constructor replaces it with the ios.password device
	 * property when that property is set.
	 */
	private String password = "alpine";
	private int port;
	/**
	 * Most recent frame returned by captureScreen. It is reused, with the disconnected overlay
	 * drawn on it, when no connection is available.
	 */
	private BufferedImage lastScreenImage = null;
	/**
	 * Local tunnel created by resolvePort for USB devices. It is reused as long as its stop flag
	 * is false.
	 */
	private PortTunnel bridgeServer = null;
	static {
		// If reading the image throws an IOException, the stack trace is printed and
		// disconnectedImage stays null.
		try {
			disconnectedImage = ImageIO.read(IosDevice.class.getResourceAsStream("/imagestudio/resources/Disconnected.png"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		displayServerOldDeb = "com.torlelin.displayserver_1.5-1_iphoneos-arm.deb";
		hidSupportOldDeb = "ch.ringwald.hidsupport_1.0-1_iphoneos-arm.deb";
		displayServerNewDeb = "com.torlelin.displayserver_1.5-6_iphoneos-arm.deb";
		hidSupportNewDeb = "ch.ringwald.hidsupport_1.1-22_iphoneos-arm.deb";
	}
	
	/**
	 * The device starts Offline. Any host other than "usb" moves it to Unknown, which isOnline
	 * counts as online. When a serial is given, an already attached usbmux device is looked up,
	 * and Ready is set last so it overrides both earlier states when isReady agrees.
	 */
	public IosDevice(DeviceInfo info) {
		super(info);
		
		setDeviceState(DeviceStatus.Offline);
		port = 6578;
		if (getDeviceProperty("ios.user")!=null)
			user = getDeviceProperty("ios.user");
		if (getDeviceProperty("ios.password")!=null)
			password = getDeviceProperty("ios.password");
		if (!"usb".equals(info.getHost()))
			setDeviceState(DeviceStatus.Unknown);
		if (info.getSerialNumber()!=null) {
			// Try to find if the device is already connected
			setIosBridge(IosDeviceDiscovery.getInstance().getDeviceBySerial(info.getSerialNumber()));
			
			if (isReady())
				setDeviceState(DeviceStatus.Ready);
		}
	
		Log4jConfig.getLogger(this).info("Device created: " + info);
	}

	/**
	 * Walks the tree depth first and adds regular files only. Directories are descended into but
	 * not added, so a directory with no files in it is never recreated on the device.
	 */
	private static void collectFiles(ArrayList<File> files, File dir) {
		for (File f : dir.listFiles()) {
			if (f.isFile())
				files.add(f);
			else
				collectFiles(files, f);
		}
	}
	
	/**
	 * The remote directory is "/Applications" plus the file's parent path relative to baseDir,
	 * with backslashes turned into slashes. For example, baseDir C:\t\Payload and file
	 * C:\t\Payload\My.app\en.lproj\a.strings give "/Applications/My.app/en.lproj". The dirs set is
	 * shared across calls, so each directory gets one "mkdir -p" per install. Files are uploaded
	 * with mode 0600; installApplication later runs chmod -R 755 on the bundle.
	 */
	private static void copyFileToDevice(File f, File baseDir, SshSession ssh, SCPClient scp, HashSet<String> dirs) throws IOException {
		String remoteDir = "/Applications" + f.getParentFile().getAbsolutePath().substring(baseDir.getAbsolutePath().length()).replace('\\', '/');
		if (!dirs.contains(remoteDir)) {
			ssh.sendString("mkdir -p " + shellQuote(remoteDir) + "\r\n", false);
			ssh.waitForPrompt(5000);
			String out = ssh.getResult();
			System.out.println(out);
			dirs.add(remoteDir);
		}
		
		// The SCP client quotes the target directory itself and takes the file's data as a stream.
		try (OutputStream os = scp.put(f.getName(), f.length(), remoteDir, "0600")) {
			Files.copy(f.toPath(), os);
		}
	}

	/**
	 * Wraps the text in single quotes and turns each embedded quote into '\'' (close the quote,
	 * add an escaped quote, reopen). For example, it's becomes 'it'\''s', so spaces and quotes in
	 * names reach the remote shell as one argument.
	 */
	private static String shellQuote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}

	/**
	 * Scans the file one byte at a time and returns the matching strings in file order. For
	 * example, the bytes 5F 10 03 'a' 'b' 'c' yield "abc". A length byte of 0 or end of file stops
	 * the scan. Throws a RuntimeException when the file does not exist.
	 */
	public static ArrayList<String> readInfoPlistStrings(File infoPlist) throws IOException {
		ArrayList<String> result = new ArrayList<String>();
		if (!infoPlist.exists()) {
			throw new RuntimeException("Failed to identify Info.plist");
		}
		
		FileInputStream fis = new FileInputStream(infoPlist);
		try {
			// A '_' byte followed by 0x10 starts a string: one length byte, then the bytes
			boolean prevUnderscore = false;
			for (;;) {
				int v = fis.read();
				if (v==-1)
					break;
				
				if (prevUnderscore && v==16) {
					int len = fis.read();
					if (len<=0) break;
					byte[] buf = new byte[len];
					fis.read(buf);
					result.add(new String(buf));
				}
				// This update comes after a string has been consumed, so the byte tested is the
				// 0x10 marker and the string's own bytes are never scanned for markers.
				prevUnderscore = (v==95);
			}
		} finally {
			fis.close();
		}
		return result;
	}
	
	@SneakyThrows
	public static String[] readAppInfo(File buildDir) {
		File tempDir = TempFileManager.getInstance().createTempDirectory("temp", Long.toString(System.nanoTime()), null);
		try {
			FileUtils.unzip(buildDir, tempDir, true);
			
			File appBundle = DeviceUtils.findAppBundle(tempDir);							
			if (appBundle==null) {
				throw new RuntimeException("Failed to identify app directory");
			}

			String appName = appBundle.getName();
			
			File infoPlist = new File(appBundle, "Info.plist");
			if (!infoPlist.exists()) {
				throw new RuntimeException("Failed to identify Info.plist");
			}
			
			NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(infoPlist);
			String bundleId = String.valueOf(rootDict.objectForKey("CFBundleIdentifier"));
			return new String[]{appName, bundleId};
		} finally {
			if (tempDir!=null && tempDir.exists())
				InstrumentationUtils.deleteFiles(new File[]{tempDir});
		}
	}
	
	/**
	 * Copies the key and the certificate into a "certs" directory under the configuration path. It
	 * returns "<keyPath>;ENCRYPT:<encrypted>;<certPath>", with both paths pointing at the copies.
	 * The password is prefixed with a NUL character before encryption. Any failure is rethrown as
	 * a RuntimeException that keeps the cause.
	 */
	public static String encryptCredentials(File key, File certificate, String password) {
		try {
			File cfgDir = new File(AppConfiguration.getConfigurationFile(), "certs");
			cfgDir.mkdirs();
			
			File prevFile = new File(cfgDir, key.getName());
			FileUtils.copyFile(key, prevFile);
			key = prevFile;
			
			prevFile = new File(cfgDir, certificate.getName());
			FileUtils.copyFile(certificate, prevFile);
			certificate = prevFile;
			
			String encpass = ";ENCRYPT:" + EncryptUtils.encrypt("" + '\0' + password, "texprhyxy");
			
			return key.getAbsolutePath() + encpass + ";" + certificate.getAbsolutePath();
		} catch (Exception ex) {
			throw new RuntimeException("Failure. Cannot encrypt the password.", ex);
		}
	}
	
	@Override
	public String getAgentId() {
		return "IOS";
	}

	@Override
	public boolean isOnline() {
		// Unknown counts as online, so a non-USB device created by the constructor is treated as
		// online before it has connected.
		return getState() == DeviceStatus.Open || getState() == DeviceStatus.Ready || getState() == DeviceStatus.Unknown;
	}

	@Override
	public boolean isConnectable() {
		return true;
	}

	@Override
	public AbstractDevice asDevice() {
		return this;
	}
	
	@Override
	public IPhoneConnection getImageAgent() {
		return (IPhoneConnection)injector;
	}
	
	@Override
	public boolean attachBridge(Object obj, boolean wireless) {
		setIosBridge(obj);
		if (injector!=null)
			((IPhoneConnection)injector).setBridge(getIosBridge());
		if (running)
			resetState();
		return true;
	}
	
	@Override
	public void disconnect() {
		super.disconnect();
		
		if (getImageAgent()!=null)
			getImageAgent().close();
		setDeviceState(DeviceStatus.Offline);
		setIosBridge((Object) null);
		
		injector = null;
		
		if (getDeviceState()!=null && getDeviceState().getScreen()!=null) 
			getDeviceState().getScreen().setInjector(null, null);
	}
	
	@Override
	public void setAnalogRecording(boolean analogRecording) {
		if (getDeviceState()!=null && getDeviceState().getScreen()!=null) {
			getDeviceState().getScreen().setAnalogRecording(analogRecording);
			this.analogRecording = analogRecording;
		}
	}

	@Override
	public void openDevice() {
		if (isFactoryInitialized(DeviceFactoryRegistry.getInstance().getFactory(this)))
			return;
		
		try {
			if (checkItunesInstalled(deviceInfo.getHost())) {
				setDeviceState(DeviceStatus.Open);
				getDeviceState().initScreen();
			}
			else {
				setDeviceState(DeviceStatus.Ready);
				return;
			}
		} catch (Exception e) {
			setDeviceState(DeviceStatus.Error);
		}
		loadClickTimeInterval();
	}

	@Override
	public void close() {
		super.close();
		webkitClientHolder.close();
		
		if (getImageAgent()!=null) {
			try {
				getImageAgent().close();
			} catch(Throwable t) {
				System.out.println("Socket already closed");
			}
		}
		if (getIosBridge()!=null)
			getIosBridge().close();
		if (getDeviceState()!=null && getDeviceState().getScreen()!=null)
			getDeviceState().setScreen((RecorderWindow) null);
		
		injector = null;
		running = false;
	}
	
	@Override
	public void click(String element, int index, int x, int y, int count, boolean screenShot, int clickDuration) {
		if (count == 0)
			return;
		waitForClickInterval();
		resetState();
		try {
			// Rotate the coordinates when the device is in landscape
			if (getImageAgent().isLandscape()) {
				if (deviceInfo.getIosDevice().isPad()) {
					int temp = y;
					y = x;
					x = getImageAgent().getScreenHeight() - temp;
				} else {
					int temp = y;
					y = x;
					x = getImageAgent().getScreenWidth() - temp;
				}
			}
						
			for (int i = 0; i < count; i++) {
				if (clickDuration != 100) {
					getImageAgent().touchDown(x, y);
					Thread.sleep(clickDuration);
					getImageAgent().touchUp(x, y);
				} else 
					getImageAgent().tap(x, y);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		resetLastActionTime();
	}

	@Override
	public void launch(String expBundleID, CommandParams params) {
		resetState();
		webkitClientHolder.setEnabled(false);
		try {
			if (params.getBoolean("relaunch"))
				stopApplication(expBundleID);
			getImageAgent().launchApplication(expBundleID);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** The launch command: launch, with the command's parameters. */
	@Override
	public void registerCommandHandler(String expBundleID, CommandParams params) {
		launch(expBundleID, params);
	}

	/** The run command: runCommand, over the device's SSH connection. */
	@Override
	public String runProgram(String fileName, String arguments) {
		return runCommand(fileName, arguments);
	}

	@Override
	public void stopApplication(String expBundleID)
			throws IOException {
		// Waits 1 s after the kill; an interruption only cuts the wait short.
		getImageAgent().killApplication(expBundleID);
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
	}

	@Override
	public void drag(int holdTime, int startAtX, int startAtY, int stopAtX,
			int stopAtY, long swipeDurationMS) {
		waitForClickInterval();
		resetState();
		try {
			if (false) throw new IOException();
			if (getImageAgent().isLandscape()) {
				if (deviceInfo.getIosDevice().isPad()) {
					int temp = startAtY;
					startAtY = startAtX;
					startAtX = getImageAgent().getScreenHeight() - temp;
					
					temp = stopAtY;
					stopAtY = stopAtX;
					stopAtX = getImageAgent().getScreenHeight() - temp;
				} else {
					int temp = startAtY;
					startAtY = startAtX;
					startAtX = getImageAgent().getScreenWidth() - temp;
					
					temp = stopAtY;
					stopAtY = stopAtX;
					stopAtX = getImageAgent().getScreenWidth() - temp;
				}
				System.out.println("" + startAtX + "," + startAtY + ","
						+ stopAtX + "," + stopAtY);
			}
			int steps = 10;
			// The step is truncated to an int, so the last of the eleven moves (i = 0..10) can
			// fall short of the stop point. For example, start 0 and stop 95 give dx 9 and a last
			// move to 90, and touchUp then lands on 95.
			int dx = (int) ((stopAtX - startAtX) * 1.0 / (steps * 1.0));
			int dy = (int) ((stopAtY - startAtY) * 1.0 / (steps * 1.0));
			getImageAgent().touchDown(startAtX, startAtY);
			if (holdTime > 0){
				try {
					Thread.sleep(holdTime);
				} catch (InterruptedException e) {
				}
			}
			for (int i = 0; i <= steps; i++) {
				getImageAgent().touchMove(
						startAtX + i * dx,
						startAtY + i * dy);
				try {
					// Each of the eleven moves waits swipeDurationMS/10 ms, so the whole swipe
					// lasts about 1.1 times the requested duration.
					Thread.sleep(swipeDurationMS / steps);
				} catch (InterruptedException e) {
				}
			}
			if (holdTime > 0){
				try {
					Thread.sleep(holdTime);
				} catch (InterruptedException e) {
				}
			}
			getImageAgent().touchUp(stopAtX, stopAtY);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		resetLastActionTime();
	}

	@Override
	public ArrayList<String> listDeviceNames() {
		return null;
	}

	@Override
	public int getApiLevel() {
		return -1;
	}

	@Override
	public void adjustVolume(String serialOrSelect, int volumeOffset) {
		// not implemented
	}

	@Override
	public String runCommand(String cmd, String param) {
		try {
			SshSession msgSsh = openSshSession();
			Thread.sleep(1000);
			if (param!=null && !param.isEmpty())
				cmd = cmd + " " + param;
			cmd = cmd + "\r\n";
			msgSsh.sendString(cmd, false);
			msgSsh.waitForPrompt(30000);
			String out = msgSsh.getResult();
			msgSsh.disconnect();
			
			return out;
		} catch (Exception e) {
			ErrorReporter.getInstance().logException(e);
			throw new RuntimeException("Failed to run command");
		} finally {
			if (getIosBridge()!=null) {
				getIosBridge().closeBridge(BridgePort.SSH, getHost());
			}
		}
	}

	private boolean pressKey(DeviceKey key) {
		return pressButton(key.getName());
	}
	
	@Override
	public boolean pressButton(String key) {
		try {
			if (DeviceKey.HOME.matchString(key)) {
				getImageAgent().pressHomeDown();
				getImageAgent().pressHomeUp();
				Thread.sleep(1000);
				return true;
			}
			if (DeviceKey.CHANGE_ORIENTATION.matchString(key)) {
				if (getImageAgent().isLandscape()) {
					getImageAgent().setOrientation(false);
				} else {
					getImageAgent().setOrientation(true);
				}
				Thread.sleep(200);
				return true;
			}
			if (DeviceKey.LANDSCAPE.matchString(key)) {
				getImageAgent().setOrientation(true);
				Thread.sleep(200);
				return true;
			}
			if (DeviceKey.PORTRAIT.matchString(key)) {
				getImageAgent().setOrientation(false);
				Thread.sleep(200);
				return true;
			}		
			if (DeviceKey.RECENT_APPS.matchString(key)) {
				getImageAgent().pressHomeDown();
				getImageAgent().pressHomeUp();
				getImageAgent().pressHomeDown();
				getImageAgent().pressHomeUp();
				return true;
			}
			if (DeviceKey.UNLOCK.matchString(key) || DeviceKey.WAKE.matchString(key)) {
				unlockScreen();
				return true;
			}
			if (DeviceKey.POWER.matchString(key)) {
				getImageAgent().pressLockDown();
				getImageAgent().pressLockUp();
				return true;
			}
			if (DeviceKey.BACK.matchString(key) || DeviceKey.MENU.matchString(key) || DeviceKey.PASTE.matchString(key)
					|| DeviceKey.VOLUME_UP.matchString(key) || DeviceKey.VOLUME_DOWN.matchString(key)) {
				_log.info("Operation " + key + "not supported on this device");
				return true;
			}
			return false;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void sendText(String text, String encoding, int fontSize,
			boolean measureFullFontHeight, int maxResponseTimeSeconds,
			int endOfMessageSilenceThresholdSeconds) {
		if (text.isEmpty())
			return;
		
		resetState();

		if (text.toLowerCase().startsWith("{event:")) {
			// Removes "{event:" (7 characters) and the final character. For example,
			// "{event:login}" gives "login", which is read from events/login.event under the
			// project directory.
			String eventName = text.substring(7, text.length() - 1);
			File eventsDir = new File(ProjectModel.getInstance().getProject().getBaseDirectory(), "events");
			File eventFile = new File(eventsDir, eventName + ".event");
			if (!eventFile.exists()) 
				throw new RuntimeException("File: " + eventFile.getAbsolutePath() + " is not found");
			try {
				TouchRecorder.getInstance().replayEvents(eventFile, injector);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			return;
		}
		String lcText = text.toLowerCase();

		if (!text.contains("{") && !text.contains("}")) {
			try {
				if (false) throw new IOException();
				getImageAgent().sendString(text);
			} catch (IOException e) {
				Log.error(new Object[]{e});
			}
			return;
		}
		
		// Each position waits 200 ms before it is handled. Every token branch advances i by the
		// token length minus one, because the loop adds the last one; for example, "{power}" has 7
		// characters, so i += 6.
		for (int i=0;i<text.length();i++) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			try {
			// A 0xFFFF character is skipped without sending anything.
			if (text.charAt(i) == (char)0xFFFF) 
				continue;
			if (lcText.startsWith("{power}", i)) {
				pressKey(DeviceKey.POWER);
				i += 6;
			} else if (lcText.startsWith("{esc}", i)) {
				pressKey(DeviceKey.BACK);
				i += 4;
			} else if (lcText.startsWith(SpecialKey.WEB_BACK.getSpecialEvent().toLowerCase(), i)) {
				goBackInSafari();
				i+=SpecialKey.WEB_BACK.getSpecialEvent().length() - 1;
			} else if (lcText.startsWith("{home}{home}", i)) {
				pressKey(DeviceKey.RECENT_APPS);
				i+=11;
			} else if (lcText.startsWith("{home}", i)) {
				pressKey(DeviceKey.HOME);
				i+=5;
			} else if (lcText.startsWith("{landscape}", i)) {
				pressKey(DeviceKey.LANDSCAPE);
				i += 10;
			} else if (lcText.startsWith("{portrait}", i)) {
				i += 9;
				pressKey(DeviceKey.PORTRAIT);
			} else if (lcText.startsWith("{changeorientation}", i)) {
				i += "{changeorientation}".length() - 1;
				pressKey(DeviceKey.CHANGE_ORIENTATION);
			} else if (lcText.startsWith("{recentapps}", i)) {
				pressKey(DeviceKey.RECENT_APPS);
				i += "{recentapps}".length() - 1;
			} else if (lcText.startsWith("{bksp}", i)) {
				getImageAgent().sendKeyCode(8);
				i += 5;
			} else  if (lcText.startsWith("{show_notification}", i)) {
				getImageAgent().showNotificationCenter();
				i += 18;
			} else  if (lcText.startsWith("{hide_notification}", i)) {
				getImageAgent().hideNotificationCenter();
				i += 18;
			} else if (lcText.charAt(i) == 8) {
				getImageAgent().sendKeyCode(8);
			} else if (lcText.startsWith("{enter}", i)) {
				getImageAgent().sendKeyCode(10);
				i += 6;
			} else if (lcText.startsWith("{closekeyboard}", i)) {
				dismissPopovers();
				i += "{closekeyboard}".length() - 1;
			} else if (lcText.charAt(i) == '\n') {
				getImageAgent().sendKeyCode(10);
			} else {
				// Any other character is sent as its own key code, taken from the original text so
				// that its case is kept.
				getImageAgent().sendKeyCode(text.charAt(i));
			}
			// Thread.sleep takes milliseconds, so this value is a per-key delay in ms; sendKeys
			// passes keyToKeyDelay here.
			if (endOfMessageSilenceThresholdSeconds > 0)
				Thread.sleep(endOfMessageSilenceThresholdSeconds);	
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
	}

	@Override
	public void configureText(String logFileName, int fontSize, int boxWidthRatio,
			int boxHeightRatio, int charSpaceRelativeToStandard) {
	}

	@Override
	public Screen getScreen(boolean fullframe) {
		return captureScreen(fullframe);
	}
	
	/**
	 * Takes a frame from the agent and keeps it in lastScreenImage. SeeTestInternalError is
	 * rethrown as it is so callers can catch that type, and every other exception is wrapped.
	 */
	public ScreenFrame captureScreen(boolean fullframe) {
		resetState();
		
		if (injector==null) {
			if (lastScreenImage!=null) {
				lastScreenImage.getGraphics().drawImage(disconnectedImage, 0, 0, null);
				return new ScreenFrame(lastScreenImage, -1, this);
			}
			else
				return new ScreenFrame(disconnectedImage, -1, this);
		}
		
		try {
			ScreenFrame data = new ScreenFrame(getImageAgent(), fullframe, 500);
			lastScreenImage = data.getImage();
			return data;
		} catch (SeeTestInternalError e) {
			// Pass the error up
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Date getLastActivityDate() {
		return injector.getLastActionTime();
	}

	@Override
	public void resetState() {
		if (injector==null) {
			if (getIosBridge()==null) {
				// Check if the relevant usbmuxd device is available
				setIosBridge(IosDeviceDiscovery.getInstance().getDeviceBySerial(deviceInfo.getSerialNumber()));
			}
			
			if (getDeviceInfo().isRemote()) {
				if (getIosBridge()==null || Boolean.FALSE.equals(getIosBridge().getConnected())) {	
					String hostPort = getDeviceInfo().getRemoteAddress();
					String host = hostPort.split(":")[0]; 
					int port = Integer.parseInt(hostPort.split(":")[1]);
					IosUsbmuxDevice dev = new IosUsbmuxDevice(0, 0, deviceInfo.getSerialNumber(), 0L, false);
					dev.setHost(host, port, deviceInfo.isAgentSecured());
					setIosBridge(dev);
				}
			}
			
			injector = new IPhoneConnection(this, deviceInfo.getHost(), deviceInfo);
			((IPhoneConnection)injector).setBridge(getIosBridge());
			if (deviceInfo.getIosDevice()==DeviceModel.iPad2_1) {
				getImageAgent().setSecondGenIpad(true);
			}
			try {
				// A failed init is retried once after closing the half-open connection. The device
				// becomes Open if it is usable and Ready if not.
				try {
					getImageAgent().init(6000);
				} catch (Exception e) {
					getImageAgent().close();
					getImageAgent().init(6000);
				}
				if (getDeviceState()!=null && getDeviceState().getScreen()!=null) {
					getDeviceState().getScreen().setInjector(getImageAgent(), this);
				}
				if (isUsable())
					setDeviceState(DeviceStatus.Open);
				else
					setDeviceState(DeviceStatus.Ready);
				running = true;
			} catch (Exception e) {
				// On a second failure the connection is closed and dropped, so the next call
				// starts over. A missing agent port becomes a message telling the user to check
				// SSH and redeploy.
				getImageAgent().close();
				injector = null;
				String msg;
				
				if (e instanceof PortNotFoundOnDeviceException) {
					msg = "It looks like as if the jailbroken agent is not running on this device.\n" +
							"Please check that SSH is installed on the device and re-deploy the agent.";
					throw new RuntimeException(msg);
				}
				
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * Deploys the agent packages over SSH in six progress steps: open the session, make and enter
	 * the remote directory, upload both packages, remove the old packages, install the new ones,
	 * then reboot. A cancel before any step returns quietly. A failure to open the session is
	 * reported to the user and returns without throwing.
	 */
	public void deployAgent(ProgressListener progress, boolean newDep) {
		try {
			int progressStat = 0;
			
			if (progress!=null) {
				if (progress.isCancled())
					return;
				progress.setMinMaxBounds(0, 6);
				progress.setProgressStat(progressStat++, "Connecting...");
			}
			SshSession msgSsh = null;
			try {
				msgSsh = openSshSession();
			} catch (Exception e) {
				ReporterFacade.reportError(msgSsh != null ? msgSsh.errorMessage : e.getMessage(), "iPhone Connect Error");
				e.printStackTrace();
				return;
			}
			Thread.sleep(1000);
			if (progress!=null) {
				if (progress.isCancled())
					return;
				progress.setProgressStat(progressStat++, "Check for previous installation");
			}
			
			msgSsh.sendString("mkdir /experitest" + "\r\n", false);
			msgSsh.waitForPrompt(10000);
			msgSsh.getResult();
			Thread.sleep(1000);
			
			msgSsh.sendString("cd /experitest" + "\r\n", false);
			msgSsh.waitForPrompt(10000);
			String out2 = msgSsh.getResult();
			Thread.sleep(1000);
			if (progress!=null) {
				if (progress.isCancled())
					return;
				progress.setProgressStat(progressStat++, "Deploy package");
			}
			SCPClient scpClient = msgSsh.getConnection().createSCPClient();
			// The temp file is used only for its parent directory, where the two packages are
			// written before upload.
			File tempDir = TempFileManager.getInstance().findOrCreateTempFile("infile", "deb", null, true);
			
			File deplFile = new File(tempDir.getParentFile(), newDep? displayServerNewDeb : displayServerOldDeb);
			FileUtils.saveInputStreamToFile(getClass().getResourceAsStream("/com/torlelin/image/agent/iphone/" + (newDep? displayServerNewDeb : displayServerOldDeb)), deplFile);
			scpClient.put(deplFile.getAbsolutePath(), deplFile.length(), "/experitest", "0600");

			File hidFile = new File(tempDir.getParentFile(), newDep? hidSupportNewDeb : hidSupportOldDeb);
			FileUtils.saveInputStreamToFile(getClass().getResourceAsStream("/com/torlelin/image/agent/iphone/" + (newDep? hidSupportNewDeb : hidSupportOldDeb)), hidFile);
			scpClient.put(hidFile.getAbsolutePath(), hidFile.length(), "/experitest", "0600");

			deplFile.delete();
			tempDir.delete();
			if (progress!=null) {
				if (progress.isCancled())
					return;
				progress.setProgressStat(progressStat++, "Uninstall existing package");
			}

			msgSsh.sendString("dpkg -r com.torlelin.displayserver" + "\r\n", false);
			msgSsh.waitForPrompt(10000);
			Thread.sleep(1000);
			out2 = msgSsh.getResult();

			msgSsh.sendString("dpkg -r ch.ringwald.hidsupport" + "\r\n", false);
			msgSsh.waitForPrompt(10000);
			Thread.sleep(1000);
			out2 = msgSsh.getResult();

			if (progress!=null) {
				if (progress.isCancled())
					return;
				progress.setProgressStat(progressStat++, "Install package");
			}
			// The HID support package is installed before the display server, and each install is
			// followed by a 3 s pause.
			msgSsh.sendString("dpkg -i " + (newDep ? hidSupportNewDeb : hidSupportOldDeb) + "\r\n", false);
			msgSsh.waitForPrompt(10000);
			Thread.sleep(1000);
			out2 = msgSsh.getResult();
			Thread.sleep(3000);

			msgSsh.sendString("dpkg -i " + (newDep ? displayServerNewDeb : displayServerOldDeb) + "\r\n", false);
			msgSsh.waitForPrompt(10000);
			Thread.sleep(1000);
			out2 = msgSsh.getResult();
			Thread.sleep(3000);
			
			// Only the output of the last dpkg -i is checked. A missing substrate package and any
			// "error" or "failed" text become an exception, which is logged and rethrown as a
			// generic deploy failure.
			if (out2!=null && out2.contains("Package mobilesubstrate is not installed")) {
				throw new Exception("Please install mobile substrate package on the device");
			}
			 else if (out2.toLowerCase().contains("error") || out2.toLowerCase().contains("failed")) {
				throw new Exception("Deploy agent failed: "+ out2);
			}
			if (progress!=null) {
				if (progress.isCancled())
					return;
				progress.setProgressStat(progressStat++, "Reboot");
			}
			msgSsh.sendString("cd /sbin" + "\r\n", false);
			msgSsh.waitForPrompt(10000);
			out2 = msgSsh.getResult();
			
			Thread.sleep(2000);
			// Reboot is sent without waiting for a prompt, because the shell goes away when the
			// device restarts.
			msgSsh.sendString("reboot" + "\r\n", false);
			Thread.sleep(2000);
			msgSsh.disconnect();
			if (progress==null)
				return;
			else if (progress.isCancled())
				return;
			progress.setProgressStat(progressStat++, "Done");
		} catch (Exception e) {
			ErrorReporter.getInstance().logException(e);
			throw new RuntimeException("Failed to deploy application");
		} finally {
			if (getIosBridge()!=null)
				getIosBridge().closeBridge(BridgePort.SSH, getHost());
		}
	}
	
	public String getUser() {
		return user;
	}
	
	public void setUser(String user) {
		this.user = user;
	}
	@Override
	public boolean accept(String platformName) {
		// Matches names starting with "ios:" in any case, the same prefix getPlatformName returns.
		return platformName!=null && platformName.toLowerCase().startsWith("ios:");
	}

	@Override
	public void typeText(String text, String encoding, int fontSize,
			boolean measureFullFontHeight) {
		// Passing 0 as the last argument means no extra delay between keys.
		sendText(text, encoding, fontSize, measureFullFontHeight, -1, 0);
	}

	@Override
	public Dimension getScreenSize() {
		// Does not call resetState, so it returns null until something else has opened the
		// connection.
		if (injector!=null) {
			return getImageAgent().getPreferredSize();
		}
		return null;
	}

	@Override
	public DeviceKind getOriginator() {
		return DeviceKind.IPHONE;
	}

	@Override
	public void touchDown(int x, int y) {
		resetState();
		try {
			if (false) throw new IOException();
			getImageAgent().touchDown(x, y);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void touchUp(int x, int y) {
		resetState();
		try {
			if (false) throw new IOException();
			getImageAgent().touchUp(x, y);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Moves the touch that touchDown began, as drag moves it. */
	@Override
	public void touchMove(int x, int y) {
		resetState();
		getImageAgent().touchMove(x, y);
	}

	/**
	 * Types the text, keyToKeyDelay ms apart, as sendText does.
	 */
	@Override
	public void sendKeys(String text, String windowName, int windowId, boolean focus, int keySendDelay, int keyToKeyDelay) {
		sendText(text, null, 0, false, -1, keyToKeyDelay);
	}

	/**
	 * Installs the named application over SSH and restarts SpringBoard, so its icon shows.
	 */
	@Override
	public void pushFile(String toPath) {
		installApplication(toPath, true, null, true);
	}

	/**
	 * Accepts either a file path or an application name; a name is resolved through
	 * ApplicationManager, whose list is loaded first if it is empty. The archive is unzipped, any
	 * existing bundle of the same name is removed, and each file is copied with SCP. The bundle is
	 * then set to 755 and registered with uicache run as mobile. Exceptions are printed and
	 * swallowed, so a failed install is not reported to the caller.
	 */
	public void installApplication(String build, boolean upload, SshSession ssh, boolean restart) {
		// find if this is application name instead of file name
		if (!new File(build).exists()) {
			if (ApplicationManager.getInstance().getApplicationCount()==0)
				ApplicationManager.getInstance().getApplications(true);
			AppItem item = ApplicationManager.getInstance().findApplication(build);
			if (item!=null)
				build = item.getFile().getAbsolutePath();
		}

		File appPath = new File(build);
		if (!appPath.exists()) {
			throw new RuntimeException("File not found: " + build);
		}
		
		File tempDir = null;
		HashSet<String> createdDirs = new HashSet<String>();
		boolean closeSsh = false;
		
		try {
			tempDir = TempFileManager.getInstance().createTempDirectory("temp", Long.toString(System.nanoTime()), null);
			FileUtils.unzip(appPath, tempDir, true);
			
			File appBundle = DeviceUtils.findAppBundle(tempDir);							
			if (appBundle==null) {
				throw new RuntimeException("Failed to identify app directory");
			}
			
			// When no session is passed in, this method opens one and owns it; closeSsh records
			// that so only an owned session is disconnected and the bridge closed.
			if (ssh==null) {
				ssh = openSshSession();
				closeSsh = true;
			}
			
			// The bundle's parent is used as the base, so remote paths start with
			// "/Applications/<bundle name>".
			File appRoot = appBundle.getParentFile();
			removeApplication(appBundle.getName(), false, ssh);
			ArrayList<File> files = new ArrayList<File>();
			collectFiles(files, appBundle);

			System.out.println("Copy app " + build);
			SCPClient scp = ssh.getConnection().createSCPClient();
			for (File f : files) {
				copyFileToDevice(f, appRoot, ssh, scp, createdDirs);
			}

			// Extra prompt waits drain output that is still pending before the next command. Their
			// timeouts are expected and ignored.
			try {
				ssh.waitForPrompt(5000);
				ssh.waitForPrompt(5000);
			} catch (Exception ex) {
				System.out.println("all prompts clean");
			}
			// change permissions
			ssh.sendString("chmod -R 755 " + shellQuote("/Applications/" + appBundle.getName()) + "\r\n", false);
			ssh.waitForPrompt(30000);
			String out2 = ssh.getResult();
			System.out.println(out2);
			
			try {
				ssh.waitForPrompt(5000);
				ssh.waitForPrompt(5000);
			} catch (Exception ex) {
				System.out.println("all prompts clean");
			}
			
			ssh.sendString("su mobile -c uicache" + "\r\n", false);
			ssh.waitForPrompt(30000);
			out2 = ssh.getResult();
			System.out.println(out2);

			try {
				ssh.waitForPrompt(5000);
			} catch (Exception ex) {
				System.out.println("all prompts clean");
			}
			
			// With restart set, SpringBoard is sent HUP so the new icon shows. For an owned
			// session the method then waits for the agent to come back and unlocks the screen.
			if (restart) {
				ssh.sendString("killall -HUP SpringBoard" + "\r\n", false);
				ssh.waitForPrompt(10000);
				out2 = ssh.getResult();
				System.out.println(out2);
				
				if (closeSsh) {
					ssh.disconnect();
					Thread.sleep(4000);					
				}
				
				waitForRestore();
				unlockScreen();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (tempDir!=null && tempDir.exists()) 
				InstrumentationUtils.deleteFiles(new File[]{tempDir});
			if (closeSsh) {
				if (getIosBridge()!=null)
					getIosBridge().close();
			}
		}
	}

	/**
	 * For a "usb" host, asks the bridge for the device port, starts a local tunnel to it and
	 * returns the local port; a tunnel whose stop flag is false is reused. Other hosts use the
	 * BridgePort's fixed port directly.
	 */
	public int resolvePort(BridgePort port, String host) {
		if ("usb".equals(host)) {
			if (bridgeServer != null && !bridgeServer.stop) {
				return bridgeServer.getServerPort();
			}

			getIosBridge().getBridgeSocket(port);
			AbstractDeviceBridge bridge = getIosBridge().getBridge(port);
			bridgeServer = new PortTunnel(port.name(), bridge);
			return bridgeServer.start();
		}
		return port.getPort();
	}
	
	/**
	 * A "#" prompt marks the end of each command's output, which is what waitForPrompt and
	 * getResult depend on. The initial banner is read and printed within 2 s so that it does not
	 * mix into the first command's result.
	 */
	private SshSession openSshSession() {
		int sshPort = BridgePort.SSH.getPort();
		if (getIosBridge()!=null)
			sshPort = resolvePort(BridgePort.SSH, getHost());
		SshSession msgSsh = new SshSession(DeviceUtils.resolveHost(deviceInfo.getHost()), user, password, -1, -1, false, sshPort);
		Prompt p = new Prompt();
		p.setCommandEnd(true);
		p.setPrompt("#");
		ArrayList<Prompt> prompts = new ArrayList<Prompt>();
		prompts.add(p);
		msgSsh.setPrompts(prompts);
				
		try {
			msgSsh.connect();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		msgSsh.waitForPrompt(2000);
		String out = msgSsh.getResult();
		System.out.println(out);
		return msgSsh;
	}

	@Override
	public WebDriver createWebDriver() {
		throw new UnsupportedOperationException("webLaunch");
	}

	@Override
	public String getLastMessage(long timeoutMs) {
		throw new RuntimeException("This operation is not supported on this device.");
	}


	@Override
	public void clearAllSms() {
		throw new RuntimeException("This operation is not supported on this device.");
	}
	
	@Override
	public void closeBrowser() {
		super.closeBrowser();
		// Kills the app whose identifier is "com.google.iWebDriver" after the base class closes
		// the browser.
		applicationClose("com.google.iWebDriver");
	}

	@Override
	public boolean isSimulator() {
		return false;
	}

	@Override
	public DeviceType getDeviceType() {
		return DeviceType.IOS;
	}

	@Override
	public boolean applicationClose(String appIdentifier) {
		resetState();
		try {
			getImageAgent().killApplication(appIdentifier);
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	@Override
	public boolean isLandscape() {
		resetState();
		return getImageAgent().isLandscape();
	}

	public boolean uninstall(String packageOrBundleId) {
		// Delegates to uninstallApp with true as the second argument.
		return uninstallApp(packageOrBundleId, true);
	}

	/**
	 * Deletes /Applications/<name> recursively with the name shell-quoted, so the argument is a
	 * bundle directory name rather than a bundle id. With restart set it also runs uicache and
	 * sends HUP to SpringBoard, and for an owned session it waits for the agent and unlocks the
	 * screen. Returns true or throws a RuntimeException.
	 */
	public boolean removeApplication(String packageOrBundleName, boolean restart, SshSession ssh) {
		SshSession msgSsh = null;
		boolean closeSsh = false;
		try {
			if (ssh==null) {
				msgSsh = openSshSession();
				String out = msgSsh.getResult();
				System.out.println(out);
				closeSsh = true;
			} else {
				msgSsh = ssh;
			}
			
			msgSsh.sendString("cd /Applications" + "\r\n", false);
			msgSsh.waitForPrompt(10000);
			String out = msgSsh.getResult();
			System.out.println(out);
			msgSsh.sendString("rm -f -R " + shellQuote(packageOrBundleName) + "\r\n", false);
			msgSsh.waitForPrompt(30000);
			out = msgSsh.getResult();
			System.out.println(out);

			if (restart) {
				try {
					msgSsh.waitForPrompt(5000);
					msgSsh.waitForPrompt(5000);
				} catch (Exception ex) {
				}
				
				msgSsh.sendString("su mobile -c uicache" + "\r\n", false);
				msgSsh.waitForPrompt(30000);
				out = msgSsh.getResult();
				System.out.println(out);

				try {
					msgSsh.waitForPrompt(5000);
				} catch (Exception ex) {
				}

				msgSsh.sendString("killall -HUP SpringBoard" + "\r\n", false);
				msgSsh.waitForPrompt(10000);
				
				if (closeSsh) {
					msgSsh.disconnect();
					
					waitForRestore();
					unlockScreen();
				}
			} else { 
				if (closeSsh)
					msgSsh.disconnect();
			}
		} catch (Exception e) {
			ErrorReporter.getInstance().logException(e);
			throw new RuntimeException("Failed to uninstall the application");
		} finally {
			if (closeSsh) {
				if (getIosBridge()!=null)
					getIosBridge().closeBridge(BridgePort.SSH, getHost());
			}
		}
		return true;
	}
	/**
	 * Two phases: wait up to 10 s, polling every 1 s, for the agent to be connected, then up to 6
	 * s, polling every 200 ms, for a frame with an image. Each timeout throws a RuntimeException.
	 */
	private void waitForRestore()
			throws InterruptedException {
		System.out.println("Restart injector");
		System.out.println("wait for restore connection");
		long st = System.currentTimeMillis();
		while (getImageAgent()==null || !getImageAgent().isConnected()) {
			if (System.currentTimeMillis() - st > 10000) {
				throw new RuntimeException("timeout init connect");
			}
			Thread.sleep(1000L);
		}
		st = System.currentTimeMillis();
		System.out.println("wait for image init");
		while (getImageAgent().getFrame(false).getImage()==null) {
			if (System.currentTimeMillis() - st > 6000) {
				throw new RuntimeException("timeout");
			}
			Thread.sleep(200L);
		}
	}
	
	@Override
	protected boolean unlockScreen() {
		Rectangle textRect = null;
		for (int i=0;i<8;i++) {
			BufferedImage img = captureScreen(false).getImage();
			if ((img.getRGB(100, 100) & 0xffffff)==0) {
				System.out.println("Screen is power off");
				// "{POWER}" contains braces, so it goes through sendText's per-character path and
				// is matched as a token; the -1 delay adds no wait.
				sendText("{POWER}", null, -1, false, -1, -1);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
				img = captureScreen(false).getImage();
			}
			
			int startY = img.getHeight()*3/4;
			Rectangle rect = new Rectangle(0, startY, img.getWidth(), img.getHeight());
			OcrWord[] slide = OcrHelper.getInstance().findText("slide", captureScreen(false).getImage(), 
					rect, false, 1, false, false, null, null, -1, null, false, null, false);
			
			if (slide!=null && slide.length>0) {
				System.out.println("Text was identify");
				textRect = slide[0].rec;
				textRect.y+=startY;
				break;
			}
		}
		
		if (textRect!=null) {
			// The swipe starts 80 px left of the word and ends at three word-widths past its left
			// edge; for example, x 100 and width 60 give a drag from 20 to 280. It is sent as a
			// 200 ms drag with no hold, followed by a 4 s pause.
			int startX = textRect.x - 80;
			int startY = textRect.y;
			int stopX = textRect.x + textRect.width*3;
			System.out.println("Drag: x: " + startX + "-" + stopX + ", y: " + startY);
			
			for (int i=0;i<8;i++) {
				BufferedImage img = captureScreen(false).getImage();
				if ((img.getRGB(100, 100) & 0xffffff)==0) {
					System.out.println("Screen is power off");
					sendText("{POWER}", null, -1, false, -1, -1);
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
				} else {
					break;
				}
			}
			
			drag(-1, startX, startY, stopX, startY, 200L); 
			try {
				Thread.sleep(4000);
			} catch (InterruptedException e) {
			}
		}

		return true;
	}

	@Override
	public boolean isInteractive() {
		return true;
	}

	@Override
	public boolean supportsKeyboard() {
		return true;
	}

	@Override
	public void refreshDevice() {
		// not implemented
	}

	@Override
	public String getPlatformName() {
		return "ios:";
	}

	@Override
	public boolean isWebSupported() {
		return false;
	}
	@Override
	public AbstractInputEventHandler getInputHandler() {
		return (AbstractInputEventHandler) injector;
	}

	@Override
	public void setDebugLogging(final boolean enabled) {
		// Null clears this logger's own level, so it falls back to the level inherited from its
		// parent logger.
		_log.setLevel(enabled ? org.apache.log4j.Level.DEBUG : null);
	}

	@Override
	public String[] getMessages(long timeoutMs) {
		return null;
	}

	@Override
	protected void prepareBrowser(boolean closeBrowsers) {
		// The closeBrowsers flag becomes the relaunch parameter, so the browser is killed before
		// it is launched.
		launch(DeviceUtils.browserPackage, CommandParams.empty().put("relaunch", closeBrowsers));
	}

	@Override
	public boolean pinch(boolean isZoomIn, int startX, int startY,
			int endXOrDistance, boolean endXSetOrDistanceNot) {
		throw new RuntimeException("pinch is not supported on this device");
	}

	@Override
	public InetAddress getInetAddress() {
		throw new InternalException(null, "Retrieval of the local WiFi address of a jail-breaked iOS device is not supported", InternalException.INTERNAL_ERROR);
	}

	@Override
	public boolean canHandle(HardwareKey key) {
		if (key == HardwareKey.Landscape) {
			getImageAgent().setOrientation(true);
			return true;
		}
		else if (key == HardwareKey.Portrait) {
			getImageAgent().setOrientation(false);
			return true;
		}
		else if (key == HardwareKey.ChangeOrientation) {
			if (getImageAgent().isLandscape()) {
				getImageAgent().setOrientation(false);
			} else {
				getImageAgent().setOrientation(true);
			}
			return true;
		}
		throw new InternalException(null, "Button Click is not supported for button: " + key, InternalException.INTERNAL_ERROR);
	}

	@Override
	public boolean sendKey(KeyEvent event) {
		return getImageAgent().sendKeyEvent(event);
	}

	@Override
	public KeyEventHandler getReporter() {
		return getInputHandler();
	}
}
