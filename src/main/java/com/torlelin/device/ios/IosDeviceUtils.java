package com.torlelin.device.ios;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.sun.jna.ptr.PointerByReference;

import java.util.HashMap;
import java.util.Map;

/**
 * Identity of iOS devices: the properties a device reports (DEVICE_TYPE, PRODUCT_VERSION,
 * DEVICE_NAME) and the model names of product types.
 */
public class IosDeviceUtils {
   private static final Map<String, String> MODEL_NAMES = new HashMap<>();

   static {
      MODEL_NAMES.put( "iPhone7,1", "iPhone 6+" );
      MODEL_NAMES.put( "iPhone7,2", "iPhone 6" );
      MODEL_NAMES.put( "iPhone8,1", "iPhone 6s" );
      MODEL_NAMES.put( "iPhone8,2", "iPhone 6s+" );
      MODEL_NAMES.put( "iPhone9,1", "iPhone 7" );
      MODEL_NAMES.put( "iPhone9,3", "iPhone 7" );
      MODEL_NAMES.put( "iPhone9,2", "iPhone 7+" );
      MODEL_NAMES.put( "iPhone9,4", "iPhone 7+" );
      MODEL_NAMES.put( "iPhone10,2", "iPhone 8+" );
      MODEL_NAMES.put( "iPhone10,5", "iPhone 8+" );
      MODEL_NAMES.put( "iPhone11,8", "iPhone XR" );
      MODEL_NAMES.put( "iPhone12,1", "iPhone 11" );
   }

   /**
    * The properties of a device attached to this machine, read through the native device library;
    * a library error is a device-interaction InternalException.
    */
   public static Map<String, String> getDeviceProperties( String udid ) {
      PointerByReference plist = new PointerByReference();
      DeviceUtils.failOn( ExperideviceLibrary.experi_get_device_properties( udid, plist ), "read the device properties", udid );
      Map<String, String> properties = new HashMap<>();
      for ( Map.Entry<String, NSObject> property : ( (NSDictionary) DeviceUtils.readPlist( plist ) ).entrySet() ) {
         properties.put( property.getKey(), property.getValue().toString() );
      }
      return properties;
   }

   /** The model name of a product type ("iPhone7,2" is "iPhone 6"), or the product type itself. */
   public static String getModelName( String productType ) {
      String name = productType == null ? null : MODEL_NAMES.get( productType.trim() );
      return name == null ? productType : name;
   }
}
