package com.torlelin.device.instrumentation.android;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Disables the application's security mode: puts the SecurityModeHandler classes shipped in
 * bin/adb/securityModeSmali.zip into a decoded APK and starts the handler from onCreate of every
 * class that sets window flags (FLAG_SECURE is set that way).
 */
public class FlagSecureInstrumentation {

   public static void instrumentDirectory(File decodedDir) throws IOException {
      List<File> targets = new ArrayList<File>();
      for (File f : new SmaliInstrumenter().collectSmaliFiles(decodedDir)) {
         if (!f.getName().endsWith(".smali")) {
            continue;
         }
         String content = FileUtils.readFileToString(f, StandardCharsets.UTF_8);
         boolean hasOnCreate = content.contains(".method public onCreate(Landroid/os/Bundle;)V")
               || content.contains(".method protected onCreate(Landroid/os/Bundle;)V");
         if (hasOnCreate && (content.contains("Landroid/view/Window;->addFlags(I)V")
               || content.contains("Landroid/view/Window;->setFlags(II)V"))) {
            targets.add(f);
         }
      }
      ServiceInstrumentation.unzipResource(InstrumentationUtils.getSecurityModeSmaliZip(), decodedDir);
      for (File f : targets) {
         // one instrumenter a file: it keeps the line renumbering state of the file it patched
         new SmaliInstrumenter().injectSecurityMode(f);
      }
   }
}
