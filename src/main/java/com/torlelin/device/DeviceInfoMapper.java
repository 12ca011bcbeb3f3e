/*
 * Builds DeviceGenericInfo records, the common device description used in listings, from several
 * device sources: a raw iOS usbmux device, an entry reported by the cloud server, a Device of any
 * platform, a raw Android bridge device, or a remote cloud Device. Each static method creates a
 * new record and fills host, serial and OS. It then adds as much of model, version, manufacturer,
 * name, location and category as its source offers, leaving the rest unset. DeviceListBuilder
 * calls these methods to fill the device elements of its XML list. No state is kept between calls;
 * each call reads device properties, the cloud server cache or a remote agent service afresh.
 */
package com.torlelin.device;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.AndroidProp;
import com.torlelin.device.ios.IosDeviceUtils;
import com.torlelin.image.agent.cloudagent.CloudDeviceEntry;
import com.torlelin.image.agent.cloudserver.CloudServerManager;
import com.torlelin.image.agent.cloudserver.simcard.CloudServerCache;
import com.torlelin.image.agent.iphone.iosbridge.IosUsbmuxDevice;
import com.torlelin.image.agent.wp.WPDevice;

import java.util.HashMap;
import java.util.Map;

public class DeviceInfoMapper {
    /**
     * Used for a device seen over local USB, so the host is the loopback address and the
     * manufacturer and OS are fixed. The other fields come from the properties map that
     * IosDeviceUtils reads for the serial number, and a key missing from that map leaves its field
     * null.
     */
    public static DeviceGenericInfo fromIosDevice(IosUsbmuxDevice iosDevice) {
        DeviceGenericInfo deviceInfo = new DeviceGenericInfo();
        deviceInfo.setHost("127.0.0.1");
        deviceInfo.setManufacture("Apple");
        deviceInfo.setOs("iOS");
        deviceInfo.setSerialNumber(iosDevice.getSerialNumber());

        Map<String, String> deviceProperties = IosDeviceUtils.getDeviceProperties(iosDevice.getSerialNumber());

        String deviceType = deviceProperties.get("DEVICE_TYPE");
        String productVersion = deviceProperties.get("PRODUCT_VERSION");
        String name = deviceProperties.get("DEVICE_NAME");
        // The model name is derived from the raw device type string; setiosDeviceType below keeps
        // the raw value as well.
        String model = IosDeviceUtils.getModelName(deviceType);

        deviceInfo.setiosDeviceType(deviceType);
        deviceInfo.setModel(model);
        deviceInfo.setVersion(productVersion);
        deviceInfo.setName(name);
        return deviceInfo;
    }

    /**
     * Copies agent host, location, manufacturer, model, description (as name) and OS version from
     * the entry's server info, and takes the serial number from the entry's device id.
     */
    public static DeviceGenericInfo fromCloudServerDevice(CloudDeviceEntry cloudDeviceEntry) {
        DeviceGenericInfo info = new DeviceGenericInfo();
        info.setHost(cloudDeviceEntry.getServerInfo().getAgentHost());
        info.setLocation(cloudDeviceEntry.getServerInfo().getAgentLocation());
        info.setManufacture(cloudDeviceEntry.getServerInfo().getManufacturer());
        info.setModel(cloudDeviceEntry.getServerInfo().getDeviceModel());
        info.setName(cloudDeviceEntry.getServerInfo().getDescription());
        info.setOs(cloudDeviceEntry.getDeviceType());
        //If device is windows
        if (cloudDeviceEntry.getDeviceType().toString().equalsIgnoreCase(DeviceType.WP8.toString())) {
            // The OS set just above is replaced only when the type's text equals WP8, ignoring
            // case; every other type keeps the value as given.
            info.setOs("Windows Phone");
        }
        info.setSerialNumber(cloudDeviceEntry.getDeviceId());
        info.setVersion(cloudDeviceEntry.getServerInfo().getOsVersion());
        return info;
    }

    /**
     * The host field is filled with the device's unique id. What else is filled depends on the
     * runtime class: Windows Phone sets only the OS, Android and iOS add model details, and any
     * other class keeps just host, name and serial.
     */
    public static DeviceGenericInfo fromDevice(Device device) {
        DeviceInfo deviceInfo = device.getDeviceInfo();
        String uniqueId = deviceInfo.getUniqueId();
        DeviceGenericInfo info = new DeviceGenericInfo();
        info.setHost(uniqueId);
        info.setName(deviceInfo.getName());
        info.setSerialNumber(deviceInfo.getSerialNumber());
        if (device instanceof WPDevice) {
            info.setOs("Windows Phone");
        } else if (device instanceof AdbDevice) {
            info.setOs("Android");
            // Android properties are read only when a control object exists, and that object is
            // cast to AndroidDevice. Without it, version, model and manufacturer stay unset.
            if (device.getControlObject() != null) {
                Map<String, String> properties = ((AndroidDevice) device.getControlObject()).getProperties();
                String os = properties.get(AndroidProp.VERSION_RELEASE.get());
                String model = properties.get(AndroidProp.MODEL.get());
                String manufacturer = properties.get(AndroidProp.MANUFACTURE.get());
                info.setVersion(os);
                info.setModel(model);
                info.setManufacture(manufacturer);
            }
        } else if (device instanceof IosDevice) {
            info.setManufacture("Apple");
            info.setOs("iOS");
            // The property lookup runs only when the host is the text usb, in any case. Other
            // hosts, null included, take the else branch and get just the model enum's text.
            if (deviceInfo.getHost() != null && deviceInfo.getHost().equalsIgnoreCase("usb")) {
                try {
                    Map<String, String> deviceProperties;
                    // For an emulator the map is built from the device info, using the same two
                    // keys that the code below reads.
                    if (deviceInfo.isEmulator()) {
                        deviceProperties = new HashMap<>();
                        deviceProperties.put("DEVICE_TYPE", String.valueOf(deviceInfo.getDeviceModel()));
                        deviceProperties.put("PRODUCT_VERSION", ((IosDevice) device).getVersion());
                    } else {
                        if (!deviceInfo.isRemote()) {
                            deviceProperties = IosDeviceUtils.getDeviceProperties(deviceInfo.getSerialNumber());
                        } else {
                            IosDevicesService iosService = null;
                            try {
                                // The unique id is read as host:port, with the part before the
                                // first colon as the agent host and the next part as the port. A
                                // missing colon or a non-numeric port throws, and the outer catch
                                // then falls back to the model enum.
                                String uid = deviceInfo.getUniqueId();
                                String[] addressSeparated1 = uid.split(":");
                                iosService = AgentManagementClientFactory.createIosService(addressSeparated1[0],
                                        Integer.parseInt(addressSeparated1[1]), 30000, deviceInfo.isAgentSecured());

                                deviceProperties = iosService.getDeviceProperties(deviceInfo.getSerialNumber());
                            } finally {
                                if (iosService != null) {
                                    AgentManagementClientFactory.closeClient(iosService);
                                }
                            }
                        }

                    }
                    String model = IosDeviceUtils.getModelName(deviceProperties.get("DEVICE_TYPE"));
                    String productVersion = deviceProperties.get("PRODUCT_VERSION");

                    info.setModel(model);
                    info.setVersion(productVersion);

                    // The category is set only on this path and only when the model is known: a
                    // pad model gives TABLET, and any other gives PHONE.
                    com.torlelin.device.ios.DeviceModel deviceModel = device.getDeviceInfo().getDeviceModel();
                    if (null != deviceModel) {
                        info.setDeviceCategory(deviceModel.isPad() ? DeviceCategory.TABLET : DeviceCategory.PHONE);
                    }
                } catch (Throwable e) {
                    info.setModel(deviceInfo.getDeviceModel() == null ? null : deviceInfo.getDeviceModel().toString());
                }
            } else {
                info.setModel(deviceInfo.getDeviceModel() == null ? null : deviceInfo.getDeviceModel().toString());
            }
        }
        return info;
    }

    /**
     * Reads version, model and manufacturer from the Android system properties by their ro.* keys.
     * The serial number is stored both as the serial and as the device serial number.
     */
    public static DeviceGenericInfo fromAndroidDevice(AndroidDevice androidDevice) {
        DeviceGenericInfo deviceInfo = new DeviceGenericInfo();
        deviceInfo.setHost("127.0.0.1");
        Map<String, String> properties = androidDevice.getProperties();
        String buildVersion = properties.get("ro.build.version.release");
        String model = properties.get("ro.product.model");
        deviceInfo.setVersion(buildVersion);
        deviceInfo.setModel(model);
        deviceInfo.setOs("Android");
        deviceInfo.setSerialNumber(androidDevice.getSerialNumber());
        deviceInfo.setDeviceSerialNumber(androidDevice.getSerialNumber());
        deviceInfo.setManufacture(properties.get("ro.product.manufacturer"));
        deviceInfo.setDeviceCategory(DeviceUtils.getPhoneCategory(androidDevice));
        return deviceInfo;
    }

    /**
     * Starts from the device info. Only while a cloud server key is active does it refresh the
     * cache and overwrite the fields with the server's record for the same serial, so the name
     * then becomes the server description.
     */
    public static DeviceGenericInfo fromCloudDevice(Device device) {
        DeviceInfo deviceInfo = device.getDeviceInfo();
        DeviceGenericInfo info = new DeviceGenericInfo();
        info.setHost(deviceInfo.getUniqueId());
        info.setName(deviceInfo.getName());
        info.setSerialNumber(deviceInfo.getSerialNumber());

        if (CloudServerManager.getInstance().getActiveServerKey() != null) {
            // Polling before the lookup means the cache holds the server's current list rather
            // than an earlier poll.
            CloudServerCache.CACHE.pollCloudServerDevicesInfo();
            CloudServerDeviceInfo cloudServerDeviceInfo = CloudServerCache.CACHE.getCloudServerDeviceInfo(device.getDeviceInfo().getSerialNumber());
            if (cloudServerDeviceInfo != null) {
                info.setVersion(cloudServerDeviceInfo.getOsVersion());
                info.setModel(cloudServerDeviceInfo.getDeviceModel());
                info.setOs(cloudServerDeviceInfo.getDeviceType());
                info.setManufacture(cloudServerDeviceInfo.getManufacturer());
                info.setName(cloudServerDeviceInfo.getDescription());
                info.setLocation(cloudServerDeviceInfo.getAgentLocation());
                // valueOf needs the server's category text to match a DeviceCategory constant name
                // exactly; any other text, or null, makes it throw.
                info.setDeviceCategory(DeviceCategory.valueOf(cloudServerDeviceInfo.getDeviceCategory()));
            }
        }

        return info;
    }
}
