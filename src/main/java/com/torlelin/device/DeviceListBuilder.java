/*
 * Builds the XML devices list for the user and turns it into text. createDevicesDocument makes a
 * document with one devices root and fills it in a fixed order: devices already managed by
 * DeviceManager, then Android bridge devices, usbmux iOS devices, simulators and Windows Phone
 * devices, then cloud server entries. A set of added serial numbers is shared by the passes and
 * keeps a serial from being listed twice, so the earliest pass wins. A second set records
 * unreserved managed devices, which the Android and iOS passes leave out. Each device element gets
 * its attributes from DeviceInfoMapper plus agent data, and keeps its source object as DOM user
 * data; separate helpers refresh a cloud agent address, compare devices and split version strings.
 */
package com.torlelin.device;

import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.config.ProductConfig;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.image.agent.ControllerManager;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.cloudserver.CloudServerController;
import com.torlelin.image.agent.cloudserver.simcard.CloudServerCache;
import com.torlelin.image.agent.cloudagent.CloudDeviceEntry;
import com.torlelin.image.agent.iphone.iosbridge.IosDeviceDiscovery;
import com.torlelin.image.agent.iphone.iosbridge.IosUsbmuxDevice;
import com.torlelin.image.agent.wp.WPDevice;
import com.torlelin.ios.simulator.Simulator;
import com.torlelin.logging.Log4jConfig;

import java.io.StringWriter;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DeviceListBuilder {
    private static Logger log = Log4jConfig.getLogger(DeviceListBuilder.class);

    /**
     * Writes the document with an XML declaration, indentation and UTF-8 named as the encoding.
     * Any failure from creating or running the transformer is rethrown as an INTERNAL_ERROR
     * InternalException. DOM user data set on the elements is not part of the output.
     */
    public static String toXmlString(Document doc) {
        StringWriter sw = new StringWriter();

        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer t = null;
        try {
            t = tf.newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            t.setOutputProperty(OutputKeys.METHOD, "xml");
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

            t.transform(new DOMSource(doc), new StreamResult(sw));
        } catch (Exception e) {
            throw new InternalException(e, "Failed to convert document to text", InternalException.INTERNAL_ERROR);
        }

        return sw.toString();
    }

    /**
     * Mode flags pick the passes. Quiet mode lists only managed devices and returns at once, and
     * mac grid mode skips every local pass and lists cloud devices only. Otherwise the local
     * passes run first and cloud entries are added after them.
     */
    public static Document createDevicesDocument() {
        HashSet<String> addedSerials = new HashSet<String>(); // Devices that have been added to the devices document
        HashSet<String> skippedSerials = new HashSet<String>(); // Unreserved devices that have been left out intentionally
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder = null;
        try {
            dBuilder = dbFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }

        Document doc = dBuilder.newDocument();
        Element devices = doc.createElement("devices");
        doc.appendChild(devices);

        if (ProductConfig.quietMode) {
            addConnectedDevices(devices, addedSerials, skippedSerials);
            return doc;
        } else if (!ProductConfig.macGridMode) {
            addLocalDevices(devices, addedSerials, skippedSerials);
        }

        // Because this pass runs last and checks addedSerials, a serial already listed locally
        // suppresses its cloud entry.
        addCloudServerDevices(devices, addedSerials, skippedSerials);

        return doc;
    }

    /**
     * A cloud entry is skipped when its serial is already listed, when its status equals
     * unreserved offline, or when its status contains unauthorized or error, all compared without
     * case. For example, a status of Online Error is left out, while reserved offline is kept.
     */
    private static void addCloudServerDevices(Element devices, HashSet<String> addedSerials, HashSet<String> skippedSerials) {
        List<CloudDeviceEntry> cloudServerDevices = CloudServerCache.CACHE.getCloudServerRemoteDevices();
        for (CloudDeviceEntry cloudDeviceEntry : cloudServerDevices) {
            if (addedSerials.contains(cloudDeviceEntry.getDeviceId())
                    || cloudDeviceEntry.getDeviceStatus().equalsIgnoreCase("unreserved offline")
                    || cloudDeviceEntry.getDeviceStatus().toLowerCase().contains("unauthorized")
                    || cloudDeviceEntry.getDeviceStatus().toLowerCase().contains("error")) {
                continue;
            }
            Element element = devices.getOwnerDocument().createElement("device");
            // A failure while filling the element drops only that device: the element is never
            // appended and its serial is not recorded.
            try {
                addRemoteDeviceElement(cloudDeviceEntry, element, skippedSerials);
            } catch (Exception e) {
                log.warn("The device might be disconnect", e);
                continue;
            }
            // Cloud elements keep their entry under the key remote-device, while local elements
            // use the key device.
            element.setUserData("remote-device", cloudDeviceEntry, null);
            addedSerials.add(cloudDeviceEntry.getDeviceId());
            devices.appendChild(element);
        }

    }

    /**
     * Managed devices go first, so their serials block duplicates in the bridge, usbmux, simulator
     * and Windows Phone passes that follow.
     */
    private static void addLocalDevices(Element devices, HashSet<String> addedSerials, HashSet<String> skippedSerials) {
        addConnectedDevices(devices, addedSerials, skippedSerials);

        Collection<AndroidDevice> androidDevices = java.util.Arrays.asList(DeviceBridgeManager.getInstance().getLocalBridge().getDevices());
        for (AndroidDevice d : androidDevices) {
            // A bridge device is skipped when a managed device already listed it, or when it
            // belongs to an unreserved managed device, so unreserved devices do not reappear as
            // unmanaged entries.
            if (!addedSerials.contains(d.getSerialNumber()) && !skippedSerials.contains(d.getSerialNumber())) {
                Element element = devices.getOwnerDocument().createElement("device");
                try {
                    addAndroidDeviceElement(d, element);
                } catch (Exception e) {
                    log.warn("The device might be disconnect", e);
                    continue;
                }
                element.setUserData("device", d, null);
                element.setAttribute("emulator", d.isEmulator() ? "true" : "false");
                addedSerials.add(d.getSerialNumber());
                devices.appendChild(element);
            }
        }

        // Add iOS devices
        List<IosUsbmuxDevice> iosDevices = IosDeviceDiscovery.getInstance().getDevices();

        for (IosUsbmuxDevice iosDevice : iosDevices) {
            if (!addedSerials.contains(iosDevice.getSerialNumber()) && !skippedSerials.contains(iosDevice.getSerialNumber())) {
                Element element = devices.getOwnerDocument().createElement("device");
                try {
                    addIosDeviceElement(iosDevice, element);
                } catch (Exception e) {
                    log.warn("The device might be disconnect", e);
                    continue;
                }
                element.setUserData("device", iosDevice, null);
                addedSerials.add(iosDevice.getSerialNumber());
                devices.appendChild(element);
            }
        }

        // Simulators are filtered only by addedSerials; skippedSerials does not apply to them.
        addSimulators(devices, addedSerials);

        List<WPDevice> wpDevices = DeviceManager.getInstance().getWindowsPhoneDevices();
        for (WPDevice wpDevice : wpDevices) {
            // Windows Phone devices come from DeviceManager. Remote ones are left out here, and
            // the duplicate check uses addedSerials only.
            if (!addedSerials.contains(wpDevice.getDeviceInfo().getSerialNumber()) && !wpDevice.getDeviceInfo().isRemote()) {
                Element element = devices.getOwnerDocument().createElement("device");
                try {
                    addWpDeviceElement(wpDevice, element);
                } catch (Exception e) {
                    log.warn("The device might be disconnect", e);
                    continue;
                }
                element.setUserData("device", wpDevice, null);
                element.setAttribute("emulator", wpDevice.getDeviceInfo().isEmulator() ? "true" : "false");
                addedSerials.add(wpDevice.getDeviceInfo().getSerialNumber());
                devices.appendChild(element);

            }
        }
    }

    /**
     * Offline devices are dropped without being recorded. Unreserved devices are dropped too, but
     * their serials go into skippedSerials for the later passes. Quiet mode runs this pass alone.
     */
    public static void addConnectedDevices(Element devices, HashSet<String> addedSerials, HashSet<String> skippedSerials) {
        List<Device> connectedDevices = DeviceManager.getInstance().getDevices();
        for (Device d : connectedDevices) {
            if (d.getState() == DeviceStatus.Offline) {
                continue;
            }
            if (d.getState() == DeviceStatus.Unreserved) {
                skippedSerials.add(d.getDeviceInfo().getSerialNumber());
                continue;
            }
            Element element = devices.getOwnerDocument().createElement("device");
            try {
                addDeviceElement(d, element);
            } catch (Exception e) {
                log.warn("The device might be disconnect", e);
                continue;
            }
            element.setUserData("device", d, null);
            addedSerials.add(d.getDeviceInfo().getSerialNumber());
            devices.appendChild(element);
        }
    }

    /**
     * Marks the element remote, and sets added to true when any managed device has the entry's
     * device id as its serial, false otherwise. Category, status and whether the device is
     * reserved for the current user come from the entry.
     */
    private static void addRemoteDeviceElement(CloudDeviceEntry remoteDevice, Element element, HashSet<String> skippedSerials) {
        DeviceGenericInfo deviceInfo = DeviceInfoMapper.fromCloudServerDevice(remoteDevice);
        deviceInfo.addToElement(element);
        element.setAttribute("remote", "true");

        boolean found = false;
        for (Device device : DeviceManager.getInstance().getDevices()) {
            if (device.getDeviceInfo().getSerialNumber().equals(remoteDevice.getDeviceId())) {
                found = true;
                break;
            }
        }

        if (found) {
            element.setAttribute("added", "true");
        } else {
            element.setAttribute("added", "false");
        }
        element.setAttribute("category", remoteDevice.getServerInfo().getDeviceCategory());
        element.setAttribute("status", remoteDevice.getDeviceStatus());
        element.setAttribute("reservedtoyou", String.valueOf(remoteDevice.isReservedForMe()));
        addAgentAttributes(element, remoteDevice.getDeviceId(), String.valueOf(remoteDevice.getAudioSupport()));
    }

    public static void addDeviceElement(Device device, Element element) {
        DeviceGenericInfo deviceInfo = null;
        if (device.getDeviceInfo().isRemote()) {
            deviceInfo = DeviceInfoMapper.fromCloudDevice(device);
            // For a remote device, reservedtoyou holds the result of tryReserve(false) at the
            // moment the list is built.
            element.setAttribute("reservedtoyou", String.valueOf(device.tryReserve(false)));
            element.setAttribute("remote", "true");

        } else {
            deviceInfo = DeviceInfoMapper.fromDevice(device);
            element.setAttribute("remote", "false");
            element.setAttribute("category", device.getDeviceCategory().toString());

            // For an iOS simulator the boot status comes from the simulator control. When that
            // lookup fails or finds nothing, the fixed fallback text is used instead.
            if (DeviceManager.isIosSimulator(device)) {
                String bootingStatus = getSimulatorInfo(device)
                        .map(simulator -> simulator.status)
                        .orElse("Unkwown");
                element.setAttribute("bootStatus", bootingStatus);
                element.setAttribute("emulator", "true");
            }

        }
        // Managed devices are marked added here, while the raw Android, iOS and Windows Phone
        // elements are marked not added.
        element.setAttribute("added", "true");
        deviceInfo.addToElement(element);
        addAgentAttributes(element, device.getDeviceInfo().getSerialNumber(), String.valueOf(device.isAudioSupported()));
    }

    /**
     * Raw bridge devices are local and not yet managed, and audio is reported as false for them.
     */
    public static void addAndroidDeviceElement(AndroidDevice androidDevice, Element element) {
        DeviceGenericInfo deviceInfo = DeviceInfoMapper.fromAndroidDevice(androidDevice);
        deviceInfo.addToElement(element);
        element.setAttribute("remote", "false");
        element.setAttribute("added", "false");
        addAgentAttributes(element, androidDevice.getSerialNumber(), Boolean.FALSE.toString());

    }

    /**
     * The agent attribute holds the controller code for the serial, and used is true for any
     * nonzero code. For example, code 0 gives agent 0 and used false. The audio text is copied as
     * given.
     */
    private static void addAgentAttributes(Element element, String serialNumber, String audiable) {
        int code = ControllerManager.getInstance().getCode(serialNumber);
        element.setAttribute("agent", String.valueOf(code));
        element.setAttribute("used", code != 0 ? "true" : "false");
        element.setAttribute("audio", audiable);
    }

    public static void addIosDeviceElement(IosUsbmuxDevice iosDevice, Element element) {
        DeviceGenericInfo deviceInfo = DeviceInfoMapper.fromIosDevice(iosDevice);
        deviceInfo.addToElement(element);
        element.setAttribute("remote", "false");
        element.setAttribute("added", "false");
        addAgentAttributes(element, iosDevice.getSerialNumber(), Boolean.FALSE.toString());
    }

    /**
     * Windows Phone devices are mapped with fromDevice, the same mapper used for managed devices,
     * but they are marked not added.
     */
    public static void addWpDeviceElement(WPDevice wpDevice, Element element) {
        DeviceGenericInfo deviceInfo = DeviceInfoMapper.fromDevice(wpDevice);
        deviceInfo.addToElement(element);
        element.setAttribute("remote", "false");
        element.setAttribute("added", "false");
        addAgentAttributes(element, wpDevice.getDeviceInfo().getSerialNumber(), Boolean.FALSE.toString());
    }

    /**
     * Takes the first cloud server device whose id matches the serial, ignoring case, and whose
     * status is online. If one is found, the agent address is resolved from it; otherwise the
     * given agent is stored as the remote agent. Any exception is swallowed, leaving the info as
     * it was at that point.
     */
    public static void refreshCloudDeviceInfo(String deviceAgent, DeviceInfo cloudDeviceInfo) {
        try {
            Optional<CloudServerDeviceInfo> cloudServerDeviceInfo = CloudServerController.CONTROLLER.getCloudServerNonOfflineDevices()
                    .stream()
                    .filter(d -> cloudDeviceInfo.getSerialNumber().equalsIgnoreCase(d.getDeviceId()))
                    .filter(d -> {
                        return "online".equalsIgnoreCase(d.getDeviceStatus());
                    })
                    .findFirst();

            if (cloudServerDeviceInfo.isPresent()) {
                cloudDeviceInfo.resolveAgentAddressFromCloud(cloudServerDeviceInfo.get());
            } else {
                cloudDeviceInfo.setRemoteAgent(deviceAgent);
            }
        } catch (Exception e) {
            // errors are ignored
        }

    }

    /**
     * Returns false when either device or its info is null, or when the first serial is null.
     * Otherwise the serials are compared exactly, case included, so a null second serial also
     * gives false.
     */
    public static boolean isSameDevice(Device device, Device otherDevice) {
        if (device == null || otherDevice == null) {
            return false;
        }
        if (device.getDeviceInfo() == null || otherDevice.getDeviceInfo() == null) {
            return false;
        }
        if (device.getDeviceInfo().getSerialNumber() == null) {
            return false;
        }
        return device.getDeviceInfo().getSerialNumber().equals(otherDevice.getDeviceInfo().getSerialNumber());

    }

    // Splits a version string into "major.minor" and "patch.revision", missing parts become 0
    public static String[] parseVersion(String version) {
        // Example: 12.4.1 gives groups 12, 4 and 1 with no fourth group, so the result is 12.4 and
        // 1.0; 10 alone gives 10.0 and 0.0. Letters after a number are taken by \w* and ignored.
        // The string must hold at least one digit, or find fails and group(1) throws
        // IllegalStateException.
        Pattern pattern = Pattern.compile("(\\d+)(?:\\.(\\d+)|)\\w*(?:\\.(\\d+)|)\\w*(?:\\.(\\d+)|)");
        Matcher matcher = pattern.matcher(version);
        matcher.find();
        String major = matcher.group(1);
        String minor = "0";
        String patch = "0";
        String revision = "0";

        if (matcher.group(2) != null) {
            minor = matcher.group(2);
        }

        if (matcher.group(3) != null) {
            patch = matcher.group(3);
        }

        if (matcher.group(4) != null) {
            revision = matcher.group(4);
        }
        major += "." + minor;
        minor = patch + "." + revision;
        return new String[]{major, minor};
    }


    /**
     * Returns empty both when the simulator control has no simulator for the serial and when the
     * lookup throws; the error is logged, not rethrown.
     */
    private static Optional<Simulator> getSimulatorInfo(Device device) {
        String simulatorSerialNumber = device.getDeviceInfo().getSerialNumber();
        try {
            return Optional.ofNullable(DeviceManager.getInstance().getSimulatorControl().getSimulator(simulatorSerialNumber));
        } catch (Exception e) {
            log.error("Failed to get simulator info for device with Serial number: " + simulatorSerialNumber, e);
            return Optional.empty();
        }
    }

    /**
     * When simulators are unsupported, it only logs the reason. Each simulator is checked against
     * addedSerials as the stream reaches it, and adding its element records its serial, so a
     * serial repeated in the list is added once. An exception stops the remaining simulators but
     * keeps those already appended.
     */
    private static void addSimulators(Element devices, HashSet<String> addedSerials) {
        DeviceManager manager = DeviceManager.getInstance();
        Pair<Boolean, String> simulatorSupport = manager.getSimulatorSupportStatus();
        if (!simulatorSupport.getLeft()) {
            log.debug("Simulator not supported - won't be added to devices list " + simulatorSupport.getRight());
            return;
        }
        try {
            manager.getSimulatorControl().getSimulators()
                    .stream().filter(s -> !addedSerials.contains(s.getSerialNumber()))
                    .forEach(simulator -> {
                        log.debug("Add simulator info to document: " + simulator.getSerialNumber());
                        Element simElement = devices.getOwnerDocument().createElement("device");
                        DeviceListBuilder.addSimulatorElement(simulator, simElement, addedSerials);

                        devices.appendChild(simElement);
                    });
        } catch (Exception e) {
            log.error("Error encountered while collections simulators info", e);

        }

    }

    /**
     * Simulator elements are built straight from the simulator fields, not through
     * DeviceInfoMapper. The serialnumber attribute is lowercased, while addedSerials gets the
     * serial in its original case.
     */
    private static void addSimulatorElement(Simulator simulator, Element element, HashSet<String> addedSerials) {
        element.setAttribute("name", simulator.name);
        element.setAttribute("emulator", "true");
        element.setAttribute("serialnumber", simulator.getSerialNumber().toLowerCase());
        element.setAttribute("os", "ios");
        element.setAttribute("version", simulator.version);
        // The model text comes from the DeviceModel converted from the simulator alias.
        element.setAttribute("model", com.torlelin.device.ios.DeviceModel.convert(simulator.alias).toString());
        element.setAttribute("remote", "false");
        element.setAttribute("added", "false");
        element.setAttribute("used", "false");
        element.setAttribute("sessionId", "");
        element.setAttribute("bootStatus", simulator.status);
        addedSerials.add(simulator.getSerialNumber());
    }
}
