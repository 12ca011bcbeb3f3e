package com.torlelin.device;

import com.torlelin.config.ProductConfig;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.utils.CommonFuncs;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Tunable device properties, each with a local and a cloud default, an optional range and a step.
 * Bounds are only checked for Integer properties, and a null bound means unbounded.
 */
public enum TunableDeviceProperty {

   QUALITY_IOS("image.quality", Integer.class, String.valueOf(10), String.valueOf(10), "0", "100", "10"),
   /**
    * The local default depends on ProductConfig.manualMode: 10 in manual mode, 90 otherwise.
    */
   QUALITY_OTHER("image.quality", Integer.class, ProductConfig.manualMode ? String.valueOf(10) : String.valueOf
		   (90), String.valueOf(10), "0", "100", "10"),
   IMAGE_RATE_OTHER("image.rate", Integer.class, "500", "500", "0", "10000", "100"),
   IMAGE_RATE_IOS("image.rate", Integer.class, "200", "500", "0", "5000", "100"),
   /**
    * Its local default of -1 is also the minimum allowed value.
    */
   WINDOW_SIZE("window.size", Integer.class, "-1", "0", "-1", "10", "1"),
   SCREEN_RATE("screen.rate", Integer.class, "1", "1", "1", "16", "1"),
   WEBVIEW_TIMEOUT("webview.timeout", Integer.class, "30000", "30000", "100", null, "1"),
   CHROME_LOAD_TIMEOUT("chrome.load.timeout", Integer.class, "10000", "20000", "0", null, "1"),
   USE_CHROME_DRIVER("use.chrome.driver", Boolean.class, "false", "false", null, null, "1"),
   ORIENTATION("orientation", String.class, "portrait", "portrait", null, null, null),
   ANDROID_SCREENSHOOTER("android.screenshooter", String.class, "minicap,uiautomator", "minicap,uiautomator", null,
           null, null),
   /**
    * An empty string here means nothing is configured.
    */
   CONNECT_TO_RUNNING_PALTIELX("connect.to.palx", String.class, "", "", null, null, null);

   private final String key;
   private final Class<?> type;
   private final String defaultLocalValue;
   private final String defaultCloudValue;
   private final String minValue;
   private final String maxValue;
   private final String stepSize;
   /**
    * Both the device keys and the listener sets are weakly held, so entries vanish once a device
    * or handler is no longer referenced elsewhere.
    */
   private final Map<Device, Set<ElementActionHandler>> modificationListeners = new WeakHashMap<Device, Set<ElementActionHandler>>();

   TunableDeviceProperty(String key, Class<?> type, String defaultLocalValue, String defaultCloudValue, String minValue, String maxValue, String stepSize) {
      this.key = key;
      this.type = type;
      this.defaultLocalValue = defaultLocalValue;
      this.defaultCloudValue = defaultCloudValue;
      this.minValue = minValue;
      this.maxValue = maxValue;
      this.stepSize = stepSize;
   }

   public String getKey() {
      return key;
   }

   public Class<?> getType() {
      return type;
   }

   public String getDefaultLocalValue() {
      return defaultLocalValue;
   }

   public String getDefaultCloudValue() {
      return defaultCloudValue;
   }

   /**
    * Matches the key ignoring case, for example "IMAGE.RATE" matches "image.rate". This overloads
    * Object.equals rather than overriding it.
    */
   public boolean equals(String value) {
      return key.equalsIgnoreCase(value);
   }

   public String getMinValue() {
      return minValue;
   }

   public String getMaxValue() {
      return maxValue;
   }

   public String getStepSize() {
      return stepSize;
   }

   /**
    * An Integer value outside [min, max] throws before listeners are notified or the override is
    * stored. A non-numeric value throws NumberFormatException. Integer listeners get the parsed
    * int, while other types get the raw string. The raw string is what gets stored.
    */
   public void writeProperty(Device device, String value) {
      if (type == Integer.class) {
         int newValue = Integer.valueOf(value);
         if (minValue != null && newValue < Integer.parseInt(minValue)) {
            throw new RuntimeException(key + " minimum value is " + minValue);
         } else if (maxValue != null && newValue > Integer.parseInt(maxValue)) {
            throw new RuntimeException(key + " maximum value is " + maxValue);
         }
         fireModification(device, newValue);
      } else {
         fireModification(device, value);
      }
      // Written under getDeviceInfo().toString(), while readProperty looks up description(). A
      // written value is only read back when those two strings match.
      StudioConfiguration.getInstance2().putOverride(device.getDeviceInfo().toString() + "." + key, value);
   }

   /**
    * Lookup order: the device-specific override, then "default." + key, then the cloud or local
    * built-in default depending on isRemote().
    */
   public String readProperty(AbstractDeviceInfo device) {
      String result = StudioConfiguration.getInstance2().getOverride(device.description() + "." + key);
      if (result == null) {
         result = StudioConfiguration.getInstance2().getOverride("default." + key);
      }

      if (result == null) {
         if (device.isRemote()) {
            result = defaultCloudValue;
         } else {
            result = defaultLocalValue;
         }
      }
      return result;
   }

   public int readAsIntProperty(Device device) {
      return Integer.parseInt(readProperty(device.getDeviceInfo()));
   }

   public int readAsIntProperty(AbstractDeviceInfo device) {
      return Integer.parseInt(readProperty(device));
   }

   public boolean readAsBooleanProperty(AbstractDeviceInfo device) {
      return Boolean.parseBoolean(readProperty(device));
   }

   public void addModificationListener(ElementActionHandler listener, Device device) {
      Set<ElementActionHandler> listenerSet;
      synchronized (modificationListeners) {
         // The map lock is held only to get or create the device's set. Adding then locks the set
         // itself.
         listenerSet = CommonFuncs.getOrPut(modificationListeners, device, () -> Collections.newSetFromMap(new WeakHashMap<ElementActionHandler, Boolean>()));
      }
      synchronized (listenerSet) {
         listenerSet.add(listener);
      }
   }

   /**
    * Returns without doing anything when no listener was ever added for this device. Listeners run
    * while the set's lock is held.
    */
   private void fireModification(Device device, Object newValue) {
      Set<ElementActionHandler> listeners;
      synchronized (modificationListeners) {
         if (!modificationListeners.containsKey(device)) {
            return;
         } else {
            listeners = modificationListeners.get(device);
         }
      }
      synchronized (listeners) {
         // Nulls are filtered out because entries of a weak set may already have been collected.
         listeners.stream().filter(listener -> listener != null).forEach(listener -> listener.handleAction(device, this, newValue));
      }
   }
}
