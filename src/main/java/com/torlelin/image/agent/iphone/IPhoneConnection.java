/*
 * Drives a connected iOS device through a binary command stream and an HTTP instrumentation
 * channel. Taps, touches, keys and hardware buttons first run the base class handler. Coordinates
 * are then divided by the detected IPhoneModel's scale, and a framed command is written to out.
 * init starts an IPhoneScreenReader that is handed this connection, and getFrame wraps whatever
 * screenImage and imageIndex currently hold. App queries go through InstrumentationHttpClient over
 * the bridge. close stops the reader, sends Disconnect, then releases the socket and bridge and
 * fires the connection event.
 */
package com.torlelin.image.agent.iphone;

import com.torlelin.logging.Log4jConfig;
import com.torlelin.device.PortNotFoundOnDeviceException;
import com.torlelin.device.AppInfoKey;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.IosDevice;
import com.torlelin.device.ios.usbmux.BridgePort;
import com.torlelin.device.screen.Screen;
import com.torlelin.device.screen.ScreenFrame;
import com.torlelin.device.screen.ScreenListenerManager;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.image.agent.iphone.iosbridge.IosUsbmuxDevice;

import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Map;

import org.apache.log4j.Logger;

public class IPhoneConnection extends IPhoneSocketAgent {
    static Logger _log = Logger.getLogger(IPhoneConnection.class);
    /**
     * Host name handed to the instrumentation HTTP client, which resolves it through
     * DeviceUtils.resolveHost.
     */
    String host = null;
    /**
     * Only detectModel reads this, to tell IPAD_2 from IPAD_1, which share the 1024x768 size.
     */
    boolean secondGenIpad = false;
    /**
     * Streams used by the command methods; while out is null, sendCommandWithByteOrder prints an
     * error and drops the command.
     */
    InputStream in;
    OutputStream out;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Created and started by init; close sets its stop flag and waits up to one second for it to
     * finish.
     */
    private IPhoneScreenReader receiver = null;

    byte[] imageBuffer = null;
    /**
     * Screen size in pixels; detectModel matches on it, and the base class uses the height for
     * landscape conversion.
     */
    int screenWidth = 0;
    int screenHight = 0;
    int[] intBuffer = new int[28];
    /**
     * screenImage and imageIndex are returned as they are by getFrame, tagged with the device
     * found by serial.
     */
    BufferedImage screenImage = null;
    int imageIndex = 0;
    /**
     * Chooses the landscape scale factors of model and the axis swap in toDeviceCoords;
     * setOrientation and toggleOrientation change it and also tell the device.
     */
    boolean landscape = false;
    boolean upsideDown = false;
    /**
     * Touch coordinates are divided by its scale factors; UNKNOWN has 1, so they pass through
     * unchanged.
     */
    IPhoneModel model = IPhoneModel.UNKNOWN;
    /**
     * Reported by isConnected; close clears it before firing the connection event.
     */
    boolean connected = false;
    IosUsbmuxDevice bridge = null;
    DeviceInfo deviceInfo = null;
    /**
     * Returned by getPreferredSize, with the two swapped for IPAD_3.
     */
    int prefWidth = 0;
    int prefHeight = 0;

    public IPhoneConnection(IosDevice dev, String host, DeviceInfo deviceInfo) {
        this.host = host;
        this.deviceInfo = deviceInfo;
    }

    @Override
    public boolean isLandscape() {
        return landscape;
    }

    @Override
    public void init(long serialNo) throws PortNotFoundOnDeviceException, IOException {
        // The reader is initialised before start is called on it.
        receiver = new IPhoneScreenReader(this);
        receiver.init();
        receiver.start();
    }

    public void sendCommand(IPhoneCommand command, byte[] data, boolean flush) {
        sendCommandWithByteOrder(command, data, flush, false);
    }

    // Unless littleEndian is set, the data bytes are written in reverse order
    public void sendCommandWithByteOrder(IPhoneCommand command, byte[] data, boolean flush, boolean littleEndian) {
        try {
            touch();
            // Each frame is an 8-byte header, with the command value in byte 0 and the payload
            // length in byte 4, followed by the payload. Example: setSendRate(30) passes
            // {0,0,0,30}, which reversed goes out as 30 0 0 0, a little-endian 32-bit 30.
            byte[] commandData = new byte[4];
            commandData[0] = (byte) command.getValue();
            commandData[1] = (byte) 00;
            commandData[2] = (byte) 00;
            commandData[3] = (byte) 00;
            if (out == null) {
                System.err.println("Connection was not init: " + command.name());
                return;
            }
            out.write(commandData);
            // Null or empty data still sends a zero length field, giving a bare 8-byte frame.
            if ((data == null) || (data.length == 0)) {
                out.write(new byte[]{0, 0, 0, 0});
            } else {
                byte[] bLength = new byte[4];
                // Only the low byte of the length is set, so the field reads as a little-endian
                // count for payloads of up to 255 bytes.
                bLength[0] = (byte) data.length;
                bLength[1] = (byte) 00;
                bLength[2] = (byte) 00;
                bLength[3] = (byte) 00;
                out.write(bLength);
                if (littleEndian) {
                    for (int index = 0; index < data.length; index++) {
                        out.write(data[index]);
                    }
                } else {
                    for (int index = data.length - 1; index >= 0; index--) {
                        out.write(data[index]);
                    }
                }
            }
            if (flush) {
                out.flush();
            }
        } catch (Throwable e) {
            // rethrow passes the original Throwable on unchanged, checked or not, without a throws
            // clause here.
            throw rethrow(e);
        }
    }

    public void setSendRate(int sendRate) {
        sendCommand(IPhoneCommand.SetSendRate, new byte[]{0, 0, 0, (byte) sendRate}, true);
    }

    @Override
    public void sendKeyCode(int keyCode) {
        super.sendKeyCode(keyCode);
        // Only the low byte of keyCode is kept, and after reversal it is the first payload byte on
        // the wire.
        sendCommand(IPhoneCommand.KeySend, new byte[]{0, 0, 0, (byte) keyCode}, true);
    }

    @Override
    public void sendString(String jarSerNo) {
        super.sendString(jarSerNo);
        // The string's bytes, in the platform charset, go through the same reversal, so they reach
        // the device last byte first.
        sendCommand(IPhoneCommand.KeySend, jarSerNo.getBytes(), true);
    }

    @Override
    public void pressHomeDown() {
        super.pressHomeDown();
        sendCommand(IPhoneCommand.HomeDown, null, true);
    }

    public void showNotificationCenter() {
        touch();
        sendCommand(IPhoneCommand.ShowNotificationCenter, null, true);
    }

    public void hideNotificationCenter() {
        touch();
        sendCommand(IPhoneCommand.HideNotificationCenter, null, true);
    }

    @Override
    public void pressHomeUp() {
        super.pressHomeUp();
        sendCommand(IPhoneCommand.HomeUp, null, true);
    }

    @Override
    public void pressLockDown() {
        super.pressLockDown();
        sendCommand(IPhoneCommand.LockDown, null, true);
    }

    @Override
    public void pressLockUp() {
        super.pressLockUp();
        sendCommand(IPhoneCommand.LockUp, null, true);
    }

    public void disconnect() {
        sendCommand(IPhoneCommand.Disconnect, null, true);
    }

    @Override
    public void touchBegin(int x, int y) {
        super.touchBegin(x,y);
        // Scales for the current orientation; on IPHONE_4 (factor 2), x 640 becomes 320.
        int xSend = model.getX(landscape, x);
        int ySend = model.getY(landscape, y);
        System.out.println("Sending X: " + xSend + " Y: " + ySend + " R: " + model.getRx(landscape));
        sendFloatPointCommand(IPhoneCommand.TouchBegin, xSend, ySend, true);
    }

    @Override
    public void touchEnd(int x, int y) {
        super.touchEnd(x, y);
        sendFloatPointCommand(IPhoneCommand.TouchEnd, model.getX(landscape, x), model.getY(landscape, y), true);
    }

    @Override
    public void tap(int x, int y) {
        super.tap(x, y);
        System.out.println("Click on x: " + x + ", y: " + y + ", xr: " + model.getRx(landscape) + ", xy: " + model.getRy(landscape));
        System.out.println("X send: " + model.getX(landscape, x));
        System.out.println("Y send: " + model.getY(landscape, y));
        // TouchBegin is left unflushed and TouchEnd flushes, so the two frames leave together.
        sendFloatPointCommand(IPhoneCommand.TouchBegin, model.getX(landscape, x), model.getY(landscape, y), false);
        sendFloatPointCommand(IPhoneCommand.TouchEnd, model.getX(landscape, x), model.getY(landscape, y), true);
    }

    @Override
    public void touchMove(int x, int y) {
        super.touchMove(x, y);
        int xSend = model.getX(landscape, x);
        int ySend = model.getY(landscape, y);
        sendFloatPointCommand(IPhoneCommand.TouchMove, xSend, ySend, true);
    }


    public void sendFloatPointCommand(IPhoneCommand command, int fX, int fY, boolean flush) {
        // The int coordinates are widened to float and sent as their IEEE bits. Y's big-endian
        // bytes go first and X's after, and the reversal in sendCommand turns that into X then Y,
        // each little-endian. Example: x 1 gives bits 0x3F800000, written as 00 00 80 3F.
        int commandWidthInt = Float.floatToRawIntBits(fX);
        int commandHeightInt = Float.floatToRawIntBits(fY);
        byte[] bXCommandWidth = toBytes(commandWidthInt);
        byte[] bYCommandHeight = toBytes(commandHeightInt);
        sendCommand(command, new byte[]{bYCommandHeight[0], bYCommandHeight[1], bYCommandHeight[2], bYCommandHeight[3], bXCommandWidth[0], bXCommandWidth[1], bXCommandWidth[2], bXCommandWidth[3]}, flush);
    }

    public void sendStringCommand(String text) throws IOException {
        touch();
        // Builds the frame by hand and writes it directly, bypassing sendCommand, so the text
        // bytes keep their order. Example: "com.a" gives 10 0 0 0 5 0 0 0 followed by the five
        // ASCII bytes; for ASCII text the copy fills the buffer exactly.
        byte[] buffer = new byte[8 + text.length()];
        buffer[0] = 10;
        buffer[1] = 0;
        buffer[2] = 0;
        buffer[3] = 0;
        buffer[4] = (byte) text.length();
        buffer[5] = 0;
        buffer[6] = 0;
        buffer[7] = 0;
        byte[] textBytes = text.getBytes(Charset.forName("US-ASCII"));
        System.arraycopy(textBytes, 0, buffer, 8, textBytes.length);
        out.write(buffer);
        out.flush();
    }

    /** Frame 10 carries the bundle id of the application to launch. */
    public void launchApplication(String bundleId) throws IOException {
        sendStringCommand(bundleId);
    }

    /** Frame 11 carries the bundle id of the application to kill. */
    public void killApplication(String bundleId) throws IOException {
        sendStringCommandNoFlush(bundleId);
    }

    public void sendStringCommandNoFlush(String text) throws IOException {
        // Same layout as sendStringCommand, with frame byte 11.
        byte[] buffer = new byte[8 + text.length()];
        buffer[0] = 11;
        buffer[1] = 0;
        buffer[2] = 0;
        buffer[3] = 0;
        buffer[4] = (byte) text.length();
        buffer[5] = 0;
        buffer[6] = 0;
        buffer[7] = 0;
        byte[] textBytes = text.getBytes(Charset.forName("US-ASCII"));
        System.arraycopy(textBytes, 0, buffer, 8, textBytes.length);
        out.write(buffer);
        out.flush();
    }

    public boolean isConnected() {
        return connected;
    }

    void log(String message, boolean error) {
        if (error) {
            _log.error(message);
        } else {
            _log.info(message);
        }
    }

    final Device getDevice() {
        // Looks the device up in DeviceManager by the string form of deviceInfo; getFrame and
        // close use the result.
        return DeviceManager.getInstance().findDeviceBySerial(deviceInfo.toString());
    }

    public IPhoneModel detectModel() {
        // Exact sizes are matched first, then the fallbacks apply. Either side equal to 1242 gives
        // IPHONE_6_PLUS in both orientations. Any other width of 640, for example 640x1136, gives
        // IPHONE_4. Sizes that match nothing stay UNKNOWN.
        IPhoneModel result = IPhoneModel.UNKNOWN;

        if ((screenWidth == 640) && (screenHight == 960)) {
            result = IPhoneModel.IPHONE_4;
        } else {
            if ((screenWidth == 320) && (screenHight == 480)) {
                result = IPhoneModel.IPHONE_3;
            } else {
                if ((screenWidth == 1024) && (screenHight == 768)) {
                    if (secondGenIpad) {
                        result = IPhoneModel.IPAD_2;
                    } else {
                        result = IPhoneModel.IPAD_1;
                    }
                } else {
                    if ((screenWidth == 2048) && (screenHight == 1536)) {
                        result = IPhoneModel.IPAD_3;
                    } else {
                        if ((screenWidth == 1242) || (screenHight == 1242)) {
                            result = IPhoneModel.IPHONE_6_PLUS;
                        } else {
                            if ((screenWidth == 640)) {
                                result = IPhoneModel.IPHONE_4;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    public static int encodeCoordinate(int coord) {
        // Counts the bit length of coord, shifts coord (when below 2048) so its top bit sits at
        // bit 10, then ORs (25 + exponent) into bits 10 and up. Example: 640 has 10 bits, so
        // exponent is -1, 640<<1 = 1280, and (24<<10) | 1280 = 25856. Zero gives exponent -11 and
        // returns 14<<10 = 14336.
        int exponent = 0;
        for (int i = coord; i > 0; i = i >> 1) {
            exponent++;
        }
        exponent = exponent - 11;

        int number = coord << (-exponent);
        number = number | ((25 + exponent) << 10);
        return number;
    }

    public static int readUInt16LE(byte[] buffer, int startIdx) {
        int res = 0;
        // Masking with 0xFF stops negative bytes from sign-extending; bytes 0xFF, 0x01 give 255 +
        // 256 = 511.
        res = res + (0x00FF & buffer[startIdx]);
        res = res + ((0x00FF & buffer[startIdx + 1]) << 8);
        return res;
    }

    public static final byte[] toBytes(int i) {
        byte[] result = new byte[4];

        // Big-endian: 0x3F800000 gives 3F 80 00 00.
        result[0] = (byte) (i >>> 24);
        result[1] = (byte) (i >>> 16);
        result[2] = (byte) (i >>> 8);
        result[3] = (byte) (i);

        return result;
    }

    static int readIntFromInts(int[] array, int index) {
        // Little-endian assembly from four ints holding byte values 0..255; {0x78,0x56,0x34,0x12}
        // gives 0x12345678.
        return ((array[index + 3] << 24) + (array[index + 2] << 16) + (array[index + 1] << 8) + array[index]);
    }

    @Override
    public void close() {
        // The reader is stopped and Disconnect is sent before disconnectDevice closes the socket.
        // A failure here is only logged, so the socket, bridge and listeners are still released.
        try {
            if (receiver != null) {
                receiver.stop = true;
                receiver.join(1_000);
            }
            disconnect();
        } catch (Throwable o_O) {
            Log4jConfig.getLogger(this).warn("iOS disconnect", o_O);
        }
        disconnectDevice("Closing IPhone device", false);
        if (bridge != null) {
            bridge.close();
        }
        Device device = getDevice();
        connected = false;
        // Listeners receive false, meaning the connection ended.
        ScreenListenerManager.INSTANCE.fireNewConectionEvent(device, false);
    }

    @Override
    public Dimension getPreferredSize() {
        // IPAD_3 returns width and height swapped; every other model returns them as stored.
        if (detectModel() == IPhoneModel.IPAD_3) {
            return new Dimension(prefHeight, prefWidth);
        }
        return new Dimension(prefWidth, prefHeight);
    }

    @Override
    public ScreenFrame getFrame(boolean lowRes) {
        return new ScreenFrame(screenImage, imageIndex, getDevice());
    }

    /**
     * Synchronized so the flip and the command that reports it are not interleaved with another
     * orientation change through these two methods.
     */
    public synchronized void toggleOrientation() {
        landscape = !landscape;
        sendOrientation();
    }

    public synchronized void setOrientation(boolean landscape) {
        this.landscape = landscape;
        sendOrientation();
    }

    public void sendOrientation() {
        // Value 1 when not landscape and 3 when landscape, reaching the device as a little-endian
        // int after reversal.
        int orien = 1;
        if (landscape) {
            orien = 3;
        }
        try {
            // never runs; lets the handler below catch IOExceptions that are rethrown unchecked
            if (false) {
                throw (IOException) null;
            }
            sendCommand(IPhoneCommand.Oriantation, new byte[]{0, 0, 0, (byte) orien},
                    true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    @Override
    public int getScreenHeight() {
        return screenHight;
    }

    public boolean isSecondGenIpad() {
        return secondGenIpad;
    }

    public void setSecondGenIpad(boolean secondGenIpad) {
        this.secondGenIpad = secondGenIpad;
    }

    public void setBridge(IosUsbmuxDevice bridge) {
        this.bridge = bridge;
    }

    @Override
    public int getMaxEvents() {
        return (Integer.MAX_VALUE);
    }

    @Override
    public boolean buttonDown(HardwareKey key) {
        super.buttonDown(key);
        try {
            // never runs; lets the handler below catch IOExceptions that are rethrown unchecked
            if (false) {
                throw (IOException) null;
            }
            // Only Home and Power are mapped; any other key returns false after the base handler
            // has run.
            if (key == HardwareKey.Home) {
                pressHomeDown();
                return true;
            }
            if (key == HardwareKey.Power) {
                pressLockDown();
                return true;
            }
            return false;
        } catch (IOException ioe) {
            return false;
        }
    }

    @Override
    public boolean buttonUp(HardwareKey key) {
        super.buttonUp(key);
        try {
            // never runs; lets the handler below catch IOExceptions that are rethrown unchecked
            if (false) {
                throw (IOException) null;
            }
            if (key == HardwareKey.Home) {
                pressHomeUp();
                return true;
            }
            if (key == HardwareKey.Power) {
                pressLockUp();
                return true;
            }
            return false;
        } catch (IOException ioe) {
            return false;
        }
    }

    public boolean sendKeyEvent(KeyEvent e) {
        // Sends the typed character as its key code; any failure is logged and reported as false.
        try {
            sendKeyCode(e.getKeyChar());
        } catch (Exception ex) {
            _log.error("An error occurred while sending the typed key " + e.getKeyChar(), ex);
            return false;
        }
        return true;
    }

    @Override
    public boolean sendKey(KeyEvent e) {
        // Runs only the base handler; nothing is sent to the device and the result is always
        // false.
        super.sendKey(e);
        return false;
    }

    @Override
    public void closeApplication() {
        try {
            ByteArrayOutputStream bab = sendAppRequest("exit", Collections.<String, String>emptyMap());
            // The instrumentation's reply is decoded as UTF-16; anything other than "ok", ignoring
            // case, is logged as a failure.
            if (!"ok".equalsIgnoreCase(new String(bab.toByteArray(), "UTF-16"))) {
                _log.warn("Failure. Cannot close current application.");
            }
        } catch (Exception ex) {
            // failures are ignored
        }
    }

    protected ByteArrayOutputStream sendAppRequest(String param, Map<String, String> requests) {
        // Uses getWithRetry on the OLD_UI port as mapped by transform.
        return InstrumentationHttpClient.getWithRetry(bridge, getHost(), param, requests, transform(BridgePort.OLD_UI));
    }

    @Override
    public String getAppInfo(AppInfoKey param) {
        ByteArrayOutputStream bab = null;
        bab = sendAppRequest(param.getParam(), Collections.<String, String>emptyMap());
        // Only APP_INFO, BUNDLE_IDENTIFIER and URL_SCHEMES are decoded, as UTF-16. The request
        // above is sent for any key, and other keys then throw.
        if (param == AppInfoKey.APP_INFO
                || param == AppInfoKey.BUNDLE_IDENTIFIER
                || param == AppInfoKey.URL_SCHEMES) {
            try {
                return new String(bab.toByteArray(), "UTF-16");
            } catch (Exception e) {
                throw new RuntimeException("Could not get App information (" + param + ") data", e);
            }
        } else {
            throw new RuntimeException("Unknown App info param: " + param);
        }
    }

    @Override
    public Screen captureScreen(boolean lowRes) {
        return getFrame(lowRes);
    }

    /**
     * The cast to T is unchecked and erased, so the Throwable is thrown as it is. The
     * RuntimeException return type only lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * The jailbreak connection runs no instrumentation, so it reports none (0).
     */
    @Override
    public int getInstrumentationVersion() {
        return 0;
    }
}
