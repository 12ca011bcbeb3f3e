/*
 * Keeps one process-wide registry of test devices and builds handlers for them from saved
 * identifier strings, app-property aliases, local adb bridges, iOS usbmux discovery, Windows Phone
 * listings, BlackBerry PIN scans, cloud servers and iOS simulators. getInstance creates the
 * singleton and calls init, which splits the saved "devices" setting on ";;" and resolves each
 * entry through findDeviceBySerial, which registers the new handlers through addDevice. addDevice
 * and removeDevice change the copy-on-write device list and notify the registered DeviceListeners,
 * and saveDevices writes the list back in the format init reads. The discovery methods return
 * handlers for devices that are not yet registered, without adding them. Static helpers attach
 * resource-monitor listeners per serial number, and simulator support is checked once and then
 * cached.
 */
package com.torlelin.device;

import com.torlelin.config.ProductConfig;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerUserInfo;
import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.AndroidProp;
import com.torlelin.device.android.ScreenEventListener;
import com.torlelin.device.ios.DeviceModel;
import com.torlelin.device.ios.IosSimulatorDevice;
import com.torlelin.device.wp.messages.WPDeviceListMsg;
import com.torlelin.device.wp.messages.WPDeviceMsg;
import com.torlelin.image.ImageElement;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.blackberry.BlackBerryDevice;
import com.torlelin.image.agent.blackberry.PinScanner;
import com.torlelin.image.agent.cloudserver.CloudServerClient;
import com.torlelin.image.agent.cloudserver.CloudServerManager;
import com.torlelin.image.agent.cloudserver.simcard.CloudServerCache;
import com.torlelin.image.agent.iphone.IosDevice;
import com.torlelin.image.agent.iphone.iosbridge.IosDeviceDiscovery;
import com.torlelin.image.agent.iphone.iosbridge.IosUsbmuxDevice;
import com.torlelin.image.agent.wp.WPDeviceManager;
import com.torlelin.image.agent.wp.WPDevice;
import com.torlelin.image.agent.wp.WpUiHandler;
import com.torlelin.imagestudio.model.ModelListener;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.ProjectSettings;
import com.torlelin.imagestudio.model.SceneInfo;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.imagestudio.model.Zone;
import com.torlelin.ios.simulator.IosSimulatorControl;
import com.torlelin.ios.simulator.Simulator;
import com.torlelin.monitor.DeviceMonitor;
import com.torlelin.monitor.DeviceMonitorManager;
import com.torlelin.monitor.SampleListener;
import com.torlelin.utils.EncryptUtils;
import com.torlelin.utils.MessageBundle;
import com.torlelin.utils.OperatingSystemUtil;
import com.torlelin.utils.ProgressListener;
import com.torlelin.utils.ReporterFacade;
import com.torlelin.utils.ValueHolder;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

/**
 * Implements the Android screen callbacks (onStart, onFailure, onFinish), the iOS usbmux connect
 * and disconnect callbacks, and ModelListener, so that a project change runs init again.
 */
public class DeviceManager implements DeviceManagerContract, ScreenEventListener, DeviceConnectionListener, ModelListener {

    /**
     * getSimulatorSupportStatus treats the value "false", in any case, as switching simulators
     * off. Any other value, or no value, leaves the decision to the platform check.
     */
    public static final String IOS_SIMULATORS_ENABLE_FEATURE_APP_PROPERTY = "ios.simulators.enable.feature";

    private static final Logger _log = Logger.getLogger(DeviceManager.class);
    /**
     * Created lazily inside the synchronized getInstance and stays null until the first call.
     */
    private static DeviceManager instance = null;
    public static final String LOCALHOST_ADDRESS = "127.0.0.1";
    /**
     * Static plain ArrayList shared by every caller. getBridgeDevices hands out this same list
     * object, not a copy.
     */
    private static List<DeviceConnectionListener> stateListeners = new ArrayList<>();
    /**
     * getInstance registers the singleton itself here, so the Android screen callbacks reach this
     * manager.
     */
    private static List<ScreenEventListener> androidListeners = new ArrayList<>();
    /**
     * Maps a serial number to the SampleListener that replaceMonitor attached, so stopMonitoring
     * and later replacements can detach exactly that listener. The synchronizedMap wrapper makes
     * each single put or remove atomic.
     */
    private static Map<String, SampleListener> deviceMonitors = Collections.synchronizedMap(new HashMap<>());
    /**
     * Copy-on-write, so the many loops over this list see a snapshot and do not fail while
     * addDevice or removeDevice run. close() swaps in a new list object, so references taken
     * earlier from getDevices go stale.
     */
    private List<Device> devices = new CopyOnWriteArrayList<>();
    /**
     * Copy-on-write, so the notify loops can run while listeners register or unregister.
     * addDeviceListener keeps out duplicates.
     */
    private List<DeviceListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Set by getSimulatorControl only after the platform support check passes. It stays null
     * otherwise, and the check then runs again on the next call.
     */
    private IosSimulatorControl simulatorControl;
    /**
     * Empty until the first getSimulatorSupportStatus call past the app-property check. After that
     * it holds the platform check result for the life of the manager.
     */
    private ValueHolder<Pair<Boolean, String>> simulatorStatus = new ValueHolder<>();

    /**
     * Private, so the only instance comes from getInstance.
     */
    private DeviceManager() {
    }

    /**
     * The class lock makes sure only one instance is built. init(null) runs while the lock is
     * held, so the first caller waits until every saved device has been resolved. When init
     * reaches the Windows Phone path, findDeviceBySerial calls getInstance again on the same
     * thread. The lock is reentrant and instance is already assigned, so that call returns this
     * same partly initialised manager instead of building a second one.
     */
    public static synchronized DeviceManager getInstance() {
        if (instance == null) {
            instance = new DeviceManager();
            instance.init(null);

            // Registered only on first creation, so the manager appears once in androidListeners.
            instance.addAndroidListener(instance);

            // initialize the iOS bridge in the background
            new Thread(() -> {
                IosDeviceDiscovery.getInstance();
            }, "IOS bridge init").start();
        }
        return instance;
    }

    /**
     * Only an IOS_APP-type device with the emulator flag counts as a simulator. A device of type
     * IOS flagged as an emulator returns false.
     */
    public static boolean isIosSimulator(Device device) {
        return DeviceType.IOS_APP.equals(device.getDeviceType()) && device.isEmulator();
    }

    @Override
    public List<DeviceConnectionListener> getBridgeDevices() {
        return stateListeners;
    }

    public void addAndroidListener(ScreenEventListener listener) {
        androidListeners.add(listener);
    }

    public void removeAndroidListener(ScreenEventListener listener) {
        androidListeners.remove(listener);
    }

    public void addStateListener(DeviceConnectionListener listener) {
        stateListeners.add(listener);
    }

    public void removeStateListener(DeviceConnectionListener listener) {
        stateListeners.remove(listener);
    }

    /**
     * The synchronized contains-then-add makes sure the same listener is never registered, and so
     * never notified, twice.
     */
    public synchronized void addDeviceListener(DeviceListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    protected static boolean isLocalHost(String address) {
        if (address == null) {
            _log.warn("address is null");
            return false;
        }
        return (address.trim().equals(LOCALHOST_ADDRESS) || address.trim().equalsIgnoreCase("localhost"));
    }

    public synchronized void removeDeviceListener(DeviceListener listener) {
        listeners.remove(listener);
    }

    @Override
    public Device findDevice(String serialNumber) {
        if (serialNumber == null) {
            return null;
        }
        for (Device device : devices) {
            if (serialNumber.equalsIgnoreCase(device.getDeviceInfo().getSerialNumber())) {
                return device;
            }
        }
        return null;
    }

    @Override
    public Device findDeviceBySerial(String device) {
        if (device == null) {
            // With no identifier, the project's application name is used as the identifier.
            device = ProjectModel.getInstance().getProject().getApplicationName();
        }
        // First check if we have such device alias in the device list
        Device myDevice = findDeviceByUdid(device);
        if (myDevice != null) {
            return myDevice;
        } else {
            Properties prop = StudioConfiguration.getInstance2().loadAppProperties(true);
            String id = null;
            // Strips the prefix to get the bare id, for example "adb:emulator-5554" gives
            // "emulator-5554". "ios_app:x" does not start with "ios:", because the fourth
            // character is "_", so the two iOS checks cannot confuse each other.
            if (device.startsWith("adb:"))
                id = device.substring("adb:".length());
            else if (device.startsWith(BlackBerryDevice.PREFIX))
                id = device.substring(BlackBerryDevice.PREFIX.length());
            else if (device.startsWith("ios:"))
                id = device.substring("ios:".length());
            else if (device.startsWith("ios_app:"))
                id = device.substring("ios_app:".length());
            else if (device.startsWith("wp:"))
                id = device.substring("wp:".length());
            else {
                // Any other prefix fails before the properties are scanned.
                throw new RuntimeException("Failed to find device: " + device);
            }

            // localSerial gets the alias name and s gets the serial stored in the ".sn" property.
            // agentSerial starts at the default local adb address and is only changed by a
            // ".remoteagent" alias.
            String localSerial = null;
            String s = null;
            String agentSerial = "127.0.0.1:5037";
            DeviceCategory deviceCategory = DeviceCategory.UNKNOWN;
            // Look up the device alias in the app properties
            for (Object objectKey : prop.keySet()) {
                String val = prop.getProperty(objectKey.toString());
                if (objectKey.toString().startsWith("alias.") && objectKey.toString().endsWith(".sn")) {
                    // Cuts off "alias." at the front and the three characters of ".sn" at the end,
                    // leaving the alias name.
                    String sValue = objectKey.toString().substring("alias.".length(),
                            objectKey.toString().length() - 3);
                    if (id.equals(sValue) || id.equals(val)) {
                        localSerial = sValue;
                        s = val;
                    }
                } else if (objectKey.toString().startsWith("alias.") && objectKey.toString().endsWith(".host")) {
                    // ".host" is five characters long. A host match sets only the alias name and
                    // leaves s unchanged.
                    String sValue = objectKey.toString().substring("alias.".length(),
                            objectKey.toString().length() - 5);
                    if (id.equals(sValue) || id.equals(val)) {
                        localSerial = sValue;
                    }
                } else if (objectKey.toString().startsWith("alias.") && objectKey.toString().endsWith(".CATEGORY")) {
                    // Splitting on dots makes vals[1] the alias name, which is compared with id
                    // only, never with the value. For example, "alias.Pixel.CATEGORY" gives
                    // "Pixel". An alias name that contains a dot would only contribute its first
                    // segment.
                    String[] vals = objectKey.toString().split("[.]");
                    if (vals != null && vals.length >= 2 && vals[1].equals(id)) {
                        deviceCategory = DeviceCategory.toDeviceCategory((String) prop.get(objectKey));
                    }
                }
            }
            Device serialDevice = null;
            // The remote agent is looked up under the bare id, not under the alias name found
            // above.
            String agent = prop.getProperty("alias." + id + ".remoteagent");
            if (agent != null) {
                // An agent value without a host:port colon is replaced by the default local adb
                // address, with a warning.
                if (!agent.contains(":")) {
                    _log.warn("change device agent address from " + agent + " to " + "127.0.0.1:5037");
                    agent = "127.0.0.1:5037";
                }
                agentSerial = agent;
            }

            // Windows Phone path. With no alias match it searches the currently listed phones for
            // the part after "wp:". With an alias serial it builds a handler straight from the
            // alias.
            if (device.startsWith("wp:")) {
                boolean foundDevice = false;
                // Windows phone devices - check if it exists on the local server
                if (localSerial == null || localSerial.equals("null")) {
                    List<WPDevice> devices = DeviceManager.getInstance().getWindowsPhoneDevices();
                    // For "wp:ABC" this gives "ABC". It overwrites a localSerial that held the
                    // literal string "null".
                    localSerial = device.split(":")[1];
                    for (WPDevice wpDevice : devices) {
                        if (localSerial.equalsIgnoreCase(wpDevice.getDeviceInfo().getSerialNumber())) {
                            serialDevice = wpDevice;
                            serialDevice.setDeviceState(DeviceStatus.Unknown);
                            foundDevice = true;
                            addDevice(serialDevice);
                            break;
                        }
                    }
                }

                // Used when no listed phone matched and an alias serial exists. If neither source
                // applies, serialDevice stays null and the method returns null.
                if (!foundDevice && s != null) {
                    DeviceInfo deviceInfo = new DeviceInfo(localSerial, s, DeviceType.WP8);
                    serialDevice = new WpUiHandler(deviceInfo);
                    serialDevice.setDeviceState(DeviceStatus.Unknown);
                    addDevice(serialDevice);
                }
            } else if (device.startsWith("adb:")) {
                // Android path, three cases. An alias that points at a non-local agent gives an
                // offline remote handler. An alias on the local agent is looked up on the bridge,
                // with an offline remote handler as fallback. No alias means the full identifier
                // is looked up on the default local bridge, and null is returned if it is not
                // found.
                AbstractAndroidDevice localDevice = null;
                if (localSerial != null || s != null) {
                    // Only the host part of "host:port" decides local versus remote.
                    if (!isLocalHost(agentSerial.split(":")[0])) {
                        DeviceInfo info = new DeviceInfo(localSerial, s, DeviceType.ANDROID, deviceCategory);
                        localDevice = DeviceBridgeManager.createRemoteDeviceHandler(info, agentSerial);
                        localDevice.setDeviceState(DeviceStatus.Offline);
                    } else {
                        AndroidDevice adbDevice = DeviceBridgeManager.getInstance().findDevice("adb:" + s,
                                agentSerial);
                        if (adbDevice != null) {
                            localDevice = DeviceBridgeManager.createDeviceHandler(adbDevice);
                            if (localSerial != null) {
                                localDevice.deviceInfo.setName(localSerial);
                            }
                            // Ready only when adb reports the device online and its info says
                            // reserved. Every other combination is Offline.
                            localDevice.setDeviceState(adbDevice.isOnline() && localDevice.deviceInfo.isReserved() ?
                                    DeviceStatus.Ready : DeviceStatus.Offline);
                        } else {
                            DeviceInfo info = new DeviceInfo(localSerial, s, DeviceType.ANDROID, deviceCategory);
                            localDevice = DeviceBridgeManager.createRemoteDeviceHandler(info, agentSerial);
                            localDevice.setDeviceState(DeviceStatus.Offline);
                        }
                    }
                } else {
                    // Without an alias, the whole "adb:..." string is passed to the bridge with
                    // the default local address.
                    AndroidDevice adbDevice = DeviceBridgeManager.getInstance().findDevice(device, "127.0.0.1:5037");
                    if (adbDevice == null) {
                        return null;
                    }
                    localDevice = DeviceBridgeManager.createDeviceHandler(adbDevice);
                    localDevice.setDeviceState(adbDevice.isOnline() ? DeviceStatus.Ready : DeviceStatus.Offline);
                    // A device with no name gets the identifier string itself as its name.
                    if (localDevice.deviceInfo.getName() == null) {
                        localDevice.deviceInfo.setName(device);
                    }
                }
                // The handler is returned even when addDevice refuses it because of the load or
                // quiet mode checks.
                addDevice(localDevice);
                serialDevice = localDevice;
            } else if (device.startsWith(BlackBerryDevice.PREFIX)) {
                // The identifier is split on colons: pins[1] is the PIN and an optional pins[2] is
                // a password. A password given in the identifier replaces the stored one and is
                // saved encrypted in the project. The stored one is decrypted first, and
                // decryption exceptions are swallowed.
                String[] pins = device.split(":");
                String password = ProjectModel.getInstance().getProject().getProperty6(device + ".password");
                if (password != null) {
                    try {
                        password = EncryptUtils.decrypt(password, "<encryption-key>");
                    } catch (Exception ignored) {
                    }
                }
                if (pins.length > 2) {
                    password = pins[2];
                    // save the password in the project properties
                    try {
                        ProjectModel.getInstance().getProject().saveProperty(device, EncryptUtils.encrypt(password, "<encryption-key>"));
                    } catch (Exception e) {
                        _log.error("Got exception", e);
                    }
                }
                serialDevice = new BlackBerryDevice(pins[1], password);
                addDevice(serialDevice);
            } else if (device.startsWith("ios:")) {
                Device localDevice = null;
                _log.info("create iOS device from name: " + device);

                // This branch handles any alias match and any identifier that does not have
                // exactly three colon-separated parts. The three-part "ios:<host>:<model>" form
                // goes to the else branch further down.
                if (localSerial != null || s != null || device.split(":").length != 3) {
                    if (localSerial != null || s != null) {
                        // An alias whose agent host is not local gives an offline handler through
                        // createOfflineIosDevice. A local agent gives a handler whose info is
                        // first refreshed from that agent.
                        if (!isLocalHost(agentSerial.split(":")[0])) {
                            serialDevice = createOfflineIosDevice(s, localSerial, agentSerial, true);
                        } else {
                            DeviceInfo info = new DeviceInfo(localSerial, s, DeviceType.IOS);
                            DeviceListBuilder.refreshCloudDeviceInfo(agentSerial, info);
                            localDevice = new IosDevice(info);
                            addDevice(localDevice);
                            serialDevice = localDevice;
                        }
                    } else {
                        // Without an alias, only the two-part "ios:<sn>" is accepted. For example,
                        // "ios:a:b:c" has four parts and throws.
                        if (device.split(":").length != 2) {
                            throw new RuntimeException("Cannot identify any device by such name or S\\N.");
                        }
                        String sn = device.split(":")[1];
                        List<IosUsbmuxDevice> iosUsbmuxDevices = IosDeviceDiscovery.getInstance().getDevices();
                        IosUsbmuxDevice usbmuxDevice = null;
                        // Picks the first connected usbmux device whose serial matches exactly. If
                        // none matches, serialDevice stays null and null is returned.
                        for (IosUsbmuxDevice iosDevice : iosUsbmuxDevices) {
                            if (iosDevice.getConnected() && iosDevice.getSerialNumber().equals(sn)) {
                                usbmuxDevice = iosDevice;
                                break;
                            }
                        }
                        if (usbmuxDevice != null) {
                            DeviceInfo deviceInfo = new DeviceInfo(sn, sn, DeviceType.IOS);
                            try {
                                // The model comes from the usbmux device name through
                                // Enum.valueOf. An unknown name throws IllegalArgumentException,
                                // which is ignored, so the model stays unset.
                                deviceInfo.setIosDevice(DeviceModel.valueOf(usbmuxDevice.getDeviceName()));
                            } catch (Exception ignored) {
                            }
                            deviceInfo.setHost("usb");
                            DeviceListBuilder.refreshCloudDeviceInfo(usbmuxDevice.getHostAndPort(), deviceInfo);
                            localDevice = new IosDevice(deviceInfo);
                            // Set to Ready only when reserved. An unreserved device keeps whatever
                            // state the new handler starts with.
                            if (deviceInfo.isReserved()) {
                                localDevice.setDeviceState(DeviceStatus.Ready);
                            }
                            addDevice(localDevice);
                            serialDevice = localDevice;
                        }
                    }
                } else {
                    String[] idParts = device.split(":");
                    // "ios:usb:<model>" takes the first connected usbmux device whatever its
                    // serial, and uses the third part as the model. It throws when nothing is
                    // connected.
                    if (idParts[1].equals("usb")) {
                        List<IosUsbmuxDevice> iosUsbmuxDevices = IosDeviceDiscovery.getInstance().getDevices();
                        IosUsbmuxDevice usbmuxDevice = null;
                        for (IosUsbmuxDevice iosDevice : iosUsbmuxDevices) {
                            if (iosDevice.getConnected()) {
                                usbmuxDevice = iosDevice;
                                break;
                            }
                        }
                        if (usbmuxDevice != null) {
                            DeviceInfo deviceInfo = new DeviceInfo(null, usbmuxDevice.getSerialNumber(), DeviceType.IOS);
                            try {
                                deviceInfo.setIosDevice(DeviceModel.valueOf(idParts[2]));
                            } catch (Exception ignored) {
                            }
                            deviceInfo.setHost("usb");
                            DeviceListBuilder.refreshCloudDeviceInfo(usbmuxDevice.getHostAndPort(), deviceInfo);
                            localDevice = new IosDevice(deviceInfo);
                            if (deviceInfo.isReserved()) {
                                localDevice.setDeviceState(DeviceStatus.Ready);
                            }
                            addDevice(localDevice);
                            serialDevice = localDevice;
                        } else {
                            throw new RuntimeException("No iOS device was found");
                        }
                    } else {
                        // "ios:<host>:<model>" builds a handler with no serial number and state
                        // Unknown, pointed at that host.
                        DeviceInfo deviceInfo = new DeviceInfo(null, null, DeviceType.IOS);
                        deviceInfo.setHost(idParts[1]);
                        try {
                            deviceInfo.setIosDevice(DeviceModel.valueOf(idParts[2]));
                        } catch (Exception ignored) {
                        }
                        localDevice = new IosDevice(deviceInfo);
                        localDevice.setDeviceState(DeviceStatus.Unknown);
                        addDevice(localDevice);
                        serialDevice = localDevice;
                    }
                }
            } else if (device.startsWith("ios_app:")) {
                AbstractIosDevice localDevice = null;
                _log.info("create iOS device from name: " + device);
                // The ios_app forms use four parts ("ios_app:<host>:<model>:<x>"). Only idParts[1] and
                // idParts[2] are read, and the fourth part is never used here.
                if (localSerial == null && s == null && device.split(":").length == 4) {
                    String[] idParts = device.split(":");
                    // As with ios:usb, the first connected usbmux device is taken whatever its
                    // serial. Here the cloud refresh runs before the model is set.
                    if (idParts[1].equals("usb")) {
                        List<IosUsbmuxDevice> iosUsbmuxDevices = IosDeviceDiscovery.getInstance().getDevices();
                        IosUsbmuxDevice usbmuxDevice = null;
                        for (IosUsbmuxDevice iosDevice : iosUsbmuxDevices) {
                            if (iosDevice.getConnected()) {
                                usbmuxDevice = iosDevice;
                                break;
                            }
                        }
                        if (usbmuxDevice != null) {
                            DeviceInfo deviceInfo = new DeviceInfo(null, usbmuxDevice.getSerialNumber(),
                                    DeviceType.IOS_APP);
                            DeviceListBuilder.refreshCloudDeviceInfo(usbmuxDevice.getHostAndPort(), deviceInfo);
                            try {
                                deviceInfo.setIosDevice(DeviceModel.valueOf(idParts[2]));
                            } catch (Exception ignored) {
                            }
                            deviceInfo.setHost("usb");
                            localDevice = new com.torlelin.image.agent.appiphone.IosDevice(deviceInfo);
                            if (deviceInfo.isReserved()) {
                                localDevice.setDeviceState(DeviceStatus.Ready);
                            }

                            addDevice(localDevice);
                            serialDevice = localDevice;
                        } else {
                            throw new RuntimeException("Failure. iOS device cannot be found.");
                        }
                    } else {
                        DeviceInfo deviceInfo = new DeviceInfo(null, null, DeviceType.IOS_APP);
                        deviceInfo.setHost(idParts[1]);
                        try {
                            deviceInfo.setIosDevice(DeviceModel.valueOf(idParts[2]));
                        } catch (Exception ignored) {
                        }
                        localDevice = new com.torlelin.image.agent.appiphone.IosDevice(deviceInfo);
                        localDevice.setDeviceState(DeviceStatus.Unknown);
                        addDevice(localDevice);
                        serialDevice = localDevice;
                    }
                } else if (localSerial != null || s != null) {
                    // Alias path. A non-local agent gives an offline app-type handler. A local
                    // agent refreshes the info, and the emulator flag from that refresh picks
                    // between a device handler and a simulator.
                    if (!isLocalHost(agentSerial.split(":")[0])) {
                        serialDevice = createOfflineIosDevice(s, localSerial, agentSerial, false);
                    } else {
                        DeviceInfo info = new DeviceInfo(localSerial, s, DeviceType.IOS_APP);
                        DeviceListBuilder.refreshCloudDeviceInfo(agentSerial, info);
                        if (!info.isEmulator()) {
                            localDevice = new com.torlelin.image.agent.appiphone.IosDevice(info);
                        } else {
                            // A simulator is refused with an InternalException that carries the
                            // reason from the support check.
                            Pair<Boolean, String> status = getSimulatorSupportStatus();
                            if (!status.getLeft()) {
                                throw new InternalException(null,
                                        "Failed to add simulator to the device manager because "
                                                + status.getRight(), InternalException.UNKNOWN);
                            }

                            try {
                                // Any failure while looking up the simulator by serial is logged
                                // and rethrown as InternalException, so no device is added.
                                Simulator simulator = getSimulatorControl().getSimulator(info.getSerialNumber());
                                localDevice = new IosSimulatorDevice(simulator);
                            } catch (Exception e) {
                                _log.error("Failed to create simulator " + e.getMessage());
                                throw new InternalException(null, "Failed to init simulator info",
                                        InternalException.UNKNOWN);
                            }
                        }
                        addDevice(localDevice);
                        serialDevice = localDevice;
                        // The version is read in a second lookup after the device is registered. A
                        // failure there is only logged, and the device stays in the registry.
                        if (info.isEmulator()) {
                            try {
                                Simulator simulator = getSimulatorControl().getSimulator(info.getSerialNumber());
                                localDevice.setVersion(simulator.version);
                            } catch (Exception e) {
                                _log.error("Failed to set version for simulator!", e);
                            }
                        }
                    }
                } else {
                    // Without an alias, only the two-part "ios_app:<sn>" form is accepted here.
                    if (device.split(":").length != 2) {
                        throw new RuntimeException("Cannot identify any device by such name or S\\N.");
                    }
                    String sn = device.split(":")[1];
                    List<IosUsbmuxDevice> iosUsbmuxDevices = IosDeviceDiscovery.getInstance().getDevices();
                    IosUsbmuxDevice usbmuxDevice = null;
                    for (IosUsbmuxDevice iosDevice : iosUsbmuxDevices) {
                        if (iosDevice.getConnected() && iosDevice.getSerialNumber().equals(sn)) {
                            usbmuxDevice = iosDevice;
                            break;
                        }
                    }
                    if (usbmuxDevice != null) {
                        DeviceInfo deviceInfo = new DeviceInfo(sn, sn, DeviceType.IOS_APP);

                        try {
                            deviceInfo.setIosDevice(DeviceModel.valueOf(usbmuxDevice.getDeviceName()));
                        } catch (Exception ignored) {
                        }
                        deviceInfo.setHost("usb");
                        DeviceListBuilder.refreshCloudDeviceInfo(usbmuxDevice.getHostAndPort(), deviceInfo);
                        localDevice = new com.torlelin.image.agent.appiphone.IosDevice(deviceInfo);
                        if (deviceInfo.isReserved()) {
                            localDevice.setDeviceState(DeviceStatus.Ready);
                        }
                        addDevice(localDevice);
                        serialDevice = localDevice;
                    }
                }
            } else {
                _log.error("Failed to find device: " + device);
                throw new RuntimeException("Failed to find device: " + device);
            }

            myDevice = serialDevice;
        }
        return myDevice;
    }

    /**
     * isIOSDevice picks both the type (IOS or IOS_APP) and the handler class (iphone or appiphone
     * IosDevice). Offline is set after addDevice, so listeners notified in deviceAdded see the
     * handler's earlier state.
     */
    private AbstractDevice createOfflineIosDevice(String s, String localSerial, String agentSerial, boolean isIOSDevice) {
        DeviceInfo info = new DeviceInfo(localSerial, s, isIOSDevice ? DeviceType.IOS : DeviceType.IOS_APP);
        DeviceListBuilder.refreshCloudDeviceInfo(agentSerial, info);
        AbstractDevice localDevice = isIOSDevice ? new IosDevice(info) : new com.torlelin.image.agent.appiphone.IosDevice(info);
        addDevice(localDevice);
        localDevice.setDeviceState(DeviceStatus.Offline);
        return localDevice;
    }

    @Override
    public boolean addDevice(Device dev) {
        Device local = findDevice(dev.getDeviceInfo().getSerialNumber());
        if (local == dev) {
            return true;
        }
        if (local != null) {
            removeDevice(local);
        }

        // In load mode every non-Android device is refused.
        if (ProductConfig.loadMode && dev.getDeviceType() != DeviceType.ANDROID) {
            return false;
        }

        // In quiet mode the check fires when the list already holds two or more devices. With zero
        // or one device registered, the add goes ahead, so at most two are accepted.
        if (ProductConfig.quietMode && devices.size() > 1) {
            ReporterFacade.logInfo(MessageBundle.getString("addDevice.Error.tooManyDevices.message"),
                    MessageBundle.getString("addDevice.Error.tooManyDevices.title"));
            return false;
        }

        devices.add(dev);
        // Recording is paused on add and resumed in removeDevice, so the two calls stay paired
        // over a device's time in the registry.
        dev.pauseRecording();
        // Listeners run synchronously on the caller's thread, after the device is already visible
        // in the list.
        notifyDeviceAdded(dev);
        return true;
    }

    @Override
    public String assignUniqueName(Device dev, String defaultName) {
        String name = defaultName;
        if (defaultName == null || defaultName.isEmpty()) {
            // For iOS types with no default name, the device's own name is used, or the model's
            // text if it has none. For BlackBerry, the serial (PIN) is used. Other types keep the
            // empty name here.
            if (dev.getDeviceType() == DeviceType.IOS || dev.getDeviceType() == DeviceType.IOS_APP) {
                if (dev.getDeviceInfo().getName() != null && !dev.getDeviceInfo().getName().isEmpty()) {
                    name = dev.getDeviceInfo().getName();
                } else {
                    name = dev.getDeviceInfo().getIosDevice().toString();
                }
            } else if (dev.getDeviceType() == DeviceType.BB) {
                name = dev.getDeviceInfo().getSerialNumber();
            }
        }
        if (dev.getDeviceInfo().getName() != null &&
                !dev.getDeviceInfo().getName().equals(dev.getDeviceInfo().getSerialNumber()) &&
                (name == null || name.isEmpty())) {
            name = dev.getDeviceInfo().getName();
        } else {
            String proposed = String.valueOf(dev.getDeviceInfo().getDeviceType());
            if (name != null && !name.isEmpty()) {
                proposed = name;
            }
            name = proposed;
            int index = 1;
            boolean finished = false;
            // The scan restarts from the first device after every collision, because a suffixed
            // name can itself collide with a device that was already checked.
            while (!finished) {
                finished = true;
                for (Device deviceHandler : devices) {
                    if (name.equals(deviceHandler.getDeviceInfo().getName()) &&
                            !deviceHandler.getDeviceInfo().getSerialNumber().equals(dev.getDeviceInfo().getSerialNumber())) {
                        name = proposed + " (" + index + ")";
                        index++;
                        finished = false;
                        break;
                    }
                }
            }
            dev.getDeviceInfo().setName(name);
        }
        return name;
    }

    /**
     * Uses the currently active cloud server key. The result is true only when a user is known for
     * that key and the server's client reports the device reserved for the current user.
     */
    private boolean isCloudDeviceReservedForMe(CloudServerDeviceInfo remoteDeviceInfo) {
        CloudServerManager cloudServerManager = CloudServerManager.getInstance();
        String key = cloudServerManager.getActiveServerKey();
        CloudServerUserInfo user = cloudServerManager.getUserInfo(key);
        CloudServerClient cloudServer = cloudServerManager.getCloudServer(key);

        if (user != null && cloudServer.isReservedForMe(remoteDeviceInfo)) {
            return true;
        }
        return false;
    }

    /**
     * Builds cloud handlers for Android devices that are not registered as "adb:<id>". In mac grid
     * mode the source is the shared cache of all remote devices, whatever server was passed.
     * Otherwise it is that server's list. The type must equal "Android" exactly. The returned
     * handlers are not added to the registry.
     */
    private List<AbstractAndroidDevice> getAndroidCloudDevices(String server, boolean refresh, boolean excludeOfflineDevice) {
        _log.debug("Getting the list of all the Android devices that are not presented from cloud server.");

        Collection<CloudServerDeviceInfo> cloudDevices;

        if (ProductConfig.macGridMode) {
            cloudDevices = CloudServerCache.CACHE.getCloudServerRemoteDevices().stream()
                    .map(remoteDevice -> remoteDevice.getServerInfo()).collect(Collectors.toList());
        } else {
            cloudDevices = CloudServerManager.getInstance().getDevices(server);
        }

        List<AbstractAndroidDevice> devices = new ArrayList<>();
        for (CloudServerDeviceInfo remoteDeviceInfo : cloudDevices) {
            if (!remoteDeviceInfo.getDeviceType().equals("Android")) {
                continue;
            }
            Device device = findDeviceByUdid("adb:" + remoteDeviceInfo.getDeviceId());
            if (device != null) {
                continue;
            }

            AbstractAndroidDevice remoteCloudServerDevice = DeviceBridgeManager.createCloudDeviceHandler(remoteDeviceInfo);
            // The reserved flag comes from the server. It has to be set before the exclude filter
            // and the state choice below read it.
            CloudServerManager.getInstance().updateReservedStatus(server, remoteCloudServerDevice.getDeviceInfo());

            if (excludeOfflineDevice && !remoteCloudServerDevice.getDeviceInfo().isReserved()) {
                continue;
            }

            // Ready only when reserved and the cloud status is "online" in any case. Every other
            // combination is Offline.
            if (remoteCloudServerDevice.getDeviceInfo().isReserved()) {
                boolean online = "online".equalsIgnoreCase(remoteDeviceInfo.getDeviceStatus());
                if (online) {
                    remoteCloudServerDevice.setDeviceState(DeviceStatus.Ready);
                } else {
                    remoteCloudServerDevice.setDeviceState(DeviceStatus.Offline);
                }
            } else {
                remoteCloudServerDevice.setDeviceState(DeviceStatus.Offline);
            }
            devices.add(remoteCloudServerDevice);
        }
        return devices;
    }

    /**
     * Same flow as the Android cloud lookup, for type "Windows Phone" and "wp:<id>" identifiers.
     * It also resolves the agent address from the cloud record before the reserved status is read.
     */
    private List<WpUiHandler> getWindowsPhoneCloudDevices(String server, boolean refresh, boolean excludeOfflineDevice) {
        _log.debug("Getting the list of Windows Phone devices that are not presented from cloud server.");

        Collection<CloudServerDeviceInfo> cloudDevices;

        if (ProductConfig.macGridMode) {
            cloudDevices = CloudServerCache.CACHE.getCloudServerRemoteDevices().stream()
                    .map(remoteDevice -> remoteDevice.getServerInfo()).collect(Collectors.toList());
        } else {
            cloudDevices = CloudServerManager.getInstance().getDevices(server);
        }

        List<WpUiHandler> devices = new ArrayList<>();

        for (CloudServerDeviceInfo remoteDeviceInfo : cloudDevices) {
            if (!remoteDeviceInfo.getDeviceType().equals("Windows Phone")) {
                continue;
            }
            Device device = findDeviceByUdid("wp:" + remoteDeviceInfo.getDeviceId());
            if (device != null) {
                continue;
            }
            WpUiHandler wpUiHandler = new WpUiHandler(remoteDeviceInfo);
            wpUiHandler.getDeviceInfo().resolveAgentAddressFromCloud(remoteDeviceInfo);
            CloudServerManager.getInstance().updateReservedStatus(server, wpUiHandler.getDeviceInfo());

            if (excludeOfflineDevice && !wpUiHandler.getDeviceInfo().isReserved()) {
                continue;
            }
            if (wpUiHandler.getDeviceInfo().isReserved()) {
                boolean online = "online".equalsIgnoreCase(remoteDeviceInfo.getDeviceStatus());
                if (online) {
                    wpUiHandler.setDeviceState(DeviceStatus.Ready);
                } else {
                    wpUiHandler.setDeviceState(DeviceStatus.Offline);
                }
            } else {
                wpUiHandler.setDeviceState(DeviceStatus.Offline);
            }
            devices.add(wpUiHandler);
        }
        return devices;
    }


    /**
     * Wraps each bridge device that is not registered as "adb:<serial>" in a handler. Its info is
     * refreshed from addr and it is named after its model property. The returned handlers are not
     * added to the registry.
     */
    public List<AbstractAndroidDevice> getUnregisteredAndroidDevices(Collection<AndroidDevice> currentDevices,
                                                                     String addr, boolean refresh) {
        _log.debug("Get the list of all Android devices that are not presented");

        List<AbstractAndroidDevice> devices = new ArrayList<>();

        for (AndroidDevice droid : currentDevices) {
            Device dev = findDeviceByUdid("adb:" + droid.getSerialNumber());
            if (dev != null) {
                continue;
            }
            AbstractAndroidDevice d = DeviceBridgeManager.createDeviceHandler(droid);
            DeviceListBuilder.refreshCloudDeviceInfo(addr, d.getDeviceInfo());
            d.getDeviceInfo().setName(droid.getProperty(AndroidProp.MODEL.get()));
            // remote device with a registered agent: refresh its info from the local adb address
            if (d.getDeviceInfo().isRemote() && AgentRegistry.getInstance().findAgentIgnoreCase(addr) != null) {
                // A remote device whose addr has a registered agent gets a second refresh, from
                // the local adb socket address, which can overwrite the first.
                DeviceListBuilder.refreshCloudDeviceInfo(DeviceBridgeManager.getAdbSocketAddress(), d.getDeviceInfo());
            }
            // Only a handler with no state or an Unknown state gets one here: Ready when reserved
            // and online, otherwise Offline.
            if (d.getState() == null || d.getState().equals(DeviceStatus.Unknown)) {
                d.setDeviceState(d.getDeviceInfo().isReserved() && droid.isOnline() ? DeviceStatus.Ready : DeviceStatus.Offline);
            }
            devices.add(d);
        }
        return devices;
    }

    /**
     * Queries every cloud server for Android and iOS devices only. iOS devices come back as
     * app-type handlers, because isIOS is false. The third argument is true, so unreserved devices
     * are left out of both lists.
     */
    public List<Device> getAllCloudDevices() {
        List<Device> cloudDevices = new ArrayList<>();

        for (String server : CloudServerManager.getInstance().getCloudServerKeys()) {
            cloudDevices.addAll(getAndroidCloudDevices(server, false, true));
            cloudDevices.addAll(getIosCloudDevices(server, false, true));
        }
        return cloudDevices;
    }

    /**
     * Includes unreserved cloud devices, because excludeOfflineDevice is false.
     */
    public List<AbstractAndroidDevice> getAndroidDevices(boolean refresh) {
        return getAvailableDevices(refresh, false);
    }

    @Override
    public List<AbstractAndroidDevice> getAvailableDevices(boolean refresh, boolean excludeOfflineDevice) {
        List<AbstractAndroidDevice> devices = new ArrayList<>();
        for (DeviceBridge adb : DeviceBridgeManager.getBridges()) {
            if (isLocalHost(adb.getHost())) {
                List<AndroidDevice> currentDevices = Arrays.asList(adb.getDevices());
                devices.addAll(getUnregisteredAndroidDevices(currentDevices, DeviceBridgeManager.getAdbSocketAddress(), refresh));
            }
        }

        for (String server : CloudServerManager.getInstance().getCloudServerKeys()) {
            devices.addAll(getAndroidCloudDevices(server, refresh, excludeOfflineDevice));
        }
        return devices;
    }

    /**
     * PIN scanning runs only when the system is not macOS. On macOS the list is empty. Each
     * unregistered PIN becomes a handler with an empty password. Any exception throws away the
     * partly built list and returns an empty one.
     */
    public List<BlackBerryDevice> getBlackBerryDevices() {
        ArrayList<BlackBerryDevice> re = new ArrayList<>();
        if (OperatingSystemUtil.isNotOsx()) {
            try {
                for (Object pin : PinScanner.getInstance().getUnregisteredPins()) {
                    BlackBerryDevice blackberry = new BlackBerryDevice(pin.toString(), "");
                    re.add(blackberry);
                }
            } catch (Exception e) {
                _log.error("Failed to get the device list", e);
                return Collections.emptyList();
            }
        }
        return re;
    }

    @Override
    public List<WPDevice> getWindowsPhoneDevices() {
        WPDeviceListMsg msg;
        try {
            msg = WPDeviceManager.getInstance().listConnectedDevices();
        } catch (Exception e) {
            _log.error("Failed to get the device list", e);
            return getWindowsPhoneDevicesFromMessages(null);
        }
        return getWindowsPhoneDevicesFromMessages(msg != null ? msg.getDevices() : null);
    }

    /**
     * Local phones already registered as "wp:<serial>" are skipped. Cloud phones are always
     * requested with unreserved ones excluded.
     */
    public List<WPDevice> getWindowsPhoneDevicesFromMessages(WPDeviceMsg[] devices) {
        List<WPDevice> re = new ArrayList<WPDevice>();
        if (devices != null) {
            for (WPDeviceMsg dev : devices) {
                Device wp = findDeviceByUdid("wp:" + WpUiHandler.toSerialNumber(dev));
                if (wp == null) {
                    re.add(new WpUiHandler(dev));
                }
            }
        }

        for (String server : CloudServerManager.getInstance().getCloudServerKeys()) {
            re.addAll(getWindowsPhoneCloudDevices(server, true, true));
        }
        return re;
    }

    /**
     * Includes unreserved cloud devices, because excludeOfflineDevice is false.
     */
    public List<AbstractIosDevice> getIosDevices(List<IosUsbmuxDevice> usbDevices, boolean isIOS) {
        return selectDevices(usbDevices, isIOS, false);
    }

    @Override
    public List<AbstractIosDevice> selectDevices(List<IosUsbmuxDevice> usbDevices, boolean isIOS, boolean excludeOfflineDevice) {
        List<AbstractIosDevice> iosDevices = new ArrayList<>();
        for (IosUsbmuxDevice usbDevice : usbDevices) {
            Device iosDevice = findDeviceByUdid((isIOS ? "ios:" : "ios_app:") + usbDevice.getSerialNumber());
            if (iosDevice == null) {
                iosDevice = findDeviceByUdid((!isIOS ? "ios:" : "ios_app:") + usbDevice.getSerialNumber());
            }
            if (iosDevice == null && usbDevice.getConnected()) {
                try {
                    AbstractIosDevice iosDeviceHandler = null;
                    DeviceInfo deviceInfo;

                    if (isIOS) {
                        deviceInfo = new DeviceInfo(usbDevice.getSerialNumber(), usbDevice.getSerialNumber(),
                                DeviceType.IOS);
                    } else {
                        deviceInfo = new DeviceInfo(usbDevice.getSerialNumber(), usbDevice.getSerialNumber(),
                                DeviceType.IOS_APP);
                    }

                    DeviceListBuilder.refreshCloudDeviceInfo(usbDevice.getHostAndPort(), deviceInfo);

                    DeviceGenericInfo info = DeviceInfoMapper.fromIosDevice(usbDevice);

                    // Model and name come from DeviceInfoMapper's generic info and replace the
                    // serial that was put in the name slot above. The host is fixed to "usb".
                    deviceInfo.setIosDevice(DeviceModel.convert(info.getModel()));
                    deviceInfo.setName(info.getName());
                    deviceInfo.setHost("usb");
                    if (isIOS) {
                        iosDeviceHandler = new IosDevice(deviceInfo);
                    } else {
                        iosDeviceHandler = new com.torlelin.image.agent.appiphone.IosDevice(deviceInfo);
                    }
                    // Ready when the device is reserved, otherwise Offline.
                    iosDeviceHandler.setDeviceState(usbDevice.getConnected() &&
                            iosDeviceHandler.getDeviceInfo().isReserved() ? DeviceStatus.Ready : DeviceStatus.Offline);
                    iosDevices.add(iosDeviceHandler);
                } catch (Exception e) {
                    _log.warn("Could not get properties for device " + iosDevice, e);
                }
            }
        }

        for (String server : CloudServerManager.getInstance().getCloudServerKeys()) {
            iosDevices.addAll(getIosCloudDevices(server, isIOS, excludeOfflineDevice));
        }
        return iosDevices;
    }

    /**
     * Builds iOS cloud handlers, checking both prefixes like selectDevices. The type must equal
     * "iOS" exactly. The description becomes the name, the device id becomes the serial, and the
     * host is set to "usb". When the third argument is true, unreserved devices are dropped.
     */
    private List<AbstractIosDevice> getIosCloudDevices(String server, boolean isIOS, boolean refresh) {
        _log.debug("Getting the list of all iOS devices that are not presented from cloud server");

        Collection<CloudServerDeviceInfo> cloudDevices;

        if (ProductConfig.macGridMode) {
            cloudDevices = CloudServerCache.CACHE.getCloudServerRemoteDevices().stream()
                    .map(remoteDevice -> remoteDevice.getServerInfo()).collect(Collectors.toList());
        } else {
            cloudDevices = CloudServerManager.getInstance().getDevices(server);
        }

        List<AbstractIosDevice> devices = new ArrayList<>();
        for (CloudServerDeviceInfo remoteDeviceInfo : cloudDevices) {
            if (!remoteDeviceInfo.getDeviceType().equals("iOS")) {
                continue;
            }
            Device iosDevice = findDeviceByUdid((isIOS ? "ios:" : "ios_app:") + remoteDeviceInfo.getDeviceId());
            if (iosDevice == null) {
                iosDevice = findDeviceByUdid((!isIOS ? "ios:" : "ios_app:") + remoteDeviceInfo.getDeviceId());
            }
            if (iosDevice == null) {
                AbstractIosDevice iosDeviceHandler = null;
                DeviceInfo deviceInfo;

                if (isIOS) {
                    deviceInfo = new DeviceInfo(remoteDeviceInfo.getDescription(), remoteDeviceInfo.getDeviceId(),
                            DeviceType.IOS);
                } else {
                    deviceInfo = new DeviceInfo(remoteDeviceInfo.getDescription(), remoteDeviceInfo.getDeviceId(),
                            DeviceType.IOS_APP);
                }
                deviceInfo.resolveAgentAddressFromCloud(remoteDeviceInfo);
                deviceInfo.setHost("usb");
                deviceInfo.setIosDevice(DeviceModel.convert(remoteDeviceInfo.getDeviceModel()));
                if (isIOS) {
                    iosDeviceHandler = new IosDevice(deviceInfo);
                } else {
                    iosDeviceHandler = new com.torlelin.image.agent.appiphone.IosDevice(deviceInfo);
                }
                CloudServerManager.getInstance().updateReservedStatus(server, iosDeviceHandler.getDeviceInfo());

                if (refresh && !iosDeviceHandler.getDeviceInfo().isReserved()) {
                    continue;
                }

                if (iosDeviceHandler.getDeviceInfo().isReserved()) {
                    boolean online = "online".equalsIgnoreCase(remoteDeviceInfo.getDeviceStatus());
                    if (online) {
                        iosDeviceHandler.setDeviceState(DeviceStatus.Ready);
                    } else {
                        iosDeviceHandler.setDeviceState(DeviceStatus.Offline);
                    }
                } else {
                    iosDeviceHandler.setDeviceState(DeviceStatus.Offline);
                }
                devices.add(iosDeviceHandler);
            }
        }
        return devices;
    }

    @Override
    public boolean isKnown(Device dev) {
        return devices.contains(dev);
    }

    @Override
    public void removeDevice(Device dev) {
        DeviceCloser closer = new DeviceCloser(this, "device close", dev);
        closer.start();
        devices.remove(dev);
        dev.getDeviceInfo().remove();
        try {
            dev.setDeviceState(DeviceStatus.Offline);
        } catch (Exception e) {
            _log.warn("Device " + dev.getDeviceInfo().getName() + " was unable set to offline status.");
        }
        notifyDeviceRemoved(dev);
        DeviceInfoCache.getInstance().removeDeviceInfo(dev);
        dev.resumeRecording();
        saveDevices();
    }

    public boolean hasOpenDevice() {
        for (Device device : devices) {
            if (device.getState() == DeviceStatus.Open) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<Device> getDevices() {
        return devices;
    }


    /**
     * The registered devices first, then discoverable ones. In mac grid mode only reserved cloud
     * Android and iOS devices are added. Otherwise it adds local and reserved cloud Android
     * devices, usbmux and reserved cloud iOS devices as app type, and, unless only mode is on,
     * Windows Phone and BlackBerry devices. A BlackBerry failure is logged and leaves the rest of
     * the list intact.
     */
    public List<Device> getHeldAndAvailableDevices() {
        List<Device> allDevices = new ArrayList<>();

        if (ProductConfig.macGridMode) {
            allDevices.addAll(getDevices());
            allDevices.addAll(getAllCloudDevices());
            return allDevices;
        }

        allDevices.addAll(getDevices());

        allDevices.addAll(getAvailableDevices(true, true));
        allDevices.addAll(selectDevices(IosDeviceDiscovery.getInstance().getDevices(), false, true));

        if (!ProductConfig.onlyMode) {
            allDevices.addAll(getWindowsPhoneDevices());
            try {
                allDevices.addAll(getBlackBerryDevices());
            } catch (final Exception e) {
                _log.warn("Cannot get BlackBerry devices list", e);
            }
        }
        return allDevices;
    }

    @Override
    public Collection getAllBlackBerryDevices() {
        return getBlackBerryDevices();
    }

    @Override
    public List<Device> findDevices(Set<DeviceType> deviceTypes) {
        List<Device> result = new ArrayList<>();
        for (Device d : devices) {
            if (deviceTypes.contains(d.getDeviceType())) {
                result.add(d);
            }
        }
        return result;
    }

    /**
     * A null list gives an empty set. A device with a null name adds null, which HashSet accepts.
     */
    public Set<String> getDeviceNames(List<Device> localDevices) {
        Set<String> result = new HashSet<>();
        if (localDevices != null) {
            for (Device d : localDevices) {
                result.add(d.getDeviceInfo().getName());
            }
        }
        return result;
    }

    /**
     * An out-of-range index, negative included, gives null instead of throwing. Other exceptions
     * are logged and also give null.
     */
    public Device getDeviceAt(int index) {
        Device result = null;
        try {
            result = (getDevices().get(index));
        } catch (IndexOutOfBoundsException ex) {
            result = null;
        } catch (Exception e) {
            _log.error("Got exception", e);
            result = null;
        }
        return result;
    }


    @Override
    public void deviceStatusChange(Device dev, DeviceStatus state) {
        notifyDeviceStatusChanged(dev, state);
    }


    /**
     * Each listener is called inside its own try, so one that throws is logged and does not stop
     * the rest. All the notify methods below follow the same pattern.
     */
    private void notifyDeviceStatusChanged(Device dev, DeviceStatus state) {
        for (DeviceListener listener : listeners) {
            try {
                listener.deviceStatusChange(dev, state);
            } catch (Exception e) {
                _log.error("Error in deviceStatusChange of listener: " + listener, e);
            }
        }
    }

    private void notifyDeviceAdded(Device dev) {
        for (DeviceListener listener : listeners) {
            try {
                listener.deviceAdded(dev);
            } catch (Exception e) {
                _log.error("Error in deviceAdded of listener: " + listener, e);
            }
        }
    }

    @Override
    public void notifyStopRecording(Device dev) {
        for (DeviceListener listener : listeners) {
            try {
                listener.stopRecording(dev);
            } catch (Exception e) {
                _log.error("Error in stopRecording of listener: " + listener, e);
            }
        }
    }

    private void notifyDeviceRemoved(Device dev) {
        for (DeviceListener listener : listeners) {
            try {
                listener.deviceRemoved(dev);
            } catch (Exception e) {
                _log.error("Error in deviceRemoved of listener: " + listener, e);
            }
        }
    }

    public void notifyDeviceEdited(Device dev) {
        for (DeviceListener listener : listeners) {
            try {
                listener.deviceEdited(dev);
            } catch (Exception e) {
                _log.error("Error in deviceEdited of listener: " + listener, e);
            }
        }
    }


    /**
     * Clears all aliases first, then saves each device's info again while joining
     * DeviceInfo.toString() values with ";;". For example, two devices give "A;;B", and an empty
     * registry writes "". Simulators (emulator-flagged IOS_APP devices) are left out, so init does
     * not restore them. init splits this string on ";;" and passes each part to
     * findDeviceBySerial, so the two formats have to stay in step.
     */
    public void saveDevices() {
        StringBuffer devicesSetting = new StringBuffer();
        boolean isFirst = true;
        // in case device was removed we are removing it from alias list
        ProjectModel.getInstance().removeAliases();
        for (Device device : devices) {
            if (DeviceType.IOS_APP == device.getDeviceType() && device.isEmulator()) {
                continue;
            }
            if (!isFirst) {
                devicesSetting.append(";;");
            }
            devicesSetting.append(device.getDeviceInfo().toString());
            isFirst = false;
            device.getDeviceInfo().save();
        }
        StudioConfiguration.getInstance2().setProperty("devices", devicesSetting.toString());
    }

    /** Registers the device with the manager and saves the device list. */
    public void persistDevice(Device dev) {
        // saveDevices runs even when addDevice refuses the device.
        addDevice(dev);
        saveDevices();
    }

    /**
     * Closes every device, then replaces the list with an empty one. No removal notifications are
     * sent and nothing is saved, so the stored device list is left as it was. The iOS discovery is
     * closed afterwards.
     */
    public void close() {
        for (Device device : devices) {
            device.close();
        }
        devices = new CopyOnWriteArrayList<Device>();
        IosDeviceDiscovery.getInstance().close();
    }


    @Override
    public boolean closeProject(boolean actually) {
        saveDevices();
        return true;
    }

    @Override
    public void currentZoneChanged(Zone z) {
    }

    @Override
    public void objectSelectionChanged(ImageElement[] newSelection) {
    }

    @Override
    public void projectChange(ProjectSettings pp, ProgressListener listener) {
        init(null);
    }

    @Override
    public void sceneChanged(SceneInfo currentScene) {
    }

    @Override
    public void zoneChanged(Zone zone) {
    }

    @Override
    public void onStart(AndroidDevice d) {
        Device dev = findDeviceByUdid("adb:" + d.getSerialNumber());
        if (dev == null || !dev.lockControl(d, true)) {
            return;
        }
        dev.setDeviceState(DeviceStatus.Unauthorized);
    }

    @Override
    public void onFailure(AndroidDevice d, String addr) {
        Device dev = findDeviceByUdid("adb:" + d.getSerialNumber());
        DeviceGenericInfo info = DeviceInfoCache.getInstance().getOrCreateDeviceInfo(dev);
        _log.info(info);
        if (dev == null || !dev.lockControl(d, false)) {
            return;
        }
        if (AgentRegistry.getInstance().findAgentIgnoreCase(addr) == null) {
            DeviceListBuilder.refreshCloudDeviceInfo(LOCALHOST_ADDRESS, dev.getDeviceInfo());
        }
        if (dev.getDeviceInfo().isReserved()) {
            if (dev.isUsable()) {
                dev.setDeviceState(DeviceStatus.Open);
            } else {
                dev.setDeviceState(DeviceStatus.Ready);
            }
        } else {
            _log.warn("Device " + dev.getDeviceInfo().getName() + " is not reserved and it's status is " +
                    dev.getState());

        }
    }

    /**
     * Restores the saved devices, except in manual or mac grid mode. Entries are resolved one by
     * one, and every exception is swallowed, so one bad entry does not stop the rest. filterHost
     * is lowercased but the entries are not, so the prefix match is case-sensitive on the entry
     * side. For example, "ADB:" keeps only entries starting with "adb:". A resolved device that is
     * Ready and set to auto-open gets its screen opened.
     */
    public void init(String filterHost) {
        // Load the saved devices
        if (ProductConfig.isManualMode() || ProductConfig.macGridMode) {
            return;
        }
        ProjectSettings currentProject = ProjectModel.getInstance().getProject();
        String savedDevices = StudioConfiguration.getInstance2().getStoredProperty("devices");
        // One-time move. When the app configuration has no device list, the project's "devices"
        // value and every "alias." property are copied into the app configuration and cleared in
        // the project. Later runs then find the app-level value and skip this block.
        if (savedDevices == null || savedDevices.isEmpty()) {
            savedDevices = currentProject.getProperty6("devices");
            if (savedDevices != null && !savedDevices.isEmpty()) {
                currentProject.saveProperty("devices", null);
                StudioConfiguration.getInstance2().setProperty("devices", savedDevices);
                Properties ps = ProjectModel.getInstance().getProject().snapshotProperties();
                for (Object v : ps.keySet()) {
                    String key = String.valueOf(v);
                    if (key.startsWith("alias.")) {
                        StudioConfiguration.getInstance2().setProperty(key, ps.getProperty(key));
                        currentProject.saveProperty(key, null);
                    }
                }
            }
        }
        if (savedDevices != null) {
            String[] deviceInfoList = savedDevices.split(";;");
            for (String deviceInfoStr : deviceInfoList) {
                if (deviceInfoStr.trim().isEmpty()) {
                    continue;
                }
                if (filterHost != null && !deviceInfoStr.startsWith(filterHost.toLowerCase())) {
                    continue;
                }
                try {
                    Device dev = findDeviceBySerial(deviceInfoStr);
                    if (dev != null && dev.getState() == DeviceStatus.Ready && dev.getDeviceInfo() != null &&
                            dev.getDeviceInfo().isAutoOpen()) {
                        dev.openScreen();
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Caches the control only when the support check passes. When support is missing it logs the
     * reason and returns null, and the check runs again on every later call.
     */
    public IosSimulatorControl getSimulatorControl() {
        if (simulatorControl != null) {
            return simulatorControl;
        }

        Pair<Boolean, String> supportedStatus = IosSimulatorControl.checkSimulatorSupport();
        if (supportedStatus.getKey()) {
            simulatorControl = IosSimulatorControl.getInstance();
            return simulatorControl;
        } else {
            _log.warn(supportedStatus.getValue());
        }

        return null;
    }

    /**
     * Does nothing when monitoring is not allowed. Otherwise it fetches the monitor for the serial
     * and sets its type and remote flag. A listener is attached only when forceRestart is true.
     */
    public static void startMonitoring(Device device, boolean forceRestart) {
        if (!canMonitorDevice(device)) {
            return;
        }

        DeviceMonitor monitor =
                DeviceMonitorManager.getInstance().getMonitor(device.getDeviceInfo().getSerialNumber());
        monitor.setDeviceType(device.getDeviceInfo().getDeviceType(), device.getDeviceInfo().isRemote());

        if (forceRestart) {
            replaceMonitor(device, monitor);
        }
    }

    /**
     * Looks up the listener recorded for this serial, detaches it from the monitor and records a
     * new one in the same step. Repeated restarts therefore leave exactly one listener from this
     * manager on the monitor.
     */
    private static void replaceMonitor(Device device, DeviceMonitor monitor) {
        // Don't add the monitor listener multiple times
        SampleListener existing = deviceMonitors.remove(device.getDeviceInfo().getSerialNumber());
        if (existing != null) {
            monitor.removeListener(existing);
        }
        SampleListener publisher = sample -> {
        };
        deviceMonitors.put(device.getDeviceInfo().getSerialNumber(), publisher);
        monitor.addListener(publisher);
    }

    /**
     * An app property can turn monitoring off for every device. iOS devices connected over WiFi,
     * and simulators, are refused with a warning.
     */
    private static boolean canMonitorDevice(Device device) {
        StudioConfiguration config = (StudioConfiguration) AppConfiguration.getInstance2();
        if (config != null && config
                .getBooleanProperty(ProjectProperty.MONITORING_DISABLE)) {
            _log.debug("Resource Monitoring is disabled with an app property");
            return false;
        }

        if (device.getDeviceInfo().getDeviceType() == DeviceType.IOS || device.getDeviceInfo().getDeviceType() == DeviceType.IOS_APP) {
            if (device.getDeviceInfo().isWifiConnected() || device.getDeviceInfo().isEmulator()) {
                _log.warn("Could not initDeviceMonitor on device: " + device
                        + " because the device is simulator / has WiFi connection.");
                return false;
            }

            // check for iOS not supported
            // version prior iOS 9
            if (9.0 > device.getScreenScale()) {
                _log.debug("Resource usage monitoring is not supported for iOS version prior to 9");
                return false;
            }
        }
        return true;
    }

    /**
     * True only when a monitor exists for the serial and has listeners. A null monitor gives
     * false.
     */
    public static boolean isMonitoring(Device device) {
        return Optional.ofNullable(DeviceMonitorManager.getInstance().getMonitor(device.getDeviceInfo().getSerialNumber()))
                .map(DeviceMonitor::hasListeners).orElse(false);
    }

    /**
     * Detaches only the listener recorded by replaceMonitor, and returns whether one was recorded.
     * The monitor itself is left in the manager.
     */
    public static boolean stopMonitoring(Device device) {
        SampleListener listener = deviceMonitors.remove(device.getDeviceInfo().getSerialNumber());
        if (listener != null) {
            DeviceMonitorManager.getInstance().getMonitor(device.getDeviceInfo().getSerialNumber())
                    .removeListener(listener);
            return true;
        }
        return false;
    }


    @Override
    public void onFinish(AndroidDevice d) {
        Device dev = findDeviceByUdid("adb:" + d.getSerialNumber());
        if (dev != null) {
            notifyStopRecording(dev);
            dev.disconnect();
        } else {
            _log.warn("Device wasn't found in DeviceManager list");
        }
    }

    @Override
    public Device findDeviceByUdid(String deviceID) {
        for (Device dev : devices) {
            if (dev.hasFeature(deviceID)) {
                return dev;
            }
        }
        for (Device dev : devices) {
            if (dev.isPackageInstalled(deviceID)) {
                return dev;
            }
        }
        return null;
    }

    @Override
    public void testChanged(String testName) {
    }

    @Override
    public void deviceConnected(IosUsbmuxDevice d) {
        Device dev = findDeviceByUdid("ios:" + d.getSerialNumber());
        if (dev == null) {
            dev = findDeviceByUdid("ios_app:" + d.getSerialNumber());
        }

        if (dev != null) {
            DeviceGenericInfo info = DeviceInfoCache.getInstance().getOrCreateDeviceInfo(dev);
            _log.info(info);
            if (dev.lockControl(d, false)) {
                DeviceListBuilder.refreshCloudDeviceInfo(d.getHostAndPort(), dev.getDeviceInfo());
                if (dev.getDeviceInfo().isReserved()) {
                    if (dev.isUsable() && dev.getState() != DeviceStatus.Open) {
                        dev.setDeviceState(DeviceStatus.Open);
                    } else if (!dev.isUsable() && dev.getState() != DeviceStatus.Ready) {
                        dev.setDeviceState(DeviceStatus.Ready);
                    }
                } else {
                    _log.warn("Device " + dev.getDeviceInfo().getName() + " is not reserved and was left offline.");
                }
                return;
            }
        }
        _log.warn("Device " + d.getSerialNumber() + " wasn't found in DeviceManager list");
    }

    @Override
    public void deviceDisconnected(IosUsbmuxDevice d) {
        Device dev = findDeviceByUdid("ios:" + d.getSerialNumber());
        if (dev == null) {
            dev = findDeviceByUdid("ios_app:" + d.getSerialNumber());
        }

        if (dev != null && "usb".equalsIgnoreCase(dev.getDeviceInfo().getHost())) {
            notifyStopRecording(dev);
            dev.disconnect();
        } else {
            _log.warn("Device wasn't found in DeviceManager list");
        }
    }

    /**
     * Exact, case-sensitive comparison against every name except the excluded device, which is
     * compared by identity.
     */
    public boolean isNameAvailable(String trim, AbstractDevice exclude) {
        for (Device dev : devices) {
            if (dev == exclude) {
                continue;
            }
            if (trim.equals(dev.getDeviceInfo().getName())) {
                return false;
            }
        }
        return true;
    }

    protected static boolean isLocalHostAddress(String agentAddress) {
        return isLocalHost(agentAddress.split(":")[0]);
    }

    @Override
    public String getHostName(String host) {
        if (host == null || host.isEmpty()) {
            return null;
        }
        String hostAddress = host;
        if (host.indexOf(':') > 0) {
            hostAddress = host.split(":")[1];
        }

        for (Device device : devices) {
            if (device == null || device.getDeviceInfo() == null) {
                continue;
            }
            if (host.equalsIgnoreCase(device.getDeviceInfo().getSerialNumber())) {
                return device.getDeviceInfo().getSerialNumber();
            } else if (host.equalsIgnoreCase(device.getDeviceInfo().toString())) {
                return device.getDeviceInfo().getSerialNumber();
            } else if (hostAddress.equalsIgnoreCase(device.getDeviceInfo().getName())) {
                return device.getDeviceInfo().getSerialNumber();
            }
        }
        return null;
    }

    @Override
    public List<ScreenEventListener> getAndroidListeners() {
        return androidListeners;
    }

    @Override
    public void zoneSaveAll() {

    }

    /**
     * Checks in order: general support, then at least one simulator exists. Only when Xcode is
     * installed does it also check that no simulator is already booted and that no IOS_APP
     * emulator is registered. Any exception turns into false with a "Failed to check simulator
     * state" message. (true, "") means a simulator may be added.
     */
    public Pair<Boolean, String> checkSimulatorAvailability() {
        Pair<Boolean, String> supportStatus = getSimulatorSupportStatus();
        if (!supportStatus.getLeft()) {
            return supportStatus;
        }

        IosSimulatorControl control = getSimulatorControl();
        try {
            List<Simulator> simulators = control.getSimulators();
            if (simulators.isEmpty()) {
                return
                        Pair.of(false, "No available simulators. " +
                                "Simulators can be created through XCode and must have iOS version " +
                                control.getDeveloperPath() + " and up.");
            } else if (control.isXcodeInstalled()) {
                Optional<Simulator> booted =
                        simulators.stream().filter(simulator -> "booted".equalsIgnoreCase(simulator.status))
                                .findAny();

                if (booted.isPresent()) {
                    return Pair.of(false, "Only a single booted simulator is supported simultaneously");
                }

                Optional<Device> simulatorFound =
                        getInstance().getDevices().stream()
                                .filter(dev -> dev.isEmulator()).filter(dev -> dev.getDeviceInfo().getDeviceType() == DeviceType.IOS_APP)
                                .findAny();
                if (simulatorFound.isPresent()) {
                    return Pair.of(false,
                            "Please remove existing simulator from the Device Manager before adding a new one");
                }
            }
        } catch (Exception e) {
            String error = Strings.isNullOrEmpty(e.getMessage()) ? "" : e.getMessage();
            _log.debug("Failed to check whether there already is a booted simulator " + error);
            return Pair.of(false, "Failed to check simulator state " + error);
        }
        return Pair.of(true, "");
    }

    public Pair<Boolean, String> getSimulatorSupportStatus() {
        // The app property is read on every call and is never cached, so turning it off takes
        // effect at once.
        String simulatorEnableProperty = AppConfiguration.getInstance2().getStoredProperty(IOS_SIMULATORS_ENABLE_FEATURE_APP_PROPERTY);
        if (simulatorEnableProperty != null && "false".equalsIgnoreCase(simulatorEnableProperty)) {
            return Pair.of(false, "Simulators feature is disabled by an app property");
        }

        // Double-checked locking on the holder, so the platform check runs only once even when
        // threads race here.
        if (simulatorStatus.isEmpty()) {
            synchronized (simulatorStatus) {
                if (simulatorStatus.isEmpty()) {
                    simulatorStatus.set(IosSimulatorControl.checkSimulatorSupport());
                }
            }
        }

        Pair<Boolean, String> status = simulatorStatus.get();
        // A negative result without a reason is reported as "Unknown reason", so callers that
        // build messages from getRight never get null.
        if (!status.getLeft() && null == status.getValue()) {
            _log.warn("Simulator not supported, but the reason is unknown");
            return Pair.of(false, "Unknown reason");
        }
        return status;
    }
}
