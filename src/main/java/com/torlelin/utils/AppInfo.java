/*
 * Reads identifying data from app packages for three platforms and resolves per-project storage
 * directories. Android version names come from the package's manifest, with @string/ references
 * looked up in the default strings.xml. iOS version and bundle id are read through a temporary
 * IosInstrumentation that is cleaned up after each call, and WP values come from a parsed
 * AppManifest. Lookups other than readVersionName wrap failures in RuntimeException, while
 * readVersionName logs them instead. projectDir backs both project-directory helpers and creates
 * the per-project folder on demand.
 */
package com.torlelin.utils;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.device.instrumentation.android.InstrumentationUtils;
import com.torlelin.device.instrumentation.android.LaunchTarget;
import com.torlelin.device.instrumentation.ios.IosInstrumentation;
import com.torlelin.device.wp.AppManifest;
import com.torlelin.device.wp.WPConnectionManager;

import java.io.File;
import java.io.IOException;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class AppInfo {

  private static Logger _log = Logger.getLogger(AppInfo.class);

  /**
   * Returns the manifest's android:versionName, or the empty string if reading fails before that
   * attribute is found; errors are logged, not thrown.
   */
  public static String readVersionName(File apkFile) {
    String versionName = "";
    try {
      // The returned directory holds AndroidManifest.xml and res/values/strings.xml, which the
      // steps below parse; it is removed at the end of a successful lookup.
      File apkDir = InstrumentationUtils.decompileApk(apkFile, true, true, false, true);
      Document doc = FileUtils.parseXmlFile(new File(apkDir.getAbsolutePath() + File.separator + "AndroidManifest.xml").getAbsolutePath(), false);
      NamedNodeMap attributes = doc.getDocumentElement().getAttributes();
      versionName = attributes.getNamedItem("android:versionName").getNodeValue();
      // A value such as @string/app_version is a resource reference: the prefix is stripped to
      // app_version, and the text of the first element in strings.xml whose name attribute equals
      // it becomes the result.
      if (versionName.startsWith("@string/")) {
        versionName = versionName.substring("@string/".length());
        doc = FileUtils.parseXmlFile(apkDir.getAbsolutePath() + File.separator + "res" + File.separator + "values" + File.separator + "strings.xml", false);
        // the resource name is bound as an XPath variable instead of being concatenated into the query
        final String resourceName = versionName;
        XPath xPath = XPathFactory.newInstance().newXPath();
        // The resolver answers every variable with the resource name, and the query uses only
        // $name.
        xPath.setXPathVariableResolver(variable -> resourceName);
        NodeList nl = (NodeList) xPath.compile("//*[@name=$name]").evaluate(doc, XPathConstants.NODESET);
        versionName = nl.item(0).getTextContent();
      }

      org.apache.commons.io.FileUtils.deleteDirectory(apkDir);
    } catch (Exception e) {
      _log.error("Can't load version name", e);
    }
    return versionName;
  }

  public static String getIosVersion(File apk) {
    IosInstrumentation iosInstrumentation = null;
    try {
      // The package file is passed as both file arguments; cleanUp in the finally block runs
      // whether or not reading the bundle version succeeds.
      iosInstrumentation = new IosInstrumentation(apk, apk, null, null, NullProgressListener.getInstance());
      return iosInstrumentation.getBundleVersion();
    } catch (Exception e) {
      throw new RuntimeException("Could not retrieve application version", e);
    } finally {
      if (iosInstrumentation != null) {
        iosInstrumentation.cleanUp();
      }
    }
  }

  public static String getAndroidComponent(File apk) {
    // Joins the package name and activity name with a slash, so pkg and .MainActivity give
    // pkg/.MainActivity.
    LaunchTarget packageInfo = InstrumentationUtils.getPackageInfo(apk, true);
    return packageInfo.packageName + "/" + packageInfo.activityName;
  }

  public static String getIosBundleId(File apk) {
    IosInstrumentation iosInstrumentation = null;
    try {
      iosInstrumentation = new IosInstrumentation(apk, apk, null, null, NullProgressListener.getInstance());
      return iosInstrumentation.getBundleId();
    } catch (Exception e) {
      throw new RuntimeException("Could not retrieve application bundle identifier", e);
    } finally {
      if (iosInstrumentation != null) {
        iosInstrumentation.cleanUp();
      }
    }
  }

  /**
   * Returns null when no manifest is parsed from the file, and rethrows parse errors as
   * RuntimeException; the title and product-id lookups below follow the same pattern.
   */
  public static String getWpVersion(File app) {
    try {
      AppManifest manifest = WPConnectionManager.parseAppManifest(app);
      String version = null;
      if (manifest != null) {
        version = manifest.getVersion();
      }
      return version;
    } catch (Exception e) {
      throw new RuntimeException("Could not retrieve application version", e);
    }
  }



  public String getWpTitle(File app) {
    try {
      AppManifest manifest = WPConnectionManager.parseAppManifest(app);
      String title = null;
      if (manifest != null) {
        title = manifest.getTitle();
      }
      return title;
    } catch (Exception e) {
      throw new RuntimeException("Could not retrieve application version", e);
    }
  }


  public static String getWpProductId(File app) {
    try {
      AppManifest manifest = WPConnectionManager.parseAppManifest(app);
      String productId = null;
      if (manifest != null) {
        productId = manifest.getProductId();
      }
      return productId;
    } catch (Exception e) {
      throw new RuntimeException("Could not retrieve application product id", e);
    }
  }

  public static AppManifest getWpPackage(File app) {
    try {
      return WPConnectionManager.parseAppManifest(app);
    } catch (Exception e) {
      throw new RuntimeException("Could not retrieve application product id", e);
    }
  }

  /**
   * Android projects live under the original-APK directory, while iOS projects live under the APK
   * directory.
   */
  public static File getAndroidProjectDir(Long projectId) {
    return projectDir(InstrumentationUtils.getOriginalApksDir(), projectId);
  }

  public static File getIosProjectDir(Long projectId) {
    return projectDir(InstrumentationUtils.getApkDir(), projectId);
  }

  /**
   * A null id is allowed only outside cloud configuration and then yields baseDir itself.
   * Otherwise the id names a subfolder, created with any missing parents if absent: base apks with
   * id 42 gives apks/42.
   */
  public static File projectDir(File baseDir, Long projectId) {
    if (projectId == null) {
      if (AppConfiguration.isCloud()) {
        throw new RuntimeException("Project id must not be null in cloud environment!");
      }
      return baseDir;
    } else {
      File projectDir = new File(baseDir, String.valueOf(projectId));
      if (!projectDir.exists()) {
        projectDir.mkdirs();
      }
      return projectDir;
    }
  }
}
