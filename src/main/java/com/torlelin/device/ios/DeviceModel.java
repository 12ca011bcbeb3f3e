package com.torlelin.device.ios;

/**
 * iOS hardware models by their product type ("iPhone9,1" is iPhone9_1). Unknown stands for any
 * product type not listed here.
 */
public enum DeviceModel {
   iPhone7_1(true), iPhone7_2(false), iPhone8_1(false), iPhone8_2(true),
   iPhone9_1(false), iPhone9_2(true), iPhone9_3(false), iPhone9_4(true),
   iPhone10_2(true), iPhone10_5(true), iPhone11_8(true), iPhone12_1(true),
   iPad1_1(false), iPad2_1(false), iPad2_2(false), iPad2_3(false), iPad2_4(false),
   iPad2_5(false), iPad2_6(false), iPad2_7(false),
   iPad3_1(false), iPad3_2(false), iPad3_3(false), iPad3_4(false), iPad3_5(false),
   iPad4_1(false), iPad4_2(false), iPad4_3(false),
   iPad7_3(false), iPad7_4(false),
   Unknown(false);

   /** True where the screen's pixel size differs from the point size times the nominal scale. */
   private final boolean nativeScale;

   DeviceModel(boolean nativeScale) {
      this.nativeScale = nativeScale;
   }

   public boolean isPad() {
      return name().startsWith("iPad");
   }

   public boolean needsNativeScaleRateAdaptation() {
      return nativeScale;
   }

   /**
    * Accepts the enum name or the product type ("iPhone9,1"); anything else, including null, gives
    * Unknown.
    */
   public static DeviceModel convert(String model) {
      if (model == null) {
         return Unknown;
      }
      try {
         return valueOf(model.trim().replace(',', '_'));
      } catch (IllegalArgumentException e) {
         return Unknown;
      }
   }

   /**
    * The iPhone 6 mode of the automation (as setIphoneModel takes it): 1 for the iPhone 6 and 6s,
    * 2 for the 6 Plus and 6s Plus, null for any other model.
    */
   public static Integer getIosType(DeviceModel model) {
      if (model == iPhone7_2 || model == iPhone8_1) {
         return 1;
      }
      if (model == iPhone7_1 || model == iPhone8_2) {
         return 2;
      }
      return null;
   }
}
