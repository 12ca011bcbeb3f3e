package com.torlelin.device.instrumentation.android;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Camera instrumentation of a decoded APK (with its manifest decoded): puts the mock camera classes
 * shipped in bin/adb/mock.zip into it and registers their receiver (InstrumentationUtils
 * .MOCK_RECEIVER_CLASS) in the manifest.
 */
public class CameraPatcher {

   /**
    * keepOriginal: the app already may write to external storage, else that permission is added;
    * multiProcess: the manifest already has the mock receiver, so it is not added again.
    */
   public static void instrument(File decodedDir, boolean keepOriginal, boolean multiProcess) throws IOException {
      ServiceInstrumentation.unzipResource(InstrumentationUtils.getMockZip(), decodedDir);
      File manifestFile = ServiceInstrumentation.getAndroidManifestFile(decodedDir);
      Document doc = com.torlelin.utils.FileUtils.parseXmlFile(manifestFile.getAbsolutePath(), false);
      Element manifest = doc.getDocumentElement();
      NodeList applications = manifest.getElementsByTagName("application");
      if (applications.getLength() == 0) {
         throw new InternalException(null, "No application element in " + manifestFile, InternalException.USER_INPUT_ERROR);
      }
      if (!multiProcess) {
         Element receiver = doc.createElement("receiver");
         receiver.setAttribute("android:name", InstrumentationUtils.MOCK_RECEIVER_CLASS);
         receiver.setAttribute("android:exported", "true");
         applications.item(0).appendChild(receiver);
      }
      if (!keepOriginal) {
         Element permission = doc.createElement("uses-permission");
         permission.setAttribute("android:name", "android.permission.WRITE_EXTERNAL_STORAGE");
         manifest.insertBefore(permission, applications.item(0));
      }
      FileUtils.write(manifestFile, XMLUtils.documentToString(doc), StandardCharsets.UTF_8);
   }
}
