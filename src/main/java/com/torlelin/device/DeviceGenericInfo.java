/*
 * Mutable holder for a device's descriptive strings that renders them as a text summary or as
 * attributes on an XML DOM element. Setters store values as given, except setOs, which normalizes
 * ios_app, and setDeviceCategory, which stores the category's text form. toString and addToElement
 * read the same fields but differ: toString handles only some OS names and substitutes Unknown for
 * gaps, while addToElement writes only the fields that are set, several of them lowercased.
 */
package com.torlelin.device;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

public class DeviceGenericInfo {
    public static final String OS_NAME_ANDROID = "Android";
    public static final String OS_NAME_IOS = "iOS";
    public static final String OS_NAME_WINDOWS_PHONE = "Windows Phone";
    public static final String OS_NAME_BLACK_BERRY = "BlackBerry";
    /**
     * serialNumber and deviceSerialNumber can differ: output prefers deviceSerialNumber for
     * display and writes it separately only when both are set and differ.
     */
    private String serialNumber = null;
    private String os = null;
    private String manufacture = null;
    private String model = null;
    private String version = null;
    private String screenSize = null;
    private String host = null;
    private String name = null;
    private String location = null;
    private String deviceSerialNumber = null;
    private String deviceCategory = null;
    private String iosDeviceType = null;

    public void setDeviceSerialNumber(String deviceSerialNumber) {
        this.deviceSerialNumber = deviceSerialNumber;
    }

    public String getDeviceSerialNumber() {
        return deviceSerialNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        // Matching ignores case, so IOS_APP also becomes iOS; a null os throws
        // NullPointerException here.
        if (os.equalsIgnoreCase("ios_app")) {
            os = "iOS";
        }
        this.os = os;
    }

    public String getManufacture() {
        return manufacture;
    }

    public void setManufacture(String manufacture) {
        this.manufacture = manufacture;
    }

    public String getModel() {
        // A null model or version reads back as Unknown through its getter, though the raw field
        // stays null and addToElement skips it.
        if (model == null) {
            return "Unknown";
        }
        return model;
    }
    
    /**
     * @param iosDeviceType: String indicating iOS device family
     */
    public void setiosDeviceType(String iosDeviceType) {
        this.iosDeviceType = iosDeviceType;
    }

    public String getiosDeviceType() {
        return iosDeviceType;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getVersion() {
        if (version == null) {
            return "Unknown";
        }
        return version;
    }
    
    public static int getMajorVersionNumber(String version) {
        // Takes the digits at the start of the string, so "10.3.1" gives 10. A version not
        // starting with a digit makes find fail and group throw IllegalStateException; a digit run
        // beyond int range throws NumberFormatException.
        Pattern pattern = Pattern.compile("^[0-9]+");
        Matcher matcher = pattern.matcher(version);
        matcher.find();
        String strNumber = matcher.group(0);
        return Integer.parseInt(strNumber);
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getScreenSize() {
        return screenSize;
    }

    public void setScreenSize(String screenSize) {
        this.screenSize = screenSize;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    @Override
    public String toString() {
        // Each line, the last included, ends with a newline.
        StringBuffer sb = new StringBuffer();

        // OS names are compared case-sensitively against the constants. OS_NAME_ANDROID and
        // OS_NAME_IOS get the full block, OS_NAME_WINDOWS_PHONE gets a shorter one without
        // manufacture, model and version, and any other name yields null.
        if ((!OS_NAME_ANDROID.equals(os)) && (!OS_NAME_IOS.equals(os))) {
            if (OS_NAME_WINDOWS_PHONE.equals(os)) {
                sb.append("Device Information\n");
                sb.append("Name: ");
                // An unset name or host is appended as the text null, unlike screen size, which
                // shows Unknown.
                sb.append(name);
                sb.append("\n");
                sb.append("S/N: ");
                sb.append(deviceSerialNumber==null?serialNumber: deviceSerialNumber); // change for device with aliases, serial number could be missing!
                sb.append("\n");
                sb.append("OS: ");
                sb.append(os);
                sb.append("\n");
                sb.append("Screen size: ");
                if (screenSize == null) {
                    sb.append("Unknown");
                }
                else {
                    sb.append(screenSize);
                }
                sb.append("\n");
                sb.append("Connected to: ");
                sb.append(host);
                sb.append("\n");
                return sb.toString();
            }
            // Unsupported OS.
            return null;
        }

        sb.append("Device Information\n");
        sb.append("Name: ");
        sb.append(name);
        sb.append("\n");
        sb.append("S/N: ");
        sb.append(deviceSerialNumber==null?serialNumber: deviceSerialNumber); // change for device with aliases, serial number could be missing!
        sb.append("\n");
        sb.append("OS: ");
        sb.append(os);
        sb.append("\n");
        sb.append("Manufacture: ");
        sb.append(manufacture);
        sb.append("\n");
        sb.append("Model: ");
        // getModel and getVersion supply Unknown for null, whereas manufacture is printed as
        // stored.
        sb.append(getModel());
        sb.append("\n");
        sb.append("Version: ");
        sb.append(getVersion());
        sb.append("\n");
        sb.append("Screen size: ");
        if (screenSize == null) {
            sb.append("Unknown");
        }
        else {
            sb.append(screenSize);
        }
        sb.append("\n");
        sb.append("Connected to: ");
        sb.append(host);
        sb.append("\n");
        return sb.toString();
    }

    public void setDeviceCategory(DeviceCategory deviceCategory) {
        // Stores the enum's text form; a null category throws NullPointerException.
        this.deviceCategory = deviceCategory.toString();
        
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(String name) {
        this.name = name;
    }
    
    public void addToElement(Element el) {
        if (name != null) {
            el.setAttribute("name", name);
        }
        if (serialNumber != null) {
            // Serial number, os, manufacture and model are lowercased; name, version, screen size,
            // host, location and category are written as stored.
            el.setAttribute("serialnumber", serialNumber.toLowerCase());
        }
        // The device serial number is written only when it adds information beyond serialNumber.
        if (serialNumber != null && deviceSerialNumber != null && !serialNumber.equals(deviceSerialNumber)) {
            el.setAttribute("deviceSerialNumber", deviceSerialNumber.toLowerCase());
        }
        if (os != null) {
            // This normalization also rewrites the os field itself, so a later getOs returns iOS.
            if (os.equalsIgnoreCase("ios_app")) {
                os = "iOS";
            }
            el.setAttribute("os", os.toLowerCase());
        }
        if (manufacture != null) {
            el.setAttribute("manufacture", manufacture.toLowerCase());
        }
        if (model != null) {
            el.setAttribute("model", model.toLowerCase());
        }
        if (version != null) {
            // The raw version is set first so that it survives when the split below fails;
            // versionnumber and buildnumber come from the first two parts.
            el.setAttribute("version", version);
            try {
                String[] versionStr = DeviceListBuilder.parseVersion(version);
                el.setAttribute("versionnumber", versionStr[0]);
                el.setAttribute("buildnumber", versionStr[1]);
            }
            catch (IllegalStateException e) {
                // version could not be split; only the raw version is kept
            }
        }
        if (screenSize != null) {
            el.setAttribute("screensize", screenSize);
        }
        if (host != null) {
            el.setAttribute("host", host);
        }
        if (location != null) {
            el.setAttribute("location", location);
        }
        if (deviceCategory != null) {
            el.setAttribute("category", deviceCategory);
        }
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;

    }
    
}
