/*
 * Chooses an icon resource path, without file extension, from a device type and flags, and a
 * browser icon per platform. The category overload counts only WATCH as a watch. The four-flag
 * overload passes isSimulator as false, so both overloads end in the five-argument switch.
 */
package com.torlelin.device;

import com.torlelin.image.agent.InternalException;

public class DeviceIconResolver {

    public static String getIconPath(DeviceType type, boolean isCloud, DeviceCategory category, boolean isAudio) {
        return getIconPath(type, isCloud, category == DeviceCategory.WATCH, isAudio);
    }

    public static String getIconPath(DeviceType type, boolean isCloud, boolean isWatch, boolean isAudio) {
        return getIconPath(type, isCloud, isWatch, isAudio, false);
    }

    public static String getIconPath(DeviceType type, boolean isCloud, boolean isWatch, boolean isAudio,
            boolean isSimulator) {
        // A null type throws NullPointerException here; a type with no case, such as UNKNOWN, gets
        // an empty string rather than an error.
        switch (type) {
        case ANDROID:
            // The audio flag only counts when not a watch: cloud, watch and audio all true give
            // the cloud wear icon.
            if (isCloud && isWatch) {
                return "/imagestudio/resources/ico_wear_android_cloud";
            } else if (isCloud && !isWatch) {
                if (isAudio) {
                    return "/imagestudio/resources/androidAudioCloud";
                } else {
                    return "/imagestudio/resources/androidCloud";
                }
            } else if (isWatch) {
                return "/imagestudio/resources/ico_wear_android";
            } else {
                if (isAudio) {
                    return "/imagestudio/resources/androidAudio";
                } else {
                    return "/imagestudio/resources/android";
                }
            }
        // BB ignores every flag.
        case BB:
            return "/imagestudio/resources/z_bb";
        case IOS:
        case IOS_APP:
            // isSimulator only matters for a local non-audio device; a cloud or audio simulator
            // gets the matching cloud or audio icon.
            if (isCloud && isAudio) {
                return "/imagestudio/resources/iosAudioCloud";
            } else if (isCloud && !isAudio) {
                return "/imagestudio/resources/iosCloud";
            } else if (!isCloud && isAudio) {
                return "/imagestudio/resources/iosAudio";
            } else {
                if (isSimulator) {
                    return "/imagestudio/resources/iOS simulator";
                }
                return "/imagestudio/resources/ios2";
            }
        case WP8:
            // Same cloud and audio split as iOS; the watch and simulator flags are ignored.
            if (isCloud && isAudio) {
                return "/imagestudio/resources/wpAudioCloud";
            } else if (isCloud && !isAudio) {
                return "/imagestudio/resources/wpCloud";
            } else if (!isCloud && isAudio) {
                return "/imagestudio/resources/wpAudio";
            } else {
                return "/imagestudio/resources/wp8";
            }
        default:
            return "";
        }

    }

    public static String getBrowserIcon(DeviceType type) {
        switch (type) {
        case ANDROID:
            return "/imagestudio/resources/chrome-icon";
        case IOS:
        case IOS_APP:
            return "/imagestudio/resources/safari-icon";
        // Every other type, WP8 and BB included, throws InternalException with the INTERNAL_ERROR
        // code.
        default:
            throw new InternalException(null, "The requested icon for type " + type + " is not supported",
                    InternalException.INTERNAL_ERROR);
        }
    }

}
