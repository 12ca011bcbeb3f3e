package com.torlelin.device.ios;

import com.torlelin.appconfig.AppConfiguration;

import java.util.HashMap;

/**
 * HashMap specific for bundle names
 */
final class BundleNameMap extends HashMap<String, String> {
   /**
    * The keys are the lowercased text after the whitelist prefix. The values are lowercased too,
    * so configured names lose their case while the two built-in names keep theirs.
    */
   BundleNameMap() {
      this.put("com.apple.springboard".toLowerCase(), "SpringBoard");
      this.put("com.apple.mobilesafari".toLowerCase(), "Safari");

      // Add optional bundle id to name pairs from properties with the whitelist prefix
      AppConfiguration.getInstance().getProperties().entrySet().stream().filter(prop ->
         prop.getKey().toString().toLowerCase().startsWith(InstrumentsConnection.WHITELIST_PREFIX)).forEach(prop -> {
         this.put(prop.getKey().toString().toLowerCase().substring(InstrumentsConnection.WHITELIST_PREFIX.length()),
               prop.getValue().toString().toLowerCase());

      });
   }
}
