/*
 * Manages a Sentinel HASP hardware or network license for the application and publishes what it
 * finds to the FeatureLicenseManager singleton. init() closes any previous session, builds the
 * login scope (local or remote license manager), checks that the HASP runtime answers, then logs
 * in. Login tries the product feature first, then the fallback feature, then the trial feature,
 * and checks the result. It then registers per-feature and execution-agent capabilities, reads the
 * feature's license details into a Properties object and schedules a five-minute refresh of every
 * open session. Activation methods create a machine fingerprint, apply V2C updates and reset the
 * local license configuration so the next init() uses the local Sentinel license.
 */
package com.torlelin.licenseutil;

import Aladdin.Hasp;
import Aladdin.HaspApiVersion;

import SafeNet.AdminApi;

import com.torlelin.License.HaspErrorMessages;
import com.torlelin.License.HaspIdValidator;
import com.torlelin.cloudserver.api.CloudServerLicenseInfo;
import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.config.ProductConfig;
import com.torlelin.utils.NamedThreadFactory;
import com.torlelin.utils.OperatingSystemUtil;
import com.torlelin.utils.ThreadUtils;
import com.torlelin.utils.ReporterFacade;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import lombok.SneakyThrows;

import net.padlocksoftware.license.LicenseStatus;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Keeps its licensing flags in instance fields that close() resets and login() fills. The login
 * scope lives in FeatureLicenseManager, so configureScope() must run before any tryLogin() call.
 */
public class SentinelLicenseMgr implements LicenseInfoSource {
  /**
   * Session-info format that asks the runtime only for the id attribute of each attached key;
   * parsed by updateScopeWithKeyId().
   */
  private static final String HASP_ID_SCOPE_FORMAT =
      "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" + "<haspformat root=\"haspscope\">\n"
          + "    <hasp>\n" + "        <attribute name=\"id\" />\n" + "    </hasp>\n"
          + "</haspformat>";
  private static final String DEV_KEY =
      "MPug3leuekSpbl0GLhRAXKOXxNHMYPnYXpSfsYSyZEvknT6HeB7KTIwpkSgrBHtwBY0GfE0JwHY+PGiTGYLeC6+loP653j2pwi2BmpQGM0eDceI3hPX8nxX0WOeaTDCN6nvfHaYIQ4xDKLJOcS2Fv269C+OeBkrbyEiueVQIIXx4iJlk2pNoP7Ig2g01dTo842DvtDwfTTRiDTfcQIo21wI9WYr/dXGg6tfjK8Am3tAAvfuQxnyPPJHBxyYjBmZJjh83GP/iPIuIpR1UwJkxgUjeOb0uT/nbzwO7bFFZc3nyQjvDneFRxxAjVaRQ8gnpP9FxfWAhZO8r09zhUZxjZotdnkKXk5du02/3dOitsg5GfN+q+K+fj9Nt4EgM4+2v2Dj9dc0QvdhZm3SNdjYzqCFm92Ji7T1cOmtGV7+FzLJTyR0RoraJztngZb4BvPedZAEa8zq9RIWstPcf2XA5BmUWHkJUIj92jEzktUu4/YxmlNQWpiGcUz8Q7rdTH3mjuSvFtcCoyY8p84NnMDOWJTFRYDYSf1wLC6ZHWhNlVBOgTzfRRIn71+N4aD93SOprQYSCe8HClAEzQJDwCxGeplxcHC8gGmm19D5ZJO/r4Bds3Vfhgjp5XgLXOImfIrtL6WIfAAc5QW3vnRqpMkvUiHlpGic2W83nq+ZAkrjs3LunpSLvWJnngYWC4/WgtS5e5vFEyjZaoKjizua8RwzyBsykM5GjakVvPNkqVJdc4CeOjtD5He5Sf8aL/CaQ62GaKGt9NEtLRXD0UCZhhT+SYVMaV2//LTtfcqcSk2wAH4e39j5IRc1rst8R3U/3HeNQRhLiBRBnL9l6qyQLTVdkWhZ368+femW1KyMLFIt9cFhJexr/Ab/6PJWz8eKp91cbs4FmGUD1PtigB+UEN6KFa/z2U5nNup55Blp1v7hkHos=";
  private static final Logger _log =
      com.torlelin.logging.Log4jConfig.getLogger(SentinelLicenseMgr.class);
  /**
   * Product feature chosen when ProductConfig.silk is set and manual mode is off;
   * STANDARD_FEATURE_ID is used otherwise.
   */
  private static final long SILK_FEATURE_ID = 75;
  private static final long STANDARD_FEATURE_ID = 74;
  public static long TRIAL_FEATURE_ID = 60;
  @Deprecated
  public static long FALLBACK_FEATURE_ID = 62;
  public static long EXECUTION_AGENT_FEATURE_ID = 59;
  public static long MANUAL_TRIAL_FEATURE_ID = 80;
  public static long MANUAL_FEATURE_ID = 81;

  /**
   * Turns an AdminApi status code into a short label for the ACC log messages; an unknown code
   * gives an empty label.
   */
  private static String describeError(int lastError) {
    switch (lastError) {
      case 6051:
        return "ConnectMissing";
      case 6004:
        return "BadParameters";
      case 6052:
        return "DllBroken";
      case 6002:
        return "LmNotFound";
      case 6003:
        return "LmTooOld";
      case 6012:
        return "BadValue";
      case 0:
        return "StatusOk";
      default:
        return "";
    }
  }

  /**
   * Builds a C2V fingerprint with no open HASP session, so LicenseActivator has to work without a
   * key handle here.
   */
  public static String loadEncryptedKey() {
    return new LicenseActivator().createC2v(DEV_KEY, (Hasp) null);
  }

  public static void main(String[] args) throws IOException {
    StudioConfiguration.getInstance();
    File licenseFolder =
        new File(new File(StudioConfiguration.getConfigurationFile(), "license"), "fingerprint.c2v");
    String fingerprintUrlPath =
        "file:///" + licenseFolder.getParentFile().getAbsolutePath().replaceAll("\\\\", "/");
    ReporterFacade.reportError("<html>Could not contact https://www.portal.example:443."
        + "<br>In order to activate the license please"
        + " go to the <a href=\"https://portal.example/ems/customerLogin.html\">"
        + "self service " + "portal</a>.<br> Login with your license string key"
        + " and provide the C2V file.<br> The file is stored at:<br>" + "<a href=\""
        + fingerprintUrlPath + "\">" + licenseFolder.getCanonicalPath() + "</a><br>",
        "License Activation");
  }

  /**
   * Single background thread, named LicenseRefresh, that runs RefreshTask after a successful
   * login.
   */
  private final ScheduledExecutorService executor =
      Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("LicenseRefresh"));
  /**
   * Session on the feature that selectLicenseFeature() accepted; it is null when nothing logged in
   * or after close().
   */
  private Hasp primaryHasp;
  private Hasp secondaryHasp;
  /** If a license exists in the system. A trial valid licence is also licensed */
  private boolean licensed;
  /**
   * Set by configureScope(): true when use.floating.license is "true" or a remote license manager
   * resolves. It decides whether configureLicensedSession() uses floating defaults or registers
   * features one by one.
   */
  private boolean floating;
  /** if a trial or licensed licence is expired */
  private boolean expired;
  /**
   * If the license that was loaded is a trial.
   */
  private boolean trial;
  /**
   * Text read from the trial key memory, expected as "date:" plus a yyyy-MM-dd date; it is also
   * shown in the properties while on trial.
   */
  private String lastTrialVersion;
  /**
   * Milliseconds left on the license, from now to the end date; it is negative once past.
   * Long.MAX_VALUE marks perpetual and execution-count licenses, and checkPerpetualActivation()
   * tests for that value.
   */
  private long remainingTime;
  /**
   * Last human-readable failure message, set from HASP error codes or from validation checks.
   */
  private String error;
  private Properties properties;
  /**
   * Feature id that primaryHasp logged into; parseFeatureXml() reads only the feature element with
   * this id.
   */
  private long activeFeatureId;
  /**
   * Consecutive refresh failures; refresh() offers a retry only while this is at most 1, and sets
   * it back to 0 after a full successful pass.
   */
  private int refreshFailures;

  /**
   * Starts unlicensed and in trial state, the same state close() leaves behind.
   */
  public SentinelLicenseMgr() {
    licensed = floating = false;
    expired = false;
    trial = true;
    remainingTime = 0;
    activeFeatureId = 0;
    refreshFailures = 0;
  }

  /**
   * Full re-initialisation: drops every session, then logs in only if the scope could be set up
   * and the HASP runtime reports its version without error.
   */
  @Override
  public void init() {
    close();
    if (checkHaspPresent()) {
      login();
    }
  }

  /**
   * Uses the scope-limited login whenever FeatureLicenseManager holds a scope, which binds the
   * session to the chosen license manager. It returns the runtime's login result without recording
   * the error.
   */
  private boolean tryLogin(Hasp hasp) {
    boolean login;
    if (FeatureLicenseManager.getInstance().getScope() != null) {
      login = hasp.loginScope(FeatureLicenseManager.getInstance().getScope(),
          DEV_KEY);
    } else {
      login = hasp.login(DEV_KEY);
    }
    return login;
  }

  /**
   * Makes at most three login attempts on one HASP, waiting 60 seconds after each failure, and
   * throws a RuntimeException carrying the last error message after the third. For example, three
   * failures mean about three minutes of waiting before the throw. Interruption restores the
   * interrupt flag and aborts at once.
   */
  private void loginWithRetries(Hasp hasp) {
    // Logs out first so the attempt opens a fresh session instead of stacking on the old one.
    hasp.logout();
    boolean success = false;
    int count = 0;
    while (!success) {
      if (tryLogin(hasp)) {
        return;
      }
      setErrorFromCode(hasp.getLastError());
      _log.warn("Failure. Cannot refresh license " + error);
      try {
        Thread.sleep(60000);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new RuntimeException(e.getMessage(), e);
      }
      count++;
      success = count >= 3;
    }
    throw new RuntimeException(error);
  }

  /**
   * Shared across instances; counts successful refresh passes so slow-feature timing is logged
   * only on every tenth pass.
   */
  private static int refreshCount = 0;

  /**
   * Re-logs every open session in order: primary, secondary, each assigned capability, then each
   * execution-agent capability. It does nothing when not licensed. Any failure, including the
   * RuntimeException from loginWithRetries, lands in the catch below.
   */
  public void refresh() {
    if (!licensed) {
      return;
    }
    // Repeats the whole pass until it succeeds or the process exits.
    while (true)
      try {
        _log.debug("Refreshing license.");
        if (primaryHasp != null) {
          loginWithRetries(primaryHasp);
        }
        if (secondaryHasp != null) {
          loginWithRetries(secondaryHasp);
        }
        for (Capability cap : FeatureLicenseManager.getInstance().listAssignments()) {
          long start = System.currentTimeMillis();
          loginWithRetries(cap.getHasp());
          long end = System.currentTimeMillis();
          // Logs only when this pass number is a multiple of 10 and one feature took more than 500
          // ms; for example, pass 20 at 730 ms logs, while pass 21 does not.
          if (refreshCount % 10 == 0 && (end - start) > 500) {
            _log.debug("Refreshing feature : " + cap.getEdition() + " took " + (end - start) + " ms.");
          }
        }
        for (Capability cap : FeatureLicenseManager.getInstance().getExecutionAgentFeatures()) {
          loginWithRetries(cap.getHasp());
        }
        refreshFailures = 0;
        refreshCount++;
        return;
      } catch (Throwable t) {
        _log.fatal("Cannot refresh license connection.", t);
        refreshFailures++;
        // A retry is offered only on the first consecutive failure and only if
        // ReporterFacade.matchesFilter accepts the retry prompt; a second failure in a row goes
        // straight to exit.
        if (refreshFailures <= 1 && ReporterFacade.matchesFilter(
            "Failure. Cannot refresh license connection.\n" + t.getMessage()
                + "\nWould you like to retry?",
            "License Error")) {
          continue;
        }
        // Ends the application with status 1 when the license connection cannot be restored.
        System.exit(1);
      }
  }

  /**
   * Returns false, and marks the manager unlicensed, when scope setup fails. Otherwise it probes
   * the runtime through a session-less handle and treats any non-zero error code as no HASP
   * available.
   */
  private boolean checkHaspPresent() {
    if (!configureScope()) {
      licensed = false;
      return false;
    }
    _log.info("\"floating\"=" + floating);
    boolean available = false;
    // Feature id 0 is used only to query the API version, not to hold a license.
    Hasp hasp = new Hasp(0L);
    HaspApiVersion v = hasp.getVersion(DEV_KEY);
    int code = hasp.getLastError();
    if (0 != code) {
      setErrorFromCode(code);
      _log.warn("Cannot find HASP : " + error);
      available = false;
    } else {
      available = true;
      _log.info(
          "Sentinel API Version: " + v.majorVersion() + "." + v.minorVersion() + "." + v.buildNumber());
    }
    return available;
  }

  private boolean configureScope() {
    // Clears any earlier scope so a failed remote setup does not leave the previous manager in
    // place.
    FeatureLicenseManager.getInstance().setScope(null);
    String remoteAddress =
        StudioConfiguration.getInstance().getProperty("remote.license.manager");
    String floatingParam =
        StudioConfiguration.getInstance().getProperty("use.floating.license");
    // Only the exact word "true" after trimming, in any letter case, enables floating from this
    // property.
    floating = floatingParam != null && floatingParam.trim().toLowerCase().equals("true");
    if (remoteAddress != null && !remoteAddress.trim().isEmpty()) {
      remoteAddress = remoteAddress.trim();
      _log.info("remote.license.manager = " + remoteAddress);
      try {
        // The host name is resolved once and its IP is used everywhere below, so the ini file, ACC
        // and scope all name the same address.
        InetAddress address = InetAddress.getByName(remoteAddress);
        String ip = address.getHostAddress();
        writeHaspIni(ip);
        configureAccService(ip);
        String format = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
            + "<haspscope><license_manager ip=\"" + ip + "\"></license_manager>" + "</haspscope>";
        FeatureLicenseManager.getInstance().setScope(format);
        // A remote manager always means floating, whatever use.floating.license says.
        floating = true;
      } catch (UnknownHostException e) {
        ReporterFacade.reportError(
            "Could not connect to remote" + " licensing server \"" + remoteAddress + "\"",
            "License Error");
        _log.warn("Could not resolve " + remoteAddress, e);
        // Both failure paths show a dialog and return false, which makes checkHaspPresent() report
        // unlicensed.
        return false;
      } catch (Exception e) {
        _log.warn("Could setup configuration for remote licensing server "
            + remoteAddress, e);
        ReporterFacade.reportError(
            "Could not setup connection to remote" + " licensing server \"" + remoteAddress + "\"",
            "License Error");
        return false;
      }
    } else {
      // Without a remote manager the login is pinned to the local license manager.
      FeatureLicenseManager.getInstance().setScope(
          "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
              + "<haspscope><license_manager ip=\"127.0.0.1\"></license_manager>"
              + "</haspscope>");
      floating = false;
    }
    return true;
  }

  /**
   * On platforms other than macOS, points the local Sentinel admin service (localhost port 1947)
   * at the remote server, enabling remote access and the configured broadcast search. Every error
   * is only logged, so licensing continues even if ACC cannot be configured.
   */
  private void configureAccService(String ip) {
    if (OperatingSystemUtil.isNotOsx()) {
      try {
        AdminApi api = new AdminApi("localhost", 1947, "");
        boolean useBroadCast =
            ((StudioConfiguration) AppConfiguration.getInstance()).getBooleanProperty(
                ProjectProperty.LICENSE_USE_BROADCAST);
        String config = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + "<config> <accesstoremote>"
            + "1</accesstoremote> <broadcastsearch>" + (useBroadCast ? "1" : "0")
            + "</broadcastsearch> <serveraddr>" + ip + "</serveraddr>  <writeconfig /></config>";
        // A failed connect is logged but setConfig is still tried; its own error code decides the
        // outcome message.
        int err = api.connect();
        if (err != 0) {
          _log.warn("Could not configure ACC : " + describeError(err));
        }
        String resp = api.setConfig(config);
        err = api.getLastApiError();
        if (err != 0) {
          _log.warn("Could not configure ACC : " + resp + ", error:" + describeError(err));
        } else {
          _log.info("Configured ACC");
        }
        api.dispose();
      } catch (Throwable e) {
        _log.warn("Unexpected error during ACC configuration", e);
      }
    }
  }

  @SneakyThrows
  private void writeHaspIni(String ip) {
    if (OperatingSystemUtil.isNotOsx()) {
      boolean useBroadCast =
          ((StudioConfiguration) AppConfiguration.getInstance()).getBooleanProperty(
              ProjectProperty.LICENSE_USE_BROADCAST);
      String home = System.getProperty("user.home");
      String ini =
          "[NETWORK]\r\n" + "broadcastsearch = %d\r\n" + "serveraddr = %s\r\n" + "disable_IPv6 = 0" +
              "\r\n";
      ini = String.format(ini, useBroadCast ? 1 : 0, ip);
      File cfgDir = null;
      // Prefers LOCALAPPDATA for the Sentinel LDK folder.
      String localAppData = System.getenv().get("LOCALAPPDATA");
      if (localAppData != null) {
        cfgDir = new File(localAppData + "\\SafeNet Sentinel\\Sentinel LDK");
      } else {
        // Without LOCALAPPDATA, the folder is built from the last name in APPDATA. For example, an
        // APPDATA ending in "Roaming" gives home\Local Settings\Roaming\SafeNet Sentinel\Sentinel
        // LDK.
        String appData = System.getenv().get("APPDATA");
        String lc = new File(appData).getName();
        String loc = "Local Settings";
        cfgDir = new File(home + "\\" + loc + "\\" + lc + "\\SafeNet Sentinel\\Sentinel LDK");
      }
      // mkdirs may fail silently, so existence is checked afterwards and a missing folder stops
      // the setup.
      cfgDir.mkdirs();
      if (!cfgDir.exists()) {
        throw new IllegalStateException(
            "Can not write to " + cfgDir + ", folder does not exist.");
      }
      File dest = new File(cfgDir, "hasp_105633.ini");
      FileUtils.write(dest, ini);
    }
  }

  /**
   * Fills the given Properties from the runtime's feature info for the current scope. When no
   * scope is set, an empty haspscope is used. Trial, active-feature, execution-agent and
   * last-trial entries are added on top, and the feature entries are added even when the info
   * query failed.
   */
  private void populateProperties(Properties properties) {
    String scope = FeatureLicenseManager.getInstance().getScope() == null
        ? "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + " <haspscope/>"
        : FeatureLicenseManager.getInstance().getScope();
    String infoXml =
        "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + "<haspformat root=\"hasp_info\">"
            + "    <feature>\n"
            + "        <attribute name=\"id\" /><attribute name=\"name\"/><attribute name=\"usable\"/><attribute name=\"expired\"/> "
            + "       <element name=\"license\" /><element name=\"concurrency\" />" + "    </feature>"
            + "</haspformat>";
    Hasp hasp = new Hasp(0L);
    String xmlRes = hasp.getInfo(scope, infoXml, DEV_KEY);
    int error = hasp.getLastError();
    // On macOS, error 33 triggers loading the two Sentinel launch daemons, a one-second wait and a
    // refresh(). The error value read above is kept, so this pass still goes to the warning branch
    // below.
    if (33 == error
        && OperatingSystemUtil.isOsx()) {
      _log.info("Sentinel service is not running. trying to reload.");
      try {
        Runtime.getRuntime().exec("launchctl load -w -F "
            + "/Library/LaunchDaemons/com.aladdin.hasplmd.plist");
        Runtime.getRuntime().exec("launchctl load -w -F "
            + "/Library/LaunchDaemons/com.aladdin.aksusbd.plist");
        ThreadUtils.sleep(1000);
        // refresh() returns immediately unless licensed is already true.
        refresh();
      } catch (IOException e) {
        _log.error("Failed to load sentinel license service", e);
      }
    }
    // Feature XML is parsed only when getInfo succeeded; the log carries a new Exception so the
    // caller's stack is recorded.
    if (0 != error) {
      _log.warn(
          "License error : " + HaspErrorMessages.getErrorMessage(error), new Exception());
    } else {
      parseFeatureXml(xmlRes, properties, activeFeatureId);
      if (trial) {
        properties.setProperty("Trial", "true");
      }
    }
    // Each active feature appears as its enum name mapped to "true".
    for (LicenseFeature id : FeatureLicenseManager.getInstance().getActiveFeatureIds()) {
      properties.setProperty(id.name(), "true");
    }
    properties.setProperty("Execution Agents", "" + getUsedDevices());
    if (trial && lastTrialVersion != null) {
      properties.setProperty("Last Trial Version ", lastTrialVersion);
    }
  }

  /**
   * Returns null, not an empty list, when the node is not an element; callers check for null.
   */
  private NodeList findElements(Node node, String name) {
    NodeList foundNodes = null;
    if (node instanceof org.w3c.dom.Element) {
      org.w3c.dom.Element element = (org.w3c.dom.Element) node;
      foundNodes = element.getElementsByTagName(name);
    }
    return foundNodes;
  }

  /**
   * Gives the text of the first descendant with that tag, or null if there is none.
   */
  private String getChildText(Node feature, String tag) {
    NodeList elements = findElements(feature, tag);
    String result = null;
    if (elements != null && elements.getLength() > 0) {
      result = elements.item(0).getFirstChild().getNodeValue();
    }
    return result;
  }

  /**
   * Returns null when the node is not an element or lacks the attribute, so callers can tell
   * missing from empty.
   */
  private String getAttributeValue(Node feature, String tag) {
    String result = null;
    if (feature instanceof org.w3c.dom.Element) {
      org.w3c.dom.Element element = (org.w3c.dom.Element) feature;
      if (element.hasAttribute(tag)) {
        result = element.getAttribute(tag);
      }
    }
    return result;
  }

  /**
   * Reads expiry, license type, seats and export kind only for feature elements whose id attribute
   * equals featureId in decimal form. For example, featureId 74 matches id="74" and skips every
   * other feature. Parse and number errors are logged with the whole XML and leave earlier results
   * in place.
   */
  private void parseFeatureXml(String xmlRes, Properties properties, long featureId) {
    String fId = featureId + "";
    try {
      DocumentBuilderFactory docFact = DocumentBuilderFactory.newInstance();
      docFact.setValidating(false);
      // Rejects DOCTYPE declarations, so the runtime's XML is parsed without entity expansion.
      docFact.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      DocumentBuilder docBuilder = docFact.newDocumentBuilder();
      Document doc = docBuilder.parse(new ByteArrayInputStream(xmlRes.getBytes()));
      NodeList features = doc.getElementsByTagName("feature");
      for (int i = 0; i < features.getLength(); i++) {
        Node feature = features.item(i);
        String id = getAttributeValue(feature, "id");
        if (id == null || !id.equals(fId)) {
          continue;
        }
        String usable = getAttributeValue(feature, "usable");
        String expired = getAttributeValue(feature, "expired");
        if (usable != null && usable.equalsIgnoreCase("true")) {
          this.expired = false;
        }
        // The expired attribute alone sets the final value: true only for "true" in any case,
        // false when it is absent.
        this.expired = expired != null && expired.equalsIgnoreCase("true");
        String licType = getChildText(feature, "license_type");
        // Each license_type sets "License Type" and remainingTime through its own setter; an
        // unmatched type leaves both unchanged.
        if (licType.equals("perpetual")) {
          setPerpetualLicense(feature, properties);
        } else if (licType.equals("executions")) {
          setExecutionsLicense(feature, properties);
        } else if (licType.equals("expiration")) {
          setExpirationLicense(feature, properties);
        } else if (licType.equals("timeperiod") || licType.equals("trial")) {
          setTimePeriodLicense(feature, properties);
        }
        String seats = getChildText(feature, "seats");
        String exportType = getChildText(feature, "export");
        // Features exported for network use are shown as floating with their seat count.
        if (exportType.toLowerCase().contains("network")) {
          properties.setProperty("Floating License", seats + " seats");
        }
      }
    } catch (SAXException e) {
      _log.error("Could not parse licensing information from xml : " + xmlRes, e);
    } catch (ParserConfigurationException e) {
      _log.error("Could not parse licensing information from xml : " + xmlRes, e);
    } catch (IOException e) {
      _log.error("Could not parse licensing information from xml : " + xmlRes, e);
    } catch (NumberFormatException e) {
      _log.error("Could not parse licensing information from xml : " + xmlRes, e);
    }
  }

  /**
   * Times are in seconds; an uninitialized start counts from now. For example, time_start 1000 and
   * total_time 3600 give an end of 1,000,000 + 3,600,000 = 4,600,000 ms, and remainingTime is that
   * end minus the current time.
   */
  private void setTimePeriodLicense(Node feature, Properties properties) {
    String startStr = getChildText(feature, "time_start");
    long start = 0l;
    if (startStr.toLowerCase().equals("uninitialized")) {
      start = new Date().getTime();
    } else {
      start = Long.parseLong(startStr) * 1000;
    }
    String timeStr = getChildText(feature, "total_time");
    long totalTime = start + Long.parseLong(timeStr) * 1000;
    properties.setProperty("License Type", "Time Period");
    properties.setProperty("Time Period (seconds)", timeStr);
    properties.setProperty("Expiration Date",
        SimpleDateFormat.getDateInstance(DateFormat.LONG).format(new Date(totalTime)));
    remainingTime = totalTime - new Date().getTime();
  }

  /**
   * exp_date is seconds since the epoch, turned into milliseconds for both the displayed date and
   * remainingTime.
   */
  private void setExpirationLicense(Node feature, Properties properties) {
    String expStr = getChildText(feature, "exp_date");
    long exp = Long.parseLong(expStr) * 1000;
    properties.setProperty("License Type", "Expiration Date");
    properties.setProperty("Expiration Date",
        SimpleDateFormat.getDateInstance(DateFormat.LONG).format(new Date(exp)));
    remainingTime = exp - new Date().getTime();
  }

  /**
   * Shows the fixed and used counters as text; remainingTime is unlimited because the count, not
   * time, limits this license.
   */
  private void setExecutionsLicense(Node feature, Properties properties) {
    properties.setProperty("License Type", "Executions Count");
    String total = getChildText(feature, "counter_fix");
    String used = getChildText(feature, "counter_var");
    properties.setProperty("Executions used", used);
    properties.setProperty("Executions licensed", total);
    remainingTime = Long.MAX_VALUE;
  }

  private void setPerpetualLicense(Node feature, Properties properties) {
    properties.setProperty("License Type", "Perpetual");
    remainingTime = Long.MAX_VALUE;
  }

  private void setErrorFromCode(int code) {
    error = HaspErrorMessages.getErrorMessage(code);
  }

  /**
   * Runs feature selection and, when licensed, session setup, then builds fresh properties and
   * checks perpetual activation. An unlicensed, unexpired result is probed once more with the
   * trial flag flipped. A licensed result starts the periodic refresh.
   */
  private void login() {
    // A leftover primary session is closed first so feature selection starts from a logged-out
    // state.
    if (primaryHasp != null) {
      close();
    }
    selectLicenseFeature();
    if (licensed) {
      configureLicensedSession();
    }
    properties = new Properties();
    populateProperties(properties);
    // checkPerpetualActivation() may call close(), which turns licensed off before the check
    // below.
    if (isLicensed()) {
      checkPerpetualActivation();
    }
    // The flipped-trial probe keeps its properties and trial flag only if it reports expired.
    // Otherwise both are restored, so the user sees the expiry of the other license kind when
    // there is one.
    if (!licensed) {
      if (!expired) {
        boolean lastTrialState = trial;
        Properties curProperties = properties;
        properties = new Properties();
        trial = !this.trial;
        populateProperties(properties);
        if (!expired) {
          trial = lastTrialState;
          properties = curProperties;
        }
      }
    } else {
      // Refresh starts one minute after login and then runs five minutes after the end of each
      // run.
      executor.scheduleWithFixedDelay(new RefreshTask(this), 1, 5, TimeUnit.MINUTES);
    }
  }

  /**
   * True only when the session's concurrency count mode is "login". An XPath error or any other
   * value gives false.
   */
  private boolean hasLoginConcurrency(Hasp hasp) {
    String xml = hasp.getSessionInfo(Hasp.HASP_SESSIONINFO);
    XPathFactory factory = XPathFactory.newInstance();
    XPath path = factory.newXPath();
    try {
      XPathExpression expr = path.compile("//concurrency/count");
      String value =
          (String) expr.evaluate(new InputSource(new ByteArrayInputStream(xml.getBytes())));
      return "login".equals(value);
    } catch (XPathExpressionException e) {
      _log.debug("hmm:", e);
    }
    return false;
  }

  /**
   * Floating licenses rely on the primary session and floating defaults. Local licenses get each
   * feature logged in separately, then either reassign manual features or count execution agents,
   * depending on mode.
   */
  private void configureLicensedSession() {
    if (isFloating()) {
      FeatureLicenseManager.getInstance().setAgentReady(hasLoginConcurrency(primaryHasp));
      FeatureLicenseManager.getInstance().loadFloatingDefaults();
      if (!ProductConfig.cloudMode) {
        showFloatingWarning();
      }
    } else {
      registerFeatures();
      if (ProductConfig.manualMode) {
        FeatureLicenseManager.getInstance().reassignManualFeatures();
      } else {
        registerExecutionAgents();
      }
    }
  }

  /**
   * Logs in one HASP per candidate feature and registers each accepted one in slot 0. In
   * non-manual mode the candidates are every LicenseFeature except the manual ones and the
   * execution agent; in manual mode the fixed seven-feature list is used.
   */
  private void registerFeatures() {
    LicenseFeature[] manualReporting = new LicenseFeature[] {LicenseFeature.MANUAL_REPORTING,
        LicenseFeature.MANUAL_IOS, LicenseFeature.MANUAL_ANDROID,
        LicenseFeature.MANUAL_MULTIPLIER_ANDROID, LicenseFeature.MANUAL_MULTIPLIER_IOS,};
    LicenseFeature[] licFeatures = null;
    if (!ProductConfig.manualMode) {
      ArrayList<LicenseFeature> features = new ArrayList<>(Arrays.asList(LicenseFeature.values()));
      features.removeAll(Arrays.asList(manualReporting));
      features.remove(LicenseFeature.EXECUTION_AGENT_FEATURE_ID);
      licFeatures = features.toArray(new LicenseFeature[features.size()]);
    } else {
      licFeatures = new LicenseFeature[] {LicenseFeature.MANUAL_REPORTING,
          LicenseFeature.MANUAL_MULTIPLIER_ANDROID, LicenseFeature.MANUAL_MULTIPLIER_IOS,
          LicenseFeature.MANUAL_IOS, LicenseFeature.MANUAL_ANDROID,
          LicenseFeature.MANUAL_WINDOWS_PHONE, LicenseFeature.CONNECT_TO_CLOUD,};
    }
    // Features that fail to log in are simply not registered.
    for (LicenseFeature id : licFeatures) {
      Hasp hasp = new Hasp(id.getFeatureId());
      boolean supported = tryLogin(hasp);
      if (supported) {
        _log.info("License has feature " + id.name());
        FeatureLicenseManager.getInstance().addToSlot(new Capability(id, hasp), 0);
      }
    }
  }

  /**
   * Counts execution-agent seats by logging in the same feature repeatedly until a login fails or
   * 11 logins succeed (execCount 0 to 10). For example, three successes then a failure registers
   * three agents. If the first seat is not login-concurrent, counting stops at 1 without
   * registering a slot.
   */
  private void registerExecutionAgents() {
    boolean supported = true;
    int execCount = 0;
    boolean found = false;
    while (supported && execCount <= 10) {
      Hasp hasp = new Hasp(EXECUTION_AGENT_FEATURE_ID);
      supported = tryLogin(hasp);
      if (supported) {
        if (!found) {
          found = true;
          boolean concurrent = hasLoginConcurrency(hasp);
          // A non-login concurrency mode would let every login succeed, so counting more seats
          // would not measure anything.
          if (!concurrent) {
            execCount = 1;
            break;
          }
          FeatureLicenseManager.getInstance().setAgentReady(true);
        }
        FeatureLicenseManager.getInstance().addToSlot(
            new Capability(LicenseFeature.EXECUTION_AGENT_FEATURE_ID, hasp), -1);
        execCount++;
      } else {
        break;
      }
    }
    FeatureLicenseManager.getInstance().setSharedMode(true);
    // At least one agent is always reported; zero successful logins still gives a count of 1.
    FeatureLicenseManager.getInstance().setAgentCount(execCount = Math.max(execCount, 1));
  }

  private boolean isFloating() {
    return floating;
  }

  private void showFloatingWarning() {
    if (!StudioConfiguration.getInstance()
        .getBooleanProperty(ProjectProperty.SUSPEND_FLOATING_DIALOG)) {
      ReporterFacade.getInstance().resetState();
    }
  }

  /**
   * Picks the first feature that logs in from product, fallback (non-manual only) and trial. It
   * sets trial to true only for the trial feature, then checks trial applicability and key
   * restrictions. Either check failing calls close(), which leaves licensed false and trial true
   * before evaluation mode is published.
   */
  private void selectLicenseFeature() {
    // Try the product feature first, then the fallback feature, then the trial feature
    boolean isLicensed = false;
    // Manual mode uses its own trial and product ids and never tries the fallback feature.
    long trialFeature =
        ProductConfig.manualMode ? MANUAL_TRIAL_FEATURE_ID : TRIAL_FEATURE_ID;
    long productFeature = 0;
    int lastError = 0;
    if (!ProductConfig.manualMode) {
      if (ProductConfig.silk) {
        productFeature = SILK_FEATURE_ID;
      } else {
        productFeature = STANDARD_FEATURE_ID;
      }
    } else {
      productFeature = MANUAL_FEATURE_ID;
    }
    activeFeatureId = productFeature;
    _log.info("trying license feature " + productFeature);
    primaryHasp = new Hasp(activeFeatureId);
    isLicensed = tryLogin(primaryHasp);
    lastError = primaryHasp.getLastError();
    if (!isLicensed) {
      setErrorFromCode(lastError);
      _log.warn(error);
      if (!ProductConfig.manualMode) {
        _log.info("trying license feature " + FALLBACK_FEATURE_ID);
        activeFeatureId = FALLBACK_FEATURE_ID;
        primaryHasp = new Hasp(activeFeatureId);
        isLicensed = tryLogin(primaryHasp);
      }
      if (!isLicensed) {
        setErrorFromCode(primaryHasp.getLastError());
        _log.warn(error);
      }
      if (!isLicensed) {
        _log.info("trying trial feature " + productFeature);
        activeFeatureId = trialFeature;
        primaryHasp = new Hasp(activeFeatureId);
        isLicensed = tryLogin(primaryHasp);
        if (isLicensed) {
          trial = true;
        } else {
          // A trial error code of 31 does not replace the product error, so the product's reason
          // is reported in that case; any other trial error is reported instead.
          if (primaryHasp.getLastError() != 31) {
            lastError = primaryHasp.getLastError();
          }
          setErrorFromCode(primaryHasp.getLastError());
          _log.warn(error);
        }
      } else {
        trial = false;
      }
    } else {
      trial = false;
    }
    // With no successful login, the reported error is the one kept in lastError and the primary
    // session is dropped.
    if (!isLicensed) {
      setErrorFromCode(lastError);
      primaryHasp = null;
      licensed = false;
    } else if (!checkTrialApplicable()) {
      error = "Your trial license is not applicable " + "with the current version of this software.";
      _log.error(error);
      close();
    } else if (!validateLicense()) {
      _log.error(error);
      close();
    } else {
      licensed = true;
    }
    FeatureLicenseManager.getInstance().setEvaluationMode(trial);
  }

  /**
   * Runs only for licensed keys whose remainingTime is Long.MAX_VALUE. It takes the release date
   * (yyyy-MM-dd) from LicenseUtils.getLicenseHolder().getHostName() and compares it with an
   * activation date stored in key memory. The first run writes today's date there; later runs
   * close the license when the release is more than one calendar year after that activation date.
   * An unparsable date only logs a warning.
   */
  private void checkPerpetualActivation() {
    if (isLicensed()) {
      if (remainingTime == Long.MAX_VALUE) {
        try {
          SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
          String releaseDateStr = LicenseUtils.getLicenseHolder().getHostName();
          _log.info("Checking perpetual license, release date is: " + releaseDateStr);
          Date releaseDate = sdf.parse(releaseDateStr);
          byte[] data = new byte[50];
          // Reads 50 bytes at offset 0; getString() cuts at the first zero byte, so an unwritten
          // area gives an empty string.
          primaryHasp.read(65524L, 0, data);
          String activationDateStr = getString(data);
          if (activationDateStr.length() > 0) {
            _log.info("Got activation date: " + activationDateStr);
            Date activationDate = sdf.parse(activationDateStr);
            Calendar cal = Calendar.getInstance();
            cal.setTime(activationDate);
            cal.add(Calendar.YEAR, 1);
            Calendar releaseCal = Calendar.getInstance();
            releaseCal.setTime(releaseDate);
            if (releaseCal.after(cal)) {
              error = "The current perpetual license is not " + "applicable to the current version of this software.";
              _log.error(error);
              close();
            }
          } else {
            String newActivationDate = sdf.format(new Date());
            byte[] dateData = newActivationDate.getBytes();
            _log.info("Setting activation date: " + newActivationDate);
            primaryHasp.write(65524L, 0, dateData);
          }
        } catch (ParseException e) {
          _log.warn("Could not parse release date.");
        }
      }
    }
  }

  /**
   * Non-trial licenses always pass. A trial passes only if its stored date string is present and
   * later than the key's clock.
   */
  private boolean checkTrialApplicable() {
    if (!trial) {
      return true;
    }
    lastTrialVersion = readLastTrialVersion();
    _log.info("License additional info: " + lastTrialVersion);
    return isTrialValid();
  }

  /**
   * Any restriction message from HaspIdValidator becomes the error and fails the check; null means
   * no restriction.
   */
  private boolean validateLicense() {
    String restrictionMessage = HaspIdValidator.getRestrictionMessage(primaryHasp);
    if (restrictionMessage != null) {
      error = restrictionMessage;
      return false;
    }
    return true;
  }

  /**
   * Reads 100 bytes at offset 0 of the trial memory file. A read error records the message and
   * returns null, which isTrialValid() treats as invalid.
   */
  private String readLastTrialVersion() {
    byte[] buf = new byte[100];
    primaryHasp.read(65525L, 0, buf);
    int error = primaryHasp.getLastError();
    String result = null;
    if (0 != error) {
      setErrorFromCode(error);
      _log.warn(this.error);
    } else {
      result = getString(buf);
    }
    return result;
  }

  /**
   * Decodes bytes up to the first zero with the platform charset. If no zero byte is found,
   * firstZero stays 0 and the result is empty.
   */
  private String getString(byte[] buf) {
    String result;
    int i;
    int firstZero = 0;
    for (i = 0; i < buf.length; i++) {
      if (buf[i] == 0) {
        firstZero = i;
        break;
      }
    }
    result = new String(buf, 0, firstZero);
    return result;
  }

  /**
   * Reads the same memory file as the trial version but at offset 256. It returns null without a
   * primary session or on a read error.
   */
  @Override
  public String getLicenseType() {
    if (primaryHasp == null) {
      return null;
    }
    byte[] buf = new byte[100];
    primaryHasp.read(65525L, 256, buf);
    int error = primaryHasp.getLastError();
    String result = null;
    if (0 != error) {
      setErrorFromCode(error);
      _log.warn(this.error);
    } else {
      result = getString(buf);
    }
    return result;
  }

  /**
   * Requires the "date:yyyy-MM-dd" form and compares that date with the key's real-time clock. The
   * result is true only when the stored date is strictly after the key time. A missing value,
   * another prefix or a bad date gives false.
   */
  private boolean isTrialValid() {
    if (lastTrialVersion == null || lastTrialVersion.isEmpty()) {
      _log.warn("Last relevant trial version is empty.");
      return false;
    }
    if (lastTrialVersion.startsWith("date:")) {
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
      try {
        Date d = sdf.parse(lastTrialVersion.substring(5));
        Date now = new Date(primaryHasp.getRealTimeClock().getHaspTime());
        // a key time that reads as before 2000 is taken to be in seconds
        if (now.before(new Date(946677600000l))) {
          now = new Date(primaryHasp.getRealTimeClock().getHaspTime() * 1000);
        }
        return d.after(now);
      } catch (ParseException e) {
        _log.warn("could not parse last date " + lastTrialVersion, e);
        return false;
      }
    } else {
      _log.warn("Could not read license limit date, the data is: " + lastTrialVersion);
      return false;
    }
  }

  private void updateScopeWithKeyId(Hasp h) {
    boolean readKeyId = false;
    DocumentBuilderFactory docFact = DocumentBuilderFactory.newInstance();
    docFact.setValidating(false);
    DocumentBuilder docBuilder = null;
    try {
      docFact.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      docBuilder = docFact.newDocumentBuilder();
      String keyIdScope = h.getSessionInfo(HASP_ID_SCOPE_FORMAT);
      Document doc = docBuilder.parse(new ByteArrayInputStream(keyIdScope.getBytes()));
      NodeList keysList = doc.getElementsByTagName("hasp");
      for (int i = 0; i < keysList.getLength(); i++) {
        Node key = keysList.item(i);
        String idStr = getAttributeValue(key, "id");
        if (idStr == null || idStr.isEmpty()) {
          continue;
        }
        readKeyId = true;
        String line = "<hasp id=\"" + idStr + "\" />";
        configureScope();
        FeatureLicenseManager.getInstance()
            .setScope(FeatureLicenseManager.getInstance().getScope().replace("</license_manager>",
                line + "</license_manager>"));
        break;
      }
      if (!readKeyId) {
        _log.warn("Could not update license login scope with current key id !!!");
      }
    } catch (Exception e) {
      throw new RuntimeException("Could not parse license XML info.");
    }
  }

  /**
   * Returns every flag to the constructor state, logs in the desktop feature through
   * FeatureLicenseManager, logs out the primary, secondary and manager-held sessions, then drops
   * the handles.
   */
  @Override
  public void close() {
    licensed = expired = false;
    trial = true;
    Hasp desktop = new Hasp(LicenseFeature.DESKTOP.getFeatureId());
    FeatureLicenseManager.getInstance().loginHasp(desktop);
    _log.info("Closing license connection.");
    if (primaryHasp != null) {
      primaryHasp.logout();
    }
    if (secondaryHasp != null) {
      secondaryHasp.logout();
    }
    FeatureLicenseManager.getInstance().logout();
    _log.info("Finished closing license connection.");
    primaryHasp = secondaryHasp = null;
  }

  @Override
  public boolean isLicensed() {
    return licensed;
  }

  /**
   * Returns null until properties exist unless licensed, in which case an empty set is created on
   * demand.
   */
  @Override
  public Properties getProperties() {
    if (licensed && properties == null) {
      properties = new Properties();
    }
    return properties;
  }

  @Override
  public long getExpiryTime() {
    return remainingTime;
  }

  @Override
  public String getLicenseName() {
    return "1111-222-3333-444-555-6666-7777-8888";
  }

  @Override
  public boolean isExpired() {
    return expired;
  }

  @Override
  public boolean isActive() {
    return trial;
  }

  @Override
  public int getMaxDevices() {
    return 4;
  }

  @Override
  public String getLicenseKey() {
    return error;
  }

  @Override
  public void apply(CloudServerLicenseInfo info) {
  }

  /**
   * Licensed wins over expired. An unlicensed, unexpired state is reported as invalid.
   */
  @Override
  public LicenseStatus getStatus() {
    if (licensed) {
      return LicenseStatus.Valid;
    }
    if (isExpired()) {
      return LicenseStatus.Expired;
    }
    return LicenseStatus.Invalid;
  }

  /**
   * A file not ending in .v2c (any letter case) is read as a product key and activated online. A
   * .v2c file is applied directly as a license update. Errors are rethrown after logging, and
   * license files are reset only after a successful activation or update.
   */
  @Override
  @SneakyThrows
  public void loadFromFile(File licenseFileOrUrl) {
    LicenseActivator act = new LicenseActivator();
    if (!licenseFileOrUrl.getName().toLowerCase().endsWith(".v2c")) {
      String key = FileUtils.readFileToString(licenseFileOrUrl);
      try {
        // A false result means the offline fingerprint was already written and shown, so nothing
        // is reset.
        if (!activateOnline((CustomerInfo) null, key)) {
          return;
        }
      } catch (Exception e) {
        _log.error("Could not activate license", e);
        throw new RuntimeException(e);
      }
    } else {
      String v2cFile = FileUtils.readFileToString(licenseFileOrUrl);
      try {
        act.applyLicenseUpdate(v2cFile);
      } catch (Exception e) {
        _log.error("Could not activate license in file " + licenseFileOrUrl,
            e);
        // When the update fails and the HASP runtime is not installed, the user is also told to
        // reinstall with administrative rights.
        if (!LicenseUtils.isHaspInstalled()) {
          ReporterFacade.reportError(
              "Licensing service (Sentinel" + " HASP) seems to be not installed.\n"
                  + "Please reinstall the application with administrative rights.",
              "Licensing Error");
        }
        throw e;
      }
    }
    resetLicenseFiles();
  }

  /**
   * RegistrationCanceled is rethrown unchanged so callers can tell a cancelled registration from
   * other failures. Those other failures keep only their message in the new RuntimeException.
   */
  public void activate(CustomerInfo info) {
    try {
      if (!activateOnline(info, info.getLicenseKey())) {
        return;
      }
    } catch (RegistrationCanceled e) {
      _log.error("Could not activate license", e);
      throw e;
    } catch (Exception e) {
      _log.error("Could not activate license", e);
      throw new RuntimeException(e.getMessage());
    }
    resetLicenseFiles();
  }

  /**
   * Removes the current license file, renames a legacy license.lic aside with a millisecond
   * suffix, and switches the configuration to local Sentinel. With the remote manager cleared and
   * floating off, the next configureScope() uses 127.0.0.1.
   */
  private void resetLicenseFiles() {
    File licenseFile = LicenseManager2.getLicenseFile();
    if (!licenseFile.delete()) {
      _log.warn("could not delete " + licenseFile);
    }
    File oldLicenseFile = new File(System.getProperty("user.dir") + File.separatorChar + "license"
        + File.separatorChar + "license.lic");
    if (oldLicenseFile.exists()) {
      if (!oldLicenseFile.renameTo(new File(oldLicenseFile.getPath() + "." + System.currentTimeMillis()))) {
        _log.warn("could not rename " + oldLicenseFile);
      }
    }
    StudioConfiguration cfg = StudioConfiguration.getInstance();
    cfg.setProperty("license.type", "sentinel");
    cfg.setProperty("use.floating.license", "false");
    cfg.setProperty("remote.license.manager", null);
  }

  /**
   * Builds the fingerprint first, so it can be saved for offline activation if the server is
   * unreachable. After a successful login it registers the customer, fetches the V2C, stores a
   * dated copy in the license folder and applies it. An unsuccessful login writes the offline
   * fingerprint and returns false.
   */
  @SneakyThrows
  private boolean activateOnline(CustomerInfo info, String key) {
    LicenseActivator act = new LicenseActivator();
    String fingerprint = act.createC2v(DEV_KEY, primaryHasp);
    // The IOException escapes unchecked through @SneakyThrows.
    if (fingerprint == null) {
      throw new IOException("Failure. Could not create machine fingerprint.");
    }
    boolean logged = false;
    try {
      logged = act.loginWithProductKey(key);
    } catch (RegistrationCanceled e) {
      _log.error("Could not login to server for activation", e);
      ReporterFacade.reportError(e.getMessage(), "License Activation");
      throw e;
    } catch (Exception e) {
      _log.error("Could not login to server for activation", e);
      writeOfflineFingerprint(fingerprint);
      throw new RegistrationCanceled(
          "Failure. Could not activate license " + "because of network issues.", e);
    }
    if (logged) {
      act.registerCustomer(info);
      String v2c = act.activate(fingerprint, key);
      _log.info("retrieved V2C\n" + v2c);
      SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd_hh-mm-ss");
      FileUtils.writeStringToFile(new File(
          new File(StudioConfiguration.getConfigurationFile(), "license"), "my" + dt.format(new Date())), v2c, "UTF-8");
      act.applyLicenseUpdate(v2c);
      String msg = "License was activated successfully";
      _log.info(msg);
      ReporterFacade.logInfo(msg, null);
      return true;
    }
    writeOfflineFingerprint(fingerprint);
    return false;
  }

  @SneakyThrows
  private void writeOfflineFingerprint(String fingerprint) {
    File f = new File(new File(StudioConfiguration.getConfigurationFile(), "license"), "fingerprint.c2v");
    FileUtils.write(f, fingerprint);
    String fingerprintUrlPath = "file:///" + f.getParentFile().getAbsolutePath().replaceAll("\\\\", "/");
    String url = com.torlelin.imagestudio.model.StudioConfiguration.getInstance().getDocUrl(
        "Offline License Activation");
    ReporterFacade
        .reportError("<html>The seat online activation cannot be done due to network issues.<br>" +
            "Instead, " +
            "please follow the Offline activation process as detailed" + " " +
            "<a href=\"" + url + "\">here</a>.<br>" + "The machine fingerprint (C2V file) is stored " + "at" +
            ":<br>" +
            "<a href=\"" + fingerprintUrlPath + "\">" + f.getCanonicalPath() + "</a><br>" +
            "<html>", "License Activation");
  }

  /**
   * Reports the agent count from FeatureLicenseManager, which registerExecutionAgents() sets to at
   * least 1.
   */
  @Override
  public int getUsedDevices() {
    return FeatureLicenseManager.getInstance().getMaxAgentCount();
  }
}
