/*
 * Adapts a remotely connected device to the device framework. The constructor splits the serial
 * number into an address and an optional host. resetState opens the connection lazily, and
 * getConnection triggers that on first use. Touches, swipes and key strings are routed through the
 * connection; key strings are first turned into key records by parseKeys and then sent by
 * typeText. Native element lookup fetches a JSON UI dump in getResponse, flattens its fields and
 * filters them by class or text. The last match is kept in foundElement, which the element
 * property and typing methods require. App install goes through a deployer, trying a .jad
 * descriptor before the .cod file.
 */
package com.torlelin.image.agent.blackberry;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.device.IndexedValue;
import com.torlelin.device.DeviceIconResolver;
import com.torlelin.device.AppLaunchInfo;
import com.torlelin.device.DeviceFactoryRegistry;
import com.torlelin.device.DeviceElementNode;
import com.torlelin.device.VideoRecorder;
import com.torlelin.device.dump.CodeLocatable;
import com.torlelin.device.dump.UiNode;
import com.torlelin.device.screen.Screen;
import com.torlelin.device.screen.ScreenFrame;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.ElementPosition;
import com.torlelin.image.OperationResult;
import com.torlelin.image.OperationType;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.KeyEventHandler;
import com.torlelin.image.agent.AbstractInputEventHandler;
import com.torlelin.image.agent.appiphone.uinative.ElementNotFoundException;
import com.torlelin.image.agent.bb.uinative.BBDeviceAdaptor;
import com.torlelin.image.agent.bb.uinative.BBField;
import com.torlelin.image.agent.bb.uinative.BBOrigin;
import com.torlelin.image.agent.bb.uinative.BBResponse;
import com.torlelin.image.agent.bb.uinative.BBSize;
import com.torlelin.image.agent.bb.uinative.BBUIElement;
import com.torlelin.image.agent.bb.uinative.BBUIElement.LocatorType;
import com.torlelin.image.agent.bb.uinative.BBUtils;
import com.torlelin.image.agent.commands.CommandParams;
import com.torlelin.imagestudio.DialogRegistry;
import com.torlelin.imagestudio.DialogKey;
import com.torlelin.imagestudio.ErrorReporter;
import com.torlelin.imagestudio.app.AppItem;
import com.torlelin.imagestudio.app.ApplicationManager;
import com.torlelin.imagestudio.app.AppUtils;
import com.torlelin.imagestudio.model.DeviceKind;
import com.torlelin.image.xpath.ElementFinder;
import com.torlelin.javascript.HeadlessJavaScriptUtils;
import com.torlelin.licenseutil.LicenseFeature;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * Holds one lazily opened connection plus the last matched element, so element operations depend
 * on an earlier successful find on the same instance.
 */
public class BlackBerryDevice extends AbstractDevice implements DeviceConnection, BBDeviceAdaptor {
    
    /**
     * Null until resetState creates it. close and a failed openScreen set it back to null, and the
     * next getConnection call opens a fresh one.
     */
    BlackBerryRemoteDevice connection;
    
    /**
     * Passed both to the remote connection and to every deployer install or erase call.
     */
    String password = null;

    /**
     * Parsed as a hexadecimal number by resetState to get the device id, and also handed to the
     * deployer as the target.
     */
    String address = null;

    /**
     * Set true once resetState builds a connection, and false when the device is offline or
     * building the connection fails.
     */
    boolean running = false;

    /**
     * Last element matched by matchElement. typeIntoElement, getElementProperty and
     * setElementProperty throw through ensureElementFound while it is null.
     */
    WebElement foundElement = null;
    
    /**
     * Second comma-separated part of the serial number, trimmed; stays null when the serial has no
     * comma.
     */
    String host = null;
    
    int port = 7777;

    /**
     * Read from the device property "bb.x.offset" in the constructor and passed into every
     * BBUIElement built here, together with yOffset.
     */
    int xOffset = 0;
    
    int yOffset = 0;
    
    /**
     * True unless the "prefer.native" property equals "false" ignoring case; a missing property
     * keeps it true.
     */
    boolean preferNative = true;

    /**
     * Set by close and cleared when resetState opens a new connection.
     */
    boolean closed = false;
    
    /**
     * accept compares the lowercased serial number against this value, so it must stay lowercase
     * for matching to work; getPlatformName also returns it.
     */
    public static String PREFIX = "bb:";
    
    /**
     * When true, matchElement rejects a found element whose bounds do not intersect the device
     * rectangle.
     */
    protected boolean checkOnScreen = false;
    
    public static Logger _log = Logger.getLogger(BlackBerryDevice.class);
    
    /**
     * The device properties are read after the address is set, so getDeviceProperty sees the full
     * serial number. A non-numeric offset property makes Integer.parseInt throw here. The instance
     * finishes by registering itself with the video recorder found in the dialog registry under
     * this serial number.
     */
    public BlackBerryDevice(String serialNumber, String password) {
        super(new com.torlelin.device.DeviceInfo(null, serialNumber, DeviceType.BB));
        deviceInfo.setDeviceType(DeviceType.BB);
        deviceInfo.setSerialNumber(serialNumber);
        this.password = password;
        // For example, "1a2b, host1" gives the address "1a2b" (not trimmed) and the host "host1".
        // Any parts after the second one are ignored.
        if (serialNumber.contains(",")) {
            String[] split = serialNumber.split(",");
            setAddress(split[0]);
            host = split[1].trim();
        } else {
            setAddress(serialNumber);
        }
        String property = getDeviceProperty("bb.x.offset");
        if (property != null) {
            xOffset = Integer.parseInt(property);
        }
        property = getDeviceProperty("bb.y.offset");
        if (property != null) {
            yOffset = Integer.parseInt(property);
        }
        property = getDeviceProperty("prefer.native");
        // Only the exact word "false" disables it; any other value, including null, leaves native
        // preferred.
        preferNative = !"false".equalsIgnoreCase(property);
        ((VideoRecorder)DialogRegistry.getInstance().find(serialNumber, DialogKey.VideoCore)).setDevice(this);
    }


    /**
     * Turns a key string into key records, scanning one character or brace token at a time. Brace
     * tokens are matched ignoring case. '%' and '+' consume no key; they set trusted or locked for
     * what follows, and those flags are cleared only after a plain character. For example,
     * "%a{enter}" gives ('a', trusted) followed by (VK_ENTER, no flags), and "A" gives (65,
     * locked). An empty string gives an empty list, and pwd must not be null.
     */
    public static List<DeviceFlags> parseKeys(String pwd) {
        List<DeviceFlags> ans = new ArrayList<DeviceFlags>();
        boolean trusted = false;
        boolean locked = false;
        boolean interrupted = false;
        // Branch order matters: a longer token such as "{f12}" is checked only after the shorter
        // ones fail, and "{f2}" cannot match a prefix of "{f12}".
        for (int i = 0;i < pwd.length();i++) {
            if (pwd.toLowerCase().startsWith("{esc}", i)) {
                ans.add(new DeviceFlags(KeyEvent.VK_ESCAPE, locked, trusted, interrupted));
                // The loop's own i++ adds the final 1, so i ends on the character after the token;
                // the same pattern repeats for every token below.
                i += "{esc}".length()-1;
            } else if (pwd.toLowerCase().startsWith("{f2}", i)) {
                // "{f2}" and "{f12}" both map to the same code, KeyCodes.KEY_MENU.
                ans.add(new DeviceFlags(KeyCodes.KEY_MENU, locked, trusted, interrupted));
                i += "{f2}".length()-1;
            } else if (pwd.toLowerCase().startsWith("{pgup}", i)) {
                ans.add(new DeviceFlags(65365, locked, trusted, interrupted));
                i += "{pgup}".length()-1;
            } else if (pwd.toLowerCase().startsWith("{home}", i)) {
                ans.add(new DeviceFlags(KeyCodes.HOME, locked, trusted, interrupted));
                i += "{home}".length()-1;
            } else if (pwd.toLowerCase().startsWith("{pgdn}", i)) {
                ans.add(new DeviceFlags(KeyCodes.NEXT, locked, trusted, interrupted));
                i += "{pgdn}".length()-1;
            } else if (pwd.toLowerCase().startsWith("{f3}", i)) {
                ans.add(new DeviceFlags(KeyCodes.KEY_PHONE_ON, locked, trusted, interrupted));
                i += "{f3}".length()-1;
            } else if (pwd.toLowerCase().startsWith("{f4}", i)) {
                ans.add(new DeviceFlags(KeyCodes.KEY_PHONE_OFF, locked, trusted, interrupted));
                i += "{f4}".length()-1;
            } else if (pwd.toLowerCase().startsWith("{f5}", i)) {
                ans.add(new DeviceFlags(KeyCodes.F5, locked, trusted, interrupted));
                i += "{f5}".length()-1;
            } else if (pwd.toLowerCase().startsWith("{f7}", i)) {
                ans.add(new DeviceFlags(KeyCodes.F7, locked, trusted, interrupted));
                i += "{f7}".length()-1;
            } else if (pwd.toLowerCase().startsWith("{f9}", i)) {
                ans.add(new DeviceFlags(KeyCodes.F9, locked, trusted, interrupted));
                i += "{f9}".length()-1;
            } else if (pwd.toLowerCase().startsWith("{enter}", i)) {
                ans.add(new DeviceFlags(KeyEvent.VK_ENTER, locked, trusted, interrupted));
                i += "{enter}".length()-1;
            } else if (pwd.toLowerCase().startsWith("{left}", i)) {
                ans.add(new DeviceFlags(KeyEvent.VK_LEFT, locked, trusted, interrupted));
                i += "{left}".length()-1;
            } else if (pwd.toLowerCase().startsWith("{right}", i)) {
                ans.add(new DeviceFlags(KeyEvent.VK_RIGHT, locked, trusted, interrupted));
                i += "{right}".length()-1;
            } else if (pwd.toLowerCase().startsWith("{up}", i)) {
                ans.add(new DeviceFlags(KeyEvent.VK_UP, locked, trusted, interrupted));
                i += "{up}".length()-1;
            } else if (pwd.toLowerCase().startsWith("{down}", i)) {
                ans.add(new DeviceFlags(KeyEvent.VK_DOWN, locked, trusted, interrupted));
                i += "{down}".length()-1;
            } else if (pwd.toLowerCase().startsWith("{f12}", i)) {
                ans.add(new DeviceFlags(KeyCodes.KEY_MENU, locked, trusted, interrupted));
                i += "{f12}".length()-1;
            } else if (pwd.toLowerCase().startsWith("{bksp}", i)) {
                ans.add(new DeviceFlags(KeyEvent.VK_BACK_SPACE, locked, trusted, interrupted));
                i += "{bksp}".length()-1;
            } else if (pwd.startsWith("%", i)) {
                trusted = true;
            } else if (pwd.startsWith("+", i)) {
                locked = true;
            } else {
                // Digits and most symbols are mapped to letter key codes sent with trusted set and
                // locked cleared, ignoring any pending prefix; for example, '1' becomes (VK_W,
                // trusted).
                int c = pwd.charAt(i);
                if (c == '1') {
                    ans.add(new DeviceFlags(KeyEvent.VK_W, false, true, false));
                } else if (c == '2') {
                    ans.add(new DeviceFlags(KeyEvent.VK_E, false, true, false));
                } else if (c == '3') {
                    ans.add(new DeviceFlags(KeyEvent.VK_R, false, true, false));
                } else if (c == '4') {
                    ans.add(new DeviceFlags(KeyEvent.VK_S, false, true, false));
                } else if (c == '5') {
                    ans.add(new DeviceFlags(KeyEvent.VK_D, false, true, false));
                } else if (c == '6') {
                    ans.add(new DeviceFlags(KeyEvent.VK_F, false, true, false));
                } else if (c == '7') {
                    ans.add(new DeviceFlags(KeyEvent.VK_Z, false, true, false));
                } else if (c == '8') {
                    ans.add(new DeviceFlags(KeyEvent.VK_X, false, true, false));
                } else if (c == '9') {
                    ans.add(new DeviceFlags(KeyEvent.VK_C, false, true, false));
                } else if (c == '$') {
                    // Unlike the other symbols, '$' keeps the pending locked and trusted flags.
                    ans.add(new DeviceFlags(36, locked, trusted, interrupted));
                } else if (c == '#') {
                    ans.add(new DeviceFlags(KeyEvent.VK_Q, false, true, false));
                } else if (c == '(') {
                    ans.add(new DeviceFlags(KeyEvent.VK_T, false, true, false));
                } else if (c == ')') {
                    ans.add(new DeviceFlags(KeyEvent.VK_Y, false, true, false));
                } else if (c == '_') {
                    ans.add(new DeviceFlags(KeyEvent.VK_U, false, true, false));
                } else if (c == '-') {
                    ans.add(new DeviceFlags(KeyEvent.VK_I, false, true, false));
                } else if (c == '+') {
                    ans.add(new DeviceFlags(KeyEvent.VK_O, false, true, false));
                } else if (c == '@') {
                    ans.add(new DeviceFlags(KeyEvent.VK_P, false, true, false));
                } else if (c == '*') {
                    ans.add(new DeviceFlags(KeyEvent.VK_A, false, true, false));
                } else if (c == '/') {
                    ans.add(new DeviceFlags(KeyEvent.VK_G, false, true, false));
                } else if (c == ':') {
                    ans.add(new DeviceFlags(KeyEvent.VK_H, false, true, false));
                } else if (c == ';') {
                    ans.add(new DeviceFlags(KeyEvent.VK_J, false, true, false));
                } else if (c == '\'') {
                    ans.add(new DeviceFlags(KeyEvent.VK_K, false, true, false));
                } else if (c == '"') {
                    ans.add(new DeviceFlags(KeyEvent.VK_L, false, true, false));
                } else if (c == '?') {
                    ans.add(new DeviceFlags(KeyEvent.VK_V, false, true, false));
                } else if (c == '!') {
                    ans.add(new DeviceFlags(KeyEvent.VK_B, false, true, false));
                } else if (c == ',') {
                    ans.add(new DeviceFlags(KeyEvent.VK_N, false, true, false));
                } else if (c == '.') {
                    ans.add(new DeviceFlags(KeyEvent.VK_M, false, true, false));
                } else {
                    // An uppercase letter forces locked, so typeText adds SHIFT; the character
                    // code itself is passed unchanged.
                    if (Character.isUpperCase(c)) {
                        locked = true;
                    }
                    ans.add(new DeviceFlags(c,locked,trusted,interrupted));
                }
                // Pending modifiers apply to exactly one plain character and are reset here.
                locked = false;
                trusted = false;
                interrupted = false;
            }
        }
        return ans;
    }


    @Override
    public String getAgentId() {
        return "BlackBerry";
    }

    @Override
    public boolean isDebugMode() {
        return true;
    }

    @Override
    public boolean isActive() {
        return false;
    }
    
    @Override
    public boolean lockControl(Object owner, boolean keyboardInteraction) {
        return false;
    }

    /**
     * Every caller goes through this method. It can therefore throw a RuntimeException from
     * resetState when the device is offline or the connection cannot be built.
     */
    public BlackBerryRemoteDevice getConnection() {
        if (connection == null) {
            resetState();
        }
        return connection;
    }
    
    public void setConnection(BlackBerryRemoteDevice connection) {
        this.connection = connection;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
    
    /**
     * Marks the device closed, closes the superclass, then closes and drops the connection. A
     * later getConnection reconnects and clears closed again.
     */
    @Override
    public void close() {
        closed = true;
        super.close();
        if (connection != null) {
            connection.close();
        }
        connection = null;
    }
    
    public boolean isClosed() {
        return closed;
    }


    /**
     * fingers is a repeat count. Each repetition sends fingerDown, click, an optional pause of
     * multiTouch_sleep ms, unclick and fingerUp at the same point, so fingers=2 sends eight
     * messages. Zero or negative values send nothing. Any failure, including an interrupted sleep,
     * is rethrown as a RuntimeException and stops the remaining repetitions.
     */
    public void sendTouch(String deviceSerialNumber, int ix, int x, int y, int fingers, boolean compensateScale, int multiTouch_sleep) {
        if (fingers == 0) {
            return;
        }
        
        while (fingers-- > 0) {
            try {
                getConnection().sendTouch("fingerDown", x, y);
                getConnection().sendTouch("click", x, y);
                if(multiTouch_sleep>0){
                    Thread.sleep(multiTouch_sleep);
                }
                getConnection().sendTouch("unclick", x, y);
                getConnection().sendTouch("fingerUp", x, y);
            } catch (Exception e) {
                throw new RuntimeException(e); 
            }
        }
    }


    /**
     * count becomes the repeat count and downTime the pause between click and unclick.
     * isMouseHover fills the compensateScale slot.
     */
    @Override
    public void click(String windowName, int windowId, int x, int y, int count, boolean isMouseHover, int downTime) {
        sendTouch(windowName, windowId, x, y, count, isMouseHover, downTime);
    }

    /**
     * Stores the point so touchUp can lift the finger at the same coordinates.
     */
    @Override
    public void touchDown(java.awt.Point touchPoint) {
        fingerDown(touchPoint.x, touchPoint.y);
        setCursorPosition(touchPoint);
    }

    /**
     * With no stored point, for example after a touchUp without a touchDown, nothing is sent; the
     * stored point is cleared either way.
     */
    @Override
    public void touchUp() {
        java.awt.Point last = getCursorPosition();
        if (last != null) {
            fingerUp(last.x, last.y);
        }
        setCursorPosition(null);
    }

    @Override
    public void sendKeys(String text, String windowName, int windowId, boolean isLong, int keySendDelay, int keyToKeyDelay) {
        typeText(text, windowName, windowId, isLong, keySendDelay, keyToKeyDelay);
    }

    /**
     * The action string goes through parseKeys like typed text, so brace tokens and prefix
     * characters apply; no delays are used.
     */
    @Override
    public void performAction(String action, String logName, int delay, boolean isNative, int pressLength, int numberOfFingers) {
        typeText(action, getSerialNumber(), -1, false, 0, 0);
    }

    /**
     * Size reported by the connection, anchored at (0,0); see getBounds for the empty case.
     */
    @Override
    public Rectangle getDeviceRectangle() {
        return getBounds(getSerialNumber(), -1);
    }


    /**
     * One swipe from (x0,y0) to (x1,y1); failures are rethrown as RuntimeException.
     */
    @Override
    public void drag(int ix, int x0, int y0, int x1, int y1, long time) {
        try {
            getConnection().sendSwipe(x0, y0, x1, y1);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } 
        
    }

    @Override
    public ArrayList<String> listDeviceNames() {
        return null;
    }

    public int getMaxValue() {
        return -1;
    }

    public void clearSomething(String serialNumber, int keyCode) {
    }
    public void touchGesture(String deviceSerialNumber, int ix,
            int identity, int start, int end) {
       
    }


    /**
     * Case-insensitive prefix test, so "BB:1234" is accepted; null is rejected.
     */
    @Override
    public boolean accept(String serialNumber) {
        return serialNumber != null && serialNumber.toLowerCase().startsWith(PREFIX);
    }


    /**
     * If the connection does not know its size yet, one image is fetched to learn it, and a
     * failure there is only logged. If the size is still unknown, an empty rectangle (0,0,0,0) is
     * returned. Otherwise the result is a rectangle at (0,0) with the preferred width and height.
     */
    public Rectangle getBounds(String serialNumber, int ix) {
        if (getConnection().getPreferredSize() == null) {
            try {
                getConnection().getImage(true);
            } catch(Exception e) {
                ErrorReporter.getInstance().logException(e);
            }
            if (getConnection().getPreferredSize() == null) {
                return new Rectangle();
            }
        }
        return new Rectangle(0, 0, getConnection().getPreferredSize().width, getConnection().getPreferredSize().height);
    }



    /**
     * Opens the connection if needed; construction failures are rethrown as RuntimeException.
     */
    public ScreenFrame createScreen(boolean useCompleteScreenshotFlag) {
        try {
            return new ScreenFrame(getConnection(), useCompleteScreenshotFlag, -1);
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }


    public boolean isSupportedKey(String key) {
        return false;
    }


    /**
     * Builds modifiers from each record: locked adds SHIFT_MASK, and trusted adds CTRL_MASK plus
     * bit 5. So a trusted key sends 2|32=34 and "A" sends 65 with 1. Arrow keys use pressArrowKey,
     * F9 sends a click instead of a key, and everything else sends a keydown and keyup pair.
     * char_sleep pauses after each key. The first failure aborts the rest of the string.
     */
    public void typeText(String keys, String deviceSerialNumber, int ix, boolean rotate, int sleep, int char_sleep) {
        List<DeviceFlags> parseKeys = parseKeys(keys);
        for (DeviceFlags key : parseKeys) {
            int modifiers = 0;
            if (key.locked) {
                modifiers |= InputEvent.SHIFT_MASK;
            }
            if (key.trusted) {
                modifiers |= InputEvent.CTRL_MASK;
                modifiers |= 1 << 5;
            }
            try {
                if (getConnection().isArrowKey(key.key)) {
                    getConnection().pressArrowKey(key.key, modifiers);    
                } else if (key.key == KeyCodes.F9) {
                    getConnection().sendClick();
                } else {    
                    getConnection().sendKey("keydown", key.key, modifiers);
                    getConnection().sendKey("keyup", key.key, modifiers);
                }
                if(char_sleep > 0){
                    Thread.sleep(char_sleep);
                }
            } catch(Exception e) {
                throw new RuntimeException(e);
            }
        }
    }


    /**
     * Already usable: nothing to do. Otherwise the connection is obtained, possibly opening it,
     * and must report alive before the screen is initialised and the state becomes Open. A dead
     * connection is dropped, the state returns to Ready and an exception is thrown.
     */
    @Override
    public boolean openScreen() throws Exception {
        setFactory(DeviceFactoryRegistry.getInstance().getFactory(this));
        if (isUsable()) {
            return true;
        }
        
        if (getConnection() != null && getConnection().isAlive()) {
            getDeviceState().initScreen();
            setDeviceState(DeviceStatus.Open);
            return true;
        }
        connection = null;
        setDeviceState(DeviceStatus.Ready);
        throw new Exception("Failure to open the screen of the device.");
    }

    /**
     * Reads the field directly, so unlike getConnection this never opens a connection.
     */
    @Override
    public Date getLastActivityDate() {
        return connection.getLastEventTime();
    }

    /**
     * Refuses to connect while the state is Offline. A connection is built only when none exists,
     * so repeated calls keep the existing one. The address is read as hexadecimal, so "2a" becomes
     * device id 42. A non-hex address or a failed connection leaves running false and is rethrown
     * as RuntimeException.
     */
    @Override
    public void resetState() {
        if (getState() == DeviceStatus.Offline) {
            running = false;
            throw new RuntimeException("The device is offline");
        }
        if (connection == null) {
            try {
                // the device address is the hexadecimal device id
                long deviceId = 0;
                deviceId = Long.parseLong(getAddress(), 16);
                // connect the device
                connection = new BlackBerryRemoteDevice(this, deviceId, password);
                closed = false;
                running = true;
            } catch (IOException e) {
                running = false;
                throw new RuntimeException(e);
            } catch (Exception e) {
                running = false;
                throw new RuntimeException(e);
            }
        }
    }


    public String getProperty5(String deviceSerialNumber, String name) {
        return "";
    }


    /**
     * Delegates with no pause between keys.
     */
    public void typeText(String keys, String deviceSerialNumber, int ix,
            boolean rotate) {
        typeText(keys, deviceSerialNumber, ix, rotate, -1,0);
        
    }


    /**
     * Returns null until a connection exists, because it checks the field and does not open one.
     */
    @Override
    public Dimension getPhysicalScreenSize() {
        if (connection != null) {
            return getConnection().getPreferredSize();
        }
        
        return null;
    }

    @Override
    public DeviceKind getOriginator() {
        return DeviceKind.BB;
    }


    /**
     * Sends only the press half of a touch; it must be paired with fingerUp.
     */
    public void fingerDown(int x, int y) {
        getConnection().sendTouch("fingerDown", x, y);        
    }


    public void fingerUp(int x, int y) {
        getConnection().sendTouch("fingerUp", x, y);        
    }


    @Override
    protected boolean isTimedOut(long startTime) {
        return false;
    }


    /**
     * Resolves appName to a file path, and if no such file exists looks the app up by name,
     * loading the app list first when it is empty. For "app.cod", a sibling "app.jad" is installed
     * first; if that fails, the .cod itself is installed. A library descriptor with a fixed name
     * in the same folder is also installed when present, and its failure is only printed. The
     * method only deploys, and the returned info is newly constructed.
     */
    @Override
    public AppLaunchInfo launchAppWithTimeout(String appName, boolean reInstall, long appTimeOut) {
        String hash = getFileHash(appName);
        String address = getAddress();
        String password = this.password;
        try {
            File src = new File(hash);
            if (!src.exists()) {
                // try to resolve the application file by name through the application manager
                if(ApplicationManager.getInstance().getApplicationCount()==0){
                    ApplicationManager.getInstance().findImportedApplication();
                }
                AppItem item = AppUtils.getAppByName(hash,appTimeOut);
                if (item != null) {
                    src = item.getFile();
                    hash = src.getAbsolutePath();
                }
            }
            if (!src.exists()) {
                throw new RuntimeException("Failed to find application file: "+ hash);
            }
            File codSrc = src;
            File jadSrc = null;
            if (src.getName().toLowerCase().endsWith(".cod")) {
                // Removes the four characters of ".cod" before adding ".jad".
                jadSrc = new File(src.getParentFile(), src.getName().substring(0, src.getName().length() - 4)+".jad"); 
                if (!jadSrc.exists()) {
                    jadSrc = null;
                }
            }
            boolean installedJad = false;
            if (jadSrc != null) {
                try {
                    BlackBerryDeployer.getInstance().loadApp(address, password, jadSrc.getAbsolutePath());
                    installedJad = true;
                } catch (Exception e) {
                    _log.error("Failed to install the .JAD file. Will try to install .COD", e);
                }
            }
            if (!installedJad) {
                BlackBerryDeployer.getInstance().loadApp(address, password, codSrc.getAbsolutePath());
            }
            File instrJad = new File(src.getParentFile(), "ExperitestLib.jad");
            if (instrJad.exists()) {
                try {
                    BlackBerryDeployer.getInstance().loadApp(address,
                            password, instrJad.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        
        return new AppLaunchInfo();
    }


    @Override
    public AppLaunchInfo launchApp(String appName, boolean reInstall) {
        return launchAppWithTimeout(appName, reInstall, -1);
    }

    /**
     * Asks the deployer to erase the app by name on this address; any failure is rethrown as
     * RuntimeException.
     */
    @Override
    public boolean uninstallApp(String app, boolean forceUninstall) {
        String address = getAddress();
        String password = this.password;
        
        try {
            return BlackBerryDeployer.getInstance().erase(address, password, app);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }


    @Override
    public WebDriver getWebDriver() {
        throw new RuntimeException("This operation is not supported on this device");
    }


    public String getDeviceTime(long timeout) {
        throw new RuntimeException("This operation is not supported on this device");
    }


    @Override
    public void clearAllSms() {
        throw new RuntimeException("This operation is not supported on this device");
    }


    /**
     * Polls matchElement until it matches or timeout ms pass. The range is used when
     * findFullObject is set, the container otherwise. A plain miss retries at once without
     * pausing, while an exception during matching waits 500 ms first. After the timeout a
     * RuntimeException naming the locator is thrown.
     */
    public WebElement findElement(String by, String name, int index,
            long timeout, Rectangle container, boolean findFullObject,
            Rectangle range) {
        long start = System.currentTimeMillis();
        
        for (;;) {
            try {
                if (matchElement(by, name, index, findFullObject ? range : container, findFullObject)) {
                    return foundElement;
                }
                if (System.currentTimeMillis() - start <= timeout) {
                    continue;
                }
                
                // This throw lands in the catch below, which rechecks the elapsed time and throws
                // a new exception with the same message.
                throw new RuntimeException("Failed to find element, " + by + ": " + name);
            } catch (Exception e) {
                e.printStackTrace();
                if (System.currentTimeMillis() - start <= timeout) {
                    
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e1) {
                        // ignore
                    }
                } else {
                    throw new RuntimeException("Failed to find element, " + by + ": " + name);
                }
            }
        }
    }


    /**
     * With a null by, "class=Foo" is split into by "class" and name "Foo". An index suffix parsed
     * by IndexedValue then overrides the index argument. With a container, the index counts only
     * elements visible in it: count starts at -1, so index 0 picks the first visible one. Without
     * a container, a single element is built and located directly. Each success stores the element
     * in foundElement.
     */
    private boolean matchElement(String by, String name, int index, Rectangle absContainer, boolean findFullObject) {
        if (by == null) {
            // check if this has method inside
            int p = name.indexOf('=');
            if (p >= 0) {
                by = name.substring(0, p);
                name = name.substring(p + 1);
            }
        }
        IndexedValue iv = new IndexedValue(name);
        if (iv.hasIndex) {
            name = iv.value;
            index = iv.index;
        }
        if (absContainer != null) {
            List<WebElement> list = findElements(by, name);
            int count = -1;
            for (WebElement e : list) {
                Point p = e.getLocation();
                org.openqa.selenium.Dimension d = e.getSize();
                Rectangle check = new Rectangle(p.x, p.y, d.width, d.height);
                if (ElementFinder.getInstance().isVisible(absContainer, check, findFullObject)) {
                    count++;
                    if (index == count) {
                        foundElement = e;
                        return true;
                    }
                }
            }
            return false;
        } else {
            // An unrecognized locator leaves method null and still builds the element. A null by
            // reaching this point is treated as text.
            LocatorType method = null;
            by = by == null ? "text" : by.toLowerCase();
            if (by.equals("class")) {
                method = LocatorType.clazz;
            } else if (by.equals("text")) {
                method = LocatorType.text;
            } else if (by.equals("partial_text")) {
                method = LocatorType.partial_text;
            }

            // Any exception from getLocation or getSize is treated as no match, so findElement
            // keeps polling.
            BBUIElement elem = new BBUIElement(null, method, name, index,1, isLandscape(), getDeviceRectangle(), this, xOffset, yOffset);
            try {
                Point p = elem.getLocation();
                if (checkOnScreen) {
                    System.out.println("Check on screen");
                    org.openqa.selenium.Dimension d = elem.getSize();
                    if (!getDeviceRectangle().intersects(new Rectangle(p.x, p.y, d.width, d.height))) {
                        System.out.println("Found but not on screen");
                        return false;
                    }
                }
                foundElement = elem;
                return true;
            } catch(Exception e) {
                return false;
            }
        }
    }

    /**
     * "class=" is matched ignoring case but "text=" only in lowercase, so "Class=Foo" gives
     * ["class","Foo"] while "TEXT=x" gives ["text","TEXT=x"].
     */
    private String[] parseLocator(String name) {
        String prefix = null;
        if (name.toLowerCase().startsWith("class=")) {
            prefix = "class";
            name = name.substring("class=".length());
        } else if (name.startsWith("text=")) {
            prefix = "text";
            name = name.substring("text=".length());
        } else {
            prefix = "text";
        }
        return new String[] { prefix, name };
    }


    /**
     * Fetches a fresh dump, fills in coordinates with zero scroll for each top field, and flattens
     * all fields into one list. Fields without an origin are skipped. With neither by nor name,
     * every remaining field is returned. "text" matches the field text or label exactly, and
     * "class" matches the class name. Any other locator, partial_text included, throws.
     */
    @Override
    public List<WebElement> findElements(String by, String name) {
        BBResponse response = getResponse();
        ArrayList<BBField> result = new ArrayList<BBField>();
        for (BBField field : response.Fields) {
            // poplate coordinates
            field.poplateScroll(0,0);
            BBUtils.collectFields(field, result);
        }
        List<WebElement> ans = new ArrayList<WebElement>();
        
        if(by == null && name != null){
        	String[] parseLocator = parseLocator(name);
            by = parseLocator[0];
            name = parseLocator[1];        	
        }
        
        String locator = null;
        LocatorType method = null;
        if (by != null) {
            locator = by.toLowerCase();
            if (locator.equals("class")) {
                method = LocatorType.clazz;
            } else if (locator.equals("text")) {
                method = LocatorType.text;
            } else if (locator.equals("partial_text")) {
                method = LocatorType.partial_text;
            }
        }
        
        for (BBField field : result) {
            // The index given is the current result count, so each added element's index equals
            // its position among the matches.
            BBUIElement elem = new BBUIElement(field, method, name, ans.size(), 1, isLandscape(), getDeviceRectangle(), this, xOffset, yOffset);
            if (field.origin == null) {
                continue;
            }
            // Bounds come straight from the dump's origin and size, so a field with an origin must
            // also carry a size.
            elem.bounds = new Rectangle(field.origin.x, field.origin.y, field.size.width, field.size.height);
            if (by == null && name == null) {
                System.out.println(field.text);
                ans.add(elem);
            } else if (locator.equals("text")) {
                if (name.equals(field.text) || name.equals(field.label)) {
                    ans.add(elem);
                }                
            } else if (locator.equals("class")) {
                if (name.equals(field.clazz)) {
                    ans.add(elem);
                }                
            } else {
                throw new RuntimeException("unsupported method: " + by);
            }
        }
        return ans;
    }


    public void prepare() {
        
    }


    public void cleanup() {
    }


    /**
     * Only "{enter}" and "{ENTER}" become newlines; other casings such as "{Enter}" are sent
     * literally.
     */
    public void typeIntoElement(String text, ControllerInterface controller, ElementPosition context) {
        ensureElementFound();
        // replace special characters
        String newText = text.replaceAll("\\{enter\\}", "\n").replaceAll("\\{ENTER\\}", "\n");
        foundElement.sendKeys(newText);
    }


    public String getDeviceId() {
        return null;
    }


    public boolean isPreferNative() {
        return preferNative;
    }

    /**
     * Called before any operation on the last found element.
     */
    private void ensureElementFound() {
        if (foundElement == null) {
            throw new RuntimeException("Befor you can operate on an object you should use nativeFind.");
        }
    }
    
    
    /**
     * The url is appended as-is to the launch command; commandParams does not affect what is sent.
     */
    @Override
    public void executeCommand(String url, CommandParams commandParams) {
        getConnection().sendCommand("launchApp?name=" + url);
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.BB;
    }


    /**
     * Runs findElements again with the stored element's locator and takes the field at its index,
     * so values reflect a fresh dump. clazz maps back to "class"; other locator types use their
     * enum name. If the fresh result has no more than index elements, ElementNotFoundException is
     * thrown. "checked", "text" and "label" are matched ignoring case, and anything else throws.
     */
    public String getElementProperty(String propName, String value) {
        ensureElementFound();
        LocatorType lt = ((BBUIElement)foundElement).getLocatorType();
        String by = lt == LocatorType.clazz ? "class" : lt.name();
        List<WebElement> list = findElements(by, ((BBUIElement)foundElement).getLocatorValue());
        if (list.size() <= ((BBUIElement)foundElement).getIndex()) {
            _log.info("total element found: " + list.size() + ", index: " + ((BBUIElement)foundElement).getIndex());
            throw new ElementNotFoundException("Element " + ((BBUIElement)foundElement).getLocatorValue() + " wasn't found");
        }
        BBField field = ((BBUIElement)list.get(((BBUIElement)foundElement).getIndex())).getField();
        if ("checked".equalsIgnoreCase(propName)) {
            return String.valueOf(field.isChecked);
        } else if ("text".equalsIgnoreCase(propName)) {
            return field.text;
        } else if ("label".equalsIgnoreCase(propName)) {
            return field.label;
        } else {
            throw new RuntimeException("unsupported property: " + propName);
        }
    }


    @Override
    public boolean isLandscape() {
        return false;
    }


    public boolean performAction(String action, String by, int index) {
        throw new RuntimeException("This method is not supported on this device.");
    }


    public String getText(String by, int index, long timeout) {
        throw new RuntimeException("This method is not supported on this device.");
    }


    public void performInput(String by, int index, String name, String text, long timeout) {
        throw new RuntimeException("This method is not supported on this device.");
    }


    /**
     * First waits up to 5000 ms for a browser field to exist, and throws if none appears; the
     * script then runs on a separately built element of the same class. The appended tail returns
     * the script's result variable when it is not null, empty or 'undefined', and the string
     * 'true' otherwise.
     */
    @Override
    public String executeScript(String windowName, int index, String script, long timeout) {
    	 BBUIElement elem = new BBUIElement(null, LocatorType.clazz, "net.rim.device.api.browser.field2.BrowserField", 0, 1, isLandscape(), getDeviceRectangle(), this, xOffset, yOffset);
         findElement("class", "net.rim.device.api.browser.field2.BrowserField", 0, 5000, null, false, null);
         return elem.executeScript(script + "if(result != null && result != '' && result != 'undefined'){ return result; } else { return 'true';}");
    }


    public void performLongAction(String by, int index, String name, String value, String propNames, long timeout) {
        throw new RuntimeException("This method is not supported on this device.");
    }


    /**
     * Reads the UI dump text from the connection, opening it if needed. The text must be a JSON
     * array, otherwise getAsJsonArray throws, and an empty array throws too. Only the first array
     * element is mapped onto BBResponse by Gson.
     */
    @Override
    public BBResponse getResponse() {
        System.out.println("Getting the UI application dump");
        String str = null;
        try {
            // This opens the connection lazily when none has been opened yet.
            // An IOException returns null, which callers such as findElements then
            // dereference.
            str = getConnection().getFormatName();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        System.out.println(str);
        System.out.println("Create json reader");
        JsonReader reader = new JsonReader(new StringReader(str));
        System.out.println("Create json parser");
        JsonParser parser = new JsonParser();
        System.out.println("Get the json element our of value");
        JsonArray parse = parser.parse(reader).getAsJsonArray();
        if (parse == null) {
            throw new RuntimeException("Can get the array out of the value element");
        }
        System.out.println("get the first element in the array, size: " + parse.size());
        if (parse.size() == 0) {
            System.out.println(parse);
            throw new RuntimeException("Can get the array values");
        }
        JsonElement mvalue = parse.get(0);
        System.out.println("Create the gson element");
        Gson gson = new Gson();
        System.out.println("serialize to object");
        return gson.fromJson(mvalue, BBResponse.class);
    }

    public void performPinchAction(String by, int index, String name, String value, String propNames, long timeout) {
    	// Not implemented.
    }
    public void performSwipe(String action, int index, String name, String value, String propNames, long timeout) {
    	// Not implemented.
    }
    public void performDrag(String x1, int y1, String x2, String y2, long timeout) {
    	// Not implemented.
    }
    public void performScroll(String node,int initPercentX,String initPercentY,String destX ,int destY,int skip,long timeout) {
    	// Not implemented.
    }
    public void performTap(String x, int y, String timeOut, long tapCount) {
    	// Not implemented.
    }


    /**
     * Requires a found element and always returns null.
     */
    public String setElementProperty(String propertyName, String value) {
        ensureElementFound();
        ((BBUIElement)foundElement).setProperty(propertyName, value);
        
        return null;
    }


    public boolean isHeadless() {
        return false;
    }


    @Override
    public boolean isSupported() {
        return true;
    }


    public void reset() {
// ignore
    }


    public WebElement findNativeElement(String by, int timeout, String element) {
        return null;
    }


    @Override
    public WebElement findElementInDump(String uuid, int timeout, String text, UiNode v) {
        return null;
    }


    public int getXOffset() {
        return xOffset;
    }


    public void setXOffset(int xOffset) {
        this.xOffset = xOffset;
    }


    public int getYOffset() {
        return yOffset;
    }


    public void setYOffset(int yOffset) {
        this.yOffset = yOffset;
    }


    @Override
    public String getPlatformName() {
        return PREFIX;
    }


    @Override
    public String getLog() {
        return null;
    }


    /**
     * Script syntax is checked locally, and an error is reported as USER_INPUT_ERROR before
     * anything reaches the device. Unlike executeScript, this does not first wait for a browser
     * field.
     */
    @Override
    public String sendCommand(WebElement element, int windowId, String script, long waitTimeout) {
    	// Check syntax errors locally.
    	Exception syntexException = HeadlessJavaScriptUtils.INSTANCE.getSyntexException(script);
    	if ( syntexException != null){
    		throw new InternalException(syntexException, syntexException.getMessage(), InternalException.USER_INPUT_ERROR);
    	}
        BBUIElement elem = new BBUIElement(null, LocatorType.clazz, "net.rim.device.api.browser.field2.BrowserField", 0, 1, isLandscape(), getDeviceRectangle(), this, xOffset, yOffset);
        return elem.executeScript(script);
    }


    public boolean isRotated() {
        return false;
    }

    
    public String getSessionId() {
        return null;
    }


    /**
     * True in the Ready, Open and Unknown states, false in every other state.
     */
    @Override
    public boolean isLocked() {
        return getState() == DeviceStatus.Ready || getState() == DeviceStatus.Open|| getState() == DeviceStatus.Unknown;
    }


    @Override
    public String getAppVersion(String appName) {
        return null;
    }
    
    public String getDeviceValue(String deviceSerialNumber, String property) {
        return null;
    }


    @Override
    public boolean waitForApp(String name, long timeout) {
        return false;
    }


    /**
     * Returns the field itself, so it is null before the first connection and after close.
     */
    public AbstractInputEventHandler getController() {
        return connection;
    }


    public String getDeviceKey() {
        return DeviceIconResolver.getIconPath(getDeviceType(), false, getDeviceCategory(), isAudioSupported());
    }


    public String[] getLogcat(long maxSizeInKB) {
        return null;
    }


    public boolean isSupportedKey2(String paramString) {
        return false;
    }


    /**
     * A single top-level field becomes the root node directly. Several fields, or an empty array,
     * are wrapped in a synthetic root at (0,0) sized to the physical screen and marked ignored, so
     * the wrapper itself is skipped. A dump with no Fields gives null.
     */
    @Override
    public UiNode dumpHierarchy(CodeLocatable request, String... args) {
        BBResponse response = getResponse();
        if (response.Fields != null) {
            if (response.Fields.length == 1) {
                return new DeviceElementNode(response.Fields[0], null, null);
            }
            // wrap several top-level fields in a root field covering the whole screen
            BBField root = new BBField();
            root.origin = new BBOrigin();
            root.origin.x = 0;
            root.origin.y = 0;
            root.size = new BBSize();
            // getResponse above has already opened the connection, which getPhysicalScreenSize
            // requires in order to return a size.
            root.size.width = getPhysicalScreenSize().width;
            root.size.height = getPhysicalScreenSize().height;
            root.SubElements = response.Fields;
            DeviceElementNode node = new DeviceElementNode(root, null, null);
            node.setIgnoredFlag(true);
            return node;
        }
        return null;
    }


    @Override
    public OperationResult performOperation(UiNode node, OperationType type, String... args) {
        return null;
    }


    public void unlock() {   
    }


    @Override
    public boolean pinch(boolean in,int x,int y,int touchesCount, boolean unlock) {
        throw new RuntimeException("pinch is not supported on this device");
    }


    @Override
    public boolean applicationClose(String bundleId) {
        throw new RuntimeException("application close is not supported on this device");
    }
    
    @Override
    public Pair<LicenseFeature, String> getLicenseInfo() {
        return Pair.of(LicenseFeature.BLACKBERRY, "Blackberry");
    }


    /**
     * Holds at most one entry, the first browser field, found within 5000 ms; findElement throws
     * when none is found.
     */
    public List<WebElement> getAllWebViews() {
       List<WebElement> ans = new ArrayList<WebElement>();
       ans.add(findElement("class", "net.rim.device.api.browser.field2.BrowserField", 0, 5000, null, false, null));
       return ans;
    }


    @Override
    public boolean isBusy(long waitTime) {
        return false;
    }


    public boolean isCharging2() {
        return false;
    }

    @Override
    public UiNode getCurrentDump() {
		throw new InternalException(null, "Non instrumented dump is not supported for this device", InternalException.USER_INPUT_ERROR);
	}


    /**
     * Opens the connection if none exists, reporting any failure as INTERNAL_ERROR.
     */
    @Override
    public void releaseResources() {
        try {
            resetState();
        } catch (Exception e1) {
            throw new InternalException(e1, "Failed to init injector", InternalException.INTERNAL_ERROR);
        }       
    }

    
    @Override
    public InetAddress getInetAddress() {
    	throw new InternalException(null,"Retrieval of the local WiFi address of a BlackBerry device is not supported" ,InternalException.INTERNAL_ERROR);
    }

	@Override
	public boolean canHandle(HardwareKey x) {
		return false;
	}

	@Override
	public boolean canHandleAll(HardwareKey x) {
		return false;
	}

	@Override
	public boolean canRecord(HardwareKey x) {
		return false;
	}

	/**
	 * The connection translates the event into text, which typeText then sends through parseKeys,
	 * so brace tokens and '%' or '+' in it act as commands. A null translation sends nothing but
	 * still returns true; any failure is logged and returns false.
	 */
	@Override
	public boolean sendKey(KeyEvent event) {
		String charAt;
		try {

			charAt = getConnection().typeKey(event);

			if (charAt != null) {
				typeText(charAt, null, -1, false, 0 /* sleep */, 0 /*
																 * char_sleep
																 */);
			}
			return true;
		} catch (Exception e1) {
			_log.error("Failed to send KeyType event: ", e1);
			return false;
		}
	}


	/**
	 * Passes the raw command through, opening the connection lazily.
	 */
	@Override
	public String sendCommand(String command) {
		return getConnection().sendCommand(command);
	}



	/**
	 * simple is passed as the complete-screenshot flag of createScreen.
	 */
	@Override
	public Screen getScreen(boolean simple) {
		return createScreen(simple);
	}


	@Override
	public AbstractInputEventHandler getReporter() {
		return getController();
	}
}
