/*
 * Maps the numeric product IDs reported for attached devices to enum constants, each holding that
 * ID and a model-family name that several constants share. getProductId scans the constants in
 * declaration order and falls back to Unknown, logging through IosUsbmuxDevice's logger.
 */
package com.torlelin.image.agent.iphone.iosbridge;

public enum IosDeviceModel {

    iPhone1_1(0x1290, "iPhone1"),
    iPhone1_2(0x1292, "iPhone1"),
    iPhone2_1(0x1294, "iPhone2"),
    iPhone3_1(0x1297, "iPhone3"),
    iPhone3_2(0x129b, "iPhone3"),
    iPhone3_3(0x129c, "iPhone3"),

    iPod1_1(0x1291, "iPod1"),
    iPod1_2(0x1293, "iPod1"),
    iPod2_2(0x1296, "iPod2"),
    iPod3_1(0x1299, "iPod3"),
    iPod4_1(0x129e, "iPod4"),


    iPad0_1(0x1295, "iPad0"),
    iPad1_1(0x129a, "iPad1"),
    iPad2_1(0x129f, "iPad2"),
    iPad2_2(0x12a2, "iPad2"),
    iPad2_3(0x12a3, "iPad2"),
    iPad3_1(0x12a4, "iPad3"),
    iPadMini(0x12ab, "iPadMini"),

    iPod5_1(0x12aa, "iPod5"),

    iPhone_c(0x12A8, "iPhoneC"),
    /**
     * Fallback for any unlisted ID; passing -1 also returns it, through the loop and without the
     * warning.
     */
    Unknown(-1, "IOSDevice");

    int id;
    String name;

    IosDeviceModel(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }


    public String getName() {
        return name;
    }

    public static IosDeviceModel getProductId(int productId) {

        for (IosDeviceModel iosDeviceModel : IosDeviceModel.values()) {
            if (iosDeviceModel.getId() == productId) {
                return iosDeviceModel;
            }
        }
        IosUsbmuxDevice._log.warn("Unknown ios product ID: " + productId);
        return Unknown;
    }

}
