/*
 * Builds the set of lowercased bundle ids to block: a fixed list, plus the rest of every
 * configuration key whose lowercased form starts with InstrumentsConnection.BLACKLIST_PREFIX. The
 * property value is ignored. LinkedHashSet keeps the insertion order and drops duplicates.
 */
package com.torlelin.device.ios;

import com.torlelin.appconfig.AppConfiguration;

import java.util.LinkedHashSet;

/**
 * HashSet specific for blocked bundles
 */
final class BlockedBundleSet extends LinkedHashSet<String> {
   BlockedBundleSet() {
      add("com.apple.WebKit.WebContent".toLowerCase());
      add("com.apple.WebKit.Networking".toLowerCase());
      add("com.apple.Maps.Widget".toLowerCase());
      add("com.apple.AppPredictionWidget.extension".toLowerCase());
      add("com.apple.mobilecal.widget".toLowerCase());
      add("com.apple.UpNextWidget.extension".toLowerCase());

      // Add optional blocked bundle ids from properties with the blacklist prefix
      AppConfiguration.getInstance().getProperties().entrySet().stream().filter(prop ->
         prop.getKey().toString().toLowerCase().startsWith(InstrumentsConnection.BLACKLIST_PREFIX)).forEach(prop ->
         this.add(prop.getKey().toString().toLowerCase().substring(InstrumentsConnection.BLACKLIST_PREFIX.length())));
   }
}
