package com.torlelin.device.instrumentation.android;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Puts the instrumentation service (the InstService classes shipped in bin/adb/service.zip) into a
 * decoded APK and calls it from onCreate of each launcher activity.
 */
public class ServiceInstrumentation {

   /**
    * The AndroidManifest.xml that apktool decoded into the given directory.
    */
   public static File getAndroidManifestFile(File decodedDir) {
      File manifest = new File(decodedDir, "AndroidManifest.xml");
      if (!manifest.isFile()) {
         throw new InternalException(null, "No AndroidManifest.xml in " + decodedDir, InternalException.OPERATION_FAILURE);
      }
      return manifest;
   }

   /**
    * The launcher activities are read from manifestFile; the smali sources patched are those of
    * decodedDir.
    */
   public static void instrumentService(File decodedDir, File manifestFile) {
      List<String> activities = findLauncherActivities(manifestFile);
      if (activities.isEmpty()) {
         throw new InternalException(null, "No launcher activity in " + manifestFile, InternalException.USER_INPUT_ERROR);
      }
      unzipResource(InstrumentationUtils.getServiceZip(), decodedDir);
      new SmaliInstrumenter().instrumentClasses(decodedDir, activities);
   }

   /**
    * Extracts a zip of the installation (its entries relative to the decoded APK's root) into the
    * decoded APK; fails when the installation lacks it.
    */
   static void unzipResource(File zip, File decodedDir) {
      if (!zip.isFile()) {
         throw new InternalException(null, "Missing instrumentation resource " + zip.getAbsolutePath(), InternalException.INTERNAL_ERROR);
      }
      FileUtils.unzip(zip, decodedDir, true);
   }

   /**
    * Full class names of the activities (or alias targets) with a MAIN / LAUNCHER intent filter.
    */
   static List<String> findLauncherActivities(File manifestFile) {
      Document doc = FileUtils.parseXmlFile(manifestFile.getAbsolutePath(), false);
      String pack = doc.getDocumentElement().getAttribute("package");
      List<String> res = new ArrayList<String>();
      for (String tag : new String[] { "activity", "activity-alias" }) {
         NodeList nodes = doc.getElementsByTagName(tag);
         for (int i = 0; i < nodes.getLength(); i++) {
            Element activity = (Element) nodes.item(i);
            if (!isLauncher(activity)) {
               continue;
            }
            String name = activity.getAttribute("activity".equals(tag) ? "android:name" : "android:targetActivity");
            if (name.startsWith(".")) {
               name = pack + name;
            } else if (name.indexOf('.') < 0) {
               name = pack + "." + name;
            }
            if (!res.contains(name)) {
               res.add(name);
            }
         }
      }
      return res;
   }

   private static boolean isLauncher(Element activity) {
      NodeList filters = activity.getElementsByTagName("intent-filter");
      for (int i = 0; i < filters.getLength(); i++) {
         boolean main = false;
         boolean launcher = false;
         NodeList children = filters.item(i).getChildNodes();
         for (int j = 0; j < children.getLength(); j++) {
            Node child = children.item(j);
            if (child instanceof Element) {
               String name = ((Element) child).getAttribute("android:name");
               main |= "action".equals(child.getNodeName()) && "android.intent.action.MAIN".equals(name);
               launcher |= "category".equals(child.getNodeName()) && "android.intent.category.LAUNCHER".equals(name);
            }
         }
         if (main && launcher) {
            return true;
         }
      }
      return false;
   }
}
