package com.torlelin.device.instrumentation.android;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

/**
 * Follows a manifest package renamed to oldPackage + "1" in the smali sources: string constants
 * naming the old package name the new one, so code comparing or building on its own package name
 * keeps matching. Class names stay, as the manifest still names them.
 */
public class SmaliPackageRenamer {

   public static void renamePackage(File decodedDir, String oldPackage) throws IOException {
      String oldConst = "\"" + oldPackage + "\"";
      String newConst = "\"" + oldPackage + "1\"";
      for (File f : new SmaliInstrumenter().collectSmaliFiles(decodedDir)) {
         if (!f.getName().endsWith(".smali")) {
            continue;
         }
         String content = FileUtils.readFileToString(f, StandardCharsets.UTF_8);
         if (content.contains(oldConst)) {
            FileUtils.write(f, content.replace(oldConst, newConst), StandardCharsets.UTF_8);
         }
      }
   }
}
