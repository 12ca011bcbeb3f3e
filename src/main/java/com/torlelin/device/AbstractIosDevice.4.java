package com.torlelin.device;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosApplicationInfo;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.cloudagent.api.IosRunningProcess;
import com.torlelin.config.ProductConfig;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.DumpOptionsBuilder;
import com.torlelin.device.dump.UiNode;
import com.torlelin.device.ios.AppInfo;
import com.torlelin.device.ios.AppLauncher;
import com.torlelin.device.ios.DeviceTransform;
import com.torlelin.device.ios.IosAppUtils;
import com.torlelin.device.ios.IosProcess;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.LaunchFailedOnLockedDeviceException;
import com.torlelin.image.agent.appiphone.AppIPhoneInjector;
import com.torlelin.image.agent.appiphone.uinative.IosNativeElement;
import com.torlelin.image.agent.appiphone.uinative.UIElement;
import com.torlelin.image.agent.appiphone.uinative.UiScriptLocator;
import com.torlelin.image.agent.commands.CommandParams;
import com.torlelin.image.agent.iphone.IPhoneDevice;
import com.torlelin.image.xpath.ElementFinder;
import com.torlelin.recorder.RecordingStatusHolder;
import com.torlelin.recorder.a.ElementLocator;
import com.torlelin.utils.ThreadUtils;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;

/**
 * Base for iOS devices: shared launch, uninstall, browser, lookup and recording logic. Subclasses
 * supply prepareBrowser and unlockDevice3.
 */
public abstract class AbstractIosDevice extends AbstractDevice implements IosDevice, DeviceTransform {
   protected boolean checkOnScreen = true;
   protected String version = null;
   /**
    * Boxed, so null until set. validateLaunch unboxes it, so launching before it is assigned
    * throws a NullPointerException.
    */
   protected Boolean dumpEnabled = null;
   protected static Logger _log = Logger.getLogger(AbstractIosDevice.class);
   /**
    * Time in millis of the last launch. The local launch path waits until 32 seconds have passed
    * since then. At -1 the gap is huge, so there is no wait.
    */
   long lastLaunchTime = -1;

   /**
    * Makes the browser show the main web page. It checks whether the URL button already shows the
    * expected URL. If not, it opens the Pages view and taps the tab with the expected title, or
    * taps Done when no tab matches. The map key is a window index; the lowest key is the main
    * window, and its pair holds the title on the left and the URL on the right. An empty map makes
    * Collections.min throw NoSuchElementException.
    */
   private void dismissWebPageDialogs(Map<Integer, Pair<String, String>> windowsFileNameMap) {
      Pair<String, String> mainWindowPair = windowsFileNameMap.get(Collections.min(windowsFileNameMap.keySet()));
      DumpOptionsBuilder builder = DumpOptions.builder().setNonInstrumentedOnly(true).setVisibleOnly(true).setKeyboardOnly(false).setCodeLocation(CodeLoc.CL0111);
      if (mainWindowPair != null) {
         UiNode root = dumpView(builder.build());
         // Single quotes in the title are rewritten before the title goes into the quoted XPath
         // literal.
         String titleToFind = mainWindowPair.getLeft().replaceAll("'", "\\'");
         String xpathToFind = null;
         // From 9.0 the URL text is the value of the URL button itself. Before that it is the text
         // of a UIAElement child, hence the two XPaths and the value/text switch.
         if (isVersionAtLeast(9.0)) {
            xpathToFind = "//*[@class='UIAWindow']//*[@" + (ProductConfig.automationOnly ? "accessibilitylabel" : "accessibilityLabel") + "='URL' and @class='UIAButton']";
         } else {
            xpathToFind = "//*[@class='UIAWindow']/*[@" + (ProductConfig.automationOnly ? "accessibilitylabel" : "accessibilityLabel") + "='URL' and @class='UIAButton']/*[@class='UIAElement']";
         }
         String currentUrl = (String) mainWindowPair.getRight();
         if (currentUrl != null) {
            UiNode[] nodes = ElementFinder.getInstance().evaluateXPath(xpathToFind, root, false, true);
            if (nodes != null && nodes.length > 0) {
               UiNode node = nodes[0];
               String nodeValue = isVersionAtLeast(9.0) ? node.getPropertyValue("value") : node.getPropertyValue("text");
               // The button value can carry more than the URL after a comma. Only the part before
               // the first comma is compared.
               int index = nodeValue.indexOf(',');
               if (index > -1) {
                  nodeValue = nodeValue.substring(0, index);
               }
               if (currentUrl.startsWith("http://")) {
                  currentUrl = currentUrl.substring(7);
               }
               if (currentUrl.startsWith("https://")) {
                  currentUrl = currentUrl.substring(8);
               }
               if (currentUrl.endsWith("/")) {
                  currentUrl = currentUrl.substring(0, currentUrl.length() - 1);
               }
               if (nodeValue.endsWith("/")) {
                  nodeValue = nodeValue.substring(0, nodeValue.length() - 1);
               }
               // Characters at or above 256 are dropped from the displayed value before comparing.
               // Only the first 256 code points are kept.
               StringBuilder sb = new StringBuilder();
               for (int i = 0; i < nodeValue.length(); i++) {
                  char ch = nodeValue.charAt(i);
                  if (ch < 256) {
                     sb.append(ch);
                  }
               }
               nodeValue = sb.toString();
               if (currentUrl.equals(nodeValue)) {
                  return;
               }
               if (currentUrl.startsWith("www")) {
                  int firstDot = currentUrl.indexOf('.');
                  if (firstDot > 0 && firstDot < currentUrl.length() - 1) {
                     if (currentUrl.substring(firstDot + 1).equals(nodeValue)) {
                        // No dialogs
                        return;
                     }
                  }
               }
            }
         }
         // Later dumps get their own code location. root is still the first dump here, so the
         // Pages button is looked up in it.
         builder.setCodeLocation(CodeLoc.CL0112);
         String xpathPages = "//*[@class='UIAToolbar']/*[@" + (ProductConfig.automationOnly ? "accessibilitylabel" : "accessibilityLabel") + "='Pages' or @text='Pages']";
         UiNode[] pages = ElementFinder.getInstance().evaluateXPath(xpathPages, root, false, true);
         if (pages != null && pages.length > 0) {
            UiNode web = pages[0];
            // Taps the centre of the Pages button, then dumps again, because the tab list only
            // exists after the tap.
            click(null, -1, web.getVisibleBounds().x + web.getVisibleBounds().width / 2
                    , web.getVisibleBounds().y + web.getVisibleBounds().height / 2, 1, false, 50);
         }

         root = dumpView(builder.build());
         // With an empty title, the first tab button in the scroll view is taken.
         if (titleToFind.isEmpty()) {
            xpathToFind = "//*[@class='UIAWindow']//*[@class='UIAScrollView']/*[@class='UIAButton']";
         } else {
            xpathToFind = "//*[@class='UIAWindow']//*[@class='UIAScrollView']/*[@class='UIAButton' and @text='" + titleToFind + "']";
         }
         UiNode[] nodes = ElementFinder.getInstance().evaluateXPath(xpathToFind, root, false, true);
         if (nodes != null && nodes.length > 0) {
            UiNode webPage = nodes[0];
            // Taps 20 pixels below the tab's top edge, not its centre.
            click(null, -1
                    , webPage.getVisibleBounds().x + webPage.getVisibleBounds().width / 2
                    , webPage.getVisibleBounds().y + 20, 1, false, 50);
         } else {
            String xpathDone = "//*[@class='UIAWindow']//*[@class='UIAToolbar']/*[@" + (ProductConfig.automationOnly ? "accessibilitylabel" : "accessibilityLabel") + "='Done' or @text = ='Done']";
            nodes = ElementFinder.getInstance().evaluateXPath(xpathDone, root, false, true);
            if (nodes != null && nodes.length > 0) {
               UiNode done = nodes[0];
               click(null, -1
                       , done.getVisibleBounds().x + done.getVisibleBounds().width / 2
                       , done.getVisibleBounds().y + done.getVisibleBounds().height / 2, 1, false, 50);
            }
         }
      }
   }


   /**
    * Looks for a running process with this exact name and the same app flag. A remote device asks
    * its agent; a local device asks AppLauncher. Host:port is split on ':', so the port must be
    * the second token. The agent client is closed even when the request fails.
    */
   protected boolean isProcessRunning(String packageName, boolean isApp) {
      boolean result = false;

      if (deviceInfo.isRemote()) {
         IosDevicesService mobileDeviceService = null;
         List<IosRunningProcess> runningProcesses = null;
         try {
            String[] parts = deviceInfo.getAgentHostPort().split(":");
            int timeout = 30 * 1000;
            int port = Integer.parseInt(parts[1]);
            mobileDeviceService = AgentManagementClientFactory.createIosService(parts[0], port, timeout, deviceInfo.isAgentSecured());
            runningProcesses = mobileDeviceService.getRunningProcesses(deviceInfo.getSerialNumber());
         } finally {
            if (mobileDeviceService != null) {
               AgentManagementClientFactory.closeClient(mobileDeviceService);
            }
         }
         // If the remote call throws, the exception leaves before this loop, so runningProcesses
         // is non-null here.
         for (IosRunningProcess proc : runningProcesses) {
            if ( (proc.isApp() == isApp) && proc.getName().equals( packageName)) {
               result = true;
               break;
            }
         }
      } else {
         AppLauncher al = AppLauncher.getInstance( deviceInfo.getSerialNumber());
         // The first getProcesses result is discarded; the loop calls it again.
         al.getProcesses();
         for (IosProcess proc : al.getProcesses()) {
            if ( (proc.app == isApp)  && proc.name.equals( packageName)) {
               result = true;
               break;
            }
         }
      }
      return result;
   }

   /**
    * The information regarding the applications is fetched on each call.
    */
   protected boolean isAppInstalled2(String packageId, boolean debugOnly) {
      boolean result = false;
      if (deviceInfo.isRemote()) {
        IosDevicesService mobileDeviceService = null;
        List<IosApplicationInfo> apps = null;
        try {
          String[] parts = deviceInfo.getAgentHostPort().split(":");
          int timeout = 30 * 1000;
          int port = Integer.parseInt(parts[1]);
          mobileDeviceService = AgentManagementClientFactory.createIosService(parts[0], port, timeout, deviceInfo.isAgentSecured());
          apps = mobileDeviceService.getApplicationsInfo(deviceInfo.getSerialNumber());
        } finally {
          if (mobileDeviceService != null) {
            AgentManagementClientFactory.closeClient(mobileDeviceService);
          }
        }
        for (IosApplicationInfo ai : apps) {
          if (ai.getBundleId().equals( packageId) && 
              (!debugOnly || ai.isDebug())) {
            return true;
          }
        }

      } else {
        for (AppInfo acurr : com.torlelin.device.ios.DeviceUtils.getApplicationsInfo(deviceInfo.getSerialNumber())) {
          if (acurr.getBundleId().equals(packageId) && (!debugOnly || acurr.isDebug())) {
            return true;
          }
        }
      }
      return result;
  }

  /**
   * Starts the browser using the device specific implementation.
   *
   * @param url
   *          if not null navigates to the given URL.
   */
  public void launchBrowser(String url, boolean checkRedirect) {
    boolean isUsbDevice = getHost().equalsIgnoreCase("usb");

    for (int i = 0; i < 2; i++) {
      if (isUsbDevice) {
        if (usesInstrumentedBrowser()) {
          // (re)install the instrumented browser when needed
          if (!isVersionAtLeast(8.41) || !isAppInstalled2(DeviceUtils.browserPackage, isVersionAtLeast(8.41))) {
            // Close errors are ignored so the install still runs when the browser was not open.
            try {
              applicationClose(DeviceUtils.browserPackage);
            } catch (Exception e) {
            }
            if (!installBrowserApp())
              throw new RuntimeException("Failed to install the Instrumented Browser on the iOS device.");
          }
        }
        initBrowserConnection(false);
      }
      prepareBrowser(checkRedirect);
      // Fixed 2 second pause between preparing the browser and navigating.
      ThreadUtils.sleep(2000);
      try {
        if (url != null) {
          openUrlInSafari(url);
        }
      } catch (RuntimeException e1) {
        if (i != 0) {
          throw e1;
        }
        if (isUsbDevice) {
          initBrowserConnection(true);
          continue;
        }
      }
      break;
    }
  }

  protected abstract void prepareBrowser(boolean checkRedirect);

   @Override
   public boolean clickElement(String contentDesc,String contentDesc2, int index) {
      String[] loc=null;

      if(contentDesc2!=null && !contentDesc2.isEmpty() && contentDesc2.startsWith("xpath=//"))
         throw  new InternalException( null, "This operation doesn't support XPath", "" );

      // splitLocator is expected to give the attribute in loc[0] and the value in loc[1]. Its
      // value is normalized only for scrolling; the re-find uses the raw value.
      loc=splitLocator( contentDesc2);

      Point location;

      IosNativeElement el;



      if(contentDesc == null ||  contentDesc.isEmpty()){
         el = new IosNativeElement(this,deviceInfo,null,0,getScale(),getOrientation(),getScreenBounds(),getIosBridge(),getInjector().getConnection(),version);
      }else {
         el = (IosNativeElement)findElement(null,contentDesc, 0, 7000, null, false, null);


         if(contentDesc!= null && !contentDesc.isEmpty()) {
            try {
               location = el.getLocation();

               if(checkOnScreen) {
                  _log.debug("Check on screen");
                  Dimension size = el.getSize();
                  if (!getScreenBounds().intersects(new Rectangle(location.x, location.y
                          , size.width, size.height))) {
                     _log.debug("Found but not on screen");
                     return false;
                  }
               }
            }catch(Exception e){
               return  false;
            }
            // Kept only for a container that was found and is on screen.
            lastNativeElement = el;

         }
      }
      if(contentDesc2.equalsIgnoreCase("{top}")){
         try {
            el.scrollToEdge(true);
         }catch(Exception e){
            e.printStackTrace();
            return false;
         }
         return  true;
      }
      if(contentDesc2.equalsIgnoreCase("{bottom}")){
         try {
            el.scrollToEdge(false);
         }catch(Exception e){
            e.printStackTrace();
            return false;
         }
         return  true;
      }



      try {
         el.scrollAllTo(loc[0],UiScriptLocator.normalizeValue(loc[1]));
         // Searched again after scrolling, because its location changed.
         el = (IosNativeElement)findElement(null,loc[0]+"="+loc[1], 0, 7000, null, false, null);
         location = el.getLocation();

         if(!checkOnScreen)
            return true;


         _log.debug("Check on screen");
         Dimension size = el.getSize();

         if(getScreenBounds().intersects(new Rectangle(location.x,location.y
             ,size.width,size.height)))
            return true;

         _log.debug("Found but not on screen");
         return false;
      }catch(Exception e) {
         e.printStackTrace();
         return false;
      }

   }


   @Override
   public boolean hasFeature(String s) {
      if (s == null) {
         return false;
      }

      if(super.hasFeature(s)) return true;

      int expectedFields = 3;
      if (!(this instanceof IPhoneDevice)) {
         expectedFields++;
      }
      String[] tokens = s.split(":");
      if (tokens.length == expectedFields) {
         String host = tokens[1];
         if (getHost() != null) {
            if (getHost().equals(host)) {
               return true;
            }
         }
      }
      return false;
   }



   @Override
   public ElementLocator createActionAtPoint(java.awt.Point point) {

      // From 8.0, or while recording with dump-based recording, the locator comes from a full
      // screen dump. Otherwise it comes from a hit test on the element under the point.
      if((version!=null && isVersionAtLeast(8.0)) ||
              (RecordingStatusHolder.getInstance().isActive() &&  useDumpForRecording())){
         return
                 ElementLocator.fromPoint(
                         dumpScreen(CodeLoc.CL0005, new String[0]), point);
      }

      double scale = getScale();
      // The point is in screen pixels while elements are in points. It is divided by scale to get
      // points, and frames are multiplied by scale to get pixels. For example, a scale of 2 turns
      // (200,100) into (100,50).
      UIElement[] elements = getElementsAt((int) ((double) point.x / scale), (int) ((double) point.y / scale), true, true,
              DumpOptions.getDefaultInstance(), null);

      UIElement uiel=null;
      if (elements != null && elements.length != 0 && elements[0] != null) {
         uiel=elements[0];

         ElementLocator el=new ElementLocator();
         el.setPosition(point);
         el.setBounds(new Rectangle((int) ((double) uiel.accessibilityFrame.origin.x * scale), (int) ((double) uiel.accessibilityFrame.origin.y * scale),
                 (int) ((double) uiel.accessibilityFrame.size.width * scale), (int) ((double) uiel.accessibilityFrame.size.height * scale)));
         if(uiel.accessibilityIdentifier!=null && !uiel.accessibilityIdentifier.isEmpty()) {
            el.addAttribute("accessibilityIdentifier", uiel.accessibilityIdentifier);
         }
         if(uiel.placeholder!=null && !uiel.placeholder.isEmpty()) {
            el.addAttribute("placeholder", uiel.placeholder);
         }
         if(uiel.text!=null && !uiel.text.isEmpty()) {
            el.addAttribute("text", uiel.text);
         }
         if(uiel.accessibilityLabel!=null && !uiel.accessibilityLabel.isEmpty()) {
            el.addAttribute("accessibilityLabel", uiel.accessibilityLabel);
         }

         if(uiel.clazz!=null && !uiel.clazz.isEmpty()) {
            el.addAttribute("class", uiel.clazz);
            // The class attribute is added again under the same name, overriding
            // UITextFieldBorderView.
            if(uiel.clazz.equals("UITextFieldBorderView")){
               el.addAttribute("class", "UISearchBarTextField");
            }
         }

         if(uiel.tag!=null) {
            el.addAttribute("tag", ""+uiel.tag);
         }


         return el;
      }

      return null;
   }


   @Override
   public boolean isLocked(){
      // Reports locked when the state is Ready or Open.
      return getState() == DeviceState.Ready || getState() == DeviceState.Open;
   }



 /**
  * A remote device only opens and closes an agent client and returns true when that works; no
  * further setup call is made. A local device delegates to DeviceUtils. Failures are logged and
  * return false, not thrown.
  */
 public boolean setupDevelopmentMode(){
   if (deviceInfo.isRemote()) {
      IosDevicesService mobileDeviceService = null;
      try {
         String[] parts = deviceInfo.getAgentHostPort().split(":");
         int timeout = 30 * 1000;
         int port = Integer.parseInt(parts[1]);
         mobileDeviceService = AgentManagementClientFactory.createIosService(parts[0], port, timeout, deviceInfo.isAgentSecured());
         _log.info("Setup DevelopmentMode  on " +deviceInfo);
        return true;
      } catch(Exception e){
        _log.warn("Could not setup DevelopmentMode  on on " + deviceInfo, e);
        return false;
      } finally {
         if (mobileDeviceService != null) {
            AgentManagementClientFactory.closeClient(mobileDeviceService);
         }
      }
   } else {
      try {
         _log.info("Setup DevelopmentMode  on " +deviceInfo);
         return com.torlelin.device.ios.DeviceUtils.enableDevelopmentMode( deviceInfo.getSerialNumber()); 
      } catch(Exception e){
        _log.warn("Could not setup dev mode.", e);
        return false;
      }
   }
}

   /**
    * Launches an app on the device.
    * @param packageName
    *          the bundle id of the app to launch
    */
   public boolean launchApplication(String packageName, boolean reinstall) {
      _log.info("Trying to launch " + packageName + " directly.");
      boolean installed = false;
      boolean result = false;

      if(reinstall &&
              isRelaunchSupported()){
         resetState();
         CommandParams param=CommandParams.empty().put("relaunch", false);
         launchWithCommand(packageName, param);
         return true;
      }else {
         String frontmostBundleId = getFrontmostBundleId();

         if (packageName.equals(frontmostBundleId)) {
            // already frontmost: done if its process is running
            Pair<String, String> fileNameBundleIdPair = findBundleIdAndName(packageName);
            if (fileNameBundleIdPair != null) {
               installed = isProcessRunning(fileNameBundleIdPair.getValue(), true);
               if (installed) {
                  return true;
               }
            }
            // Clearing the frontmost id makes launchAppIfNotRunning treat the app as not running,
            // so it gets launched.
            frontmostBundleId = "";
         }

         if (deviceInfo.isRemote()) {
            if (hasController()) {
               result = launchAppIfNotRunning(packageName, frontmostBundleId);
               if (!result) {
                  checkDebugEnabled(packageName);
                  result = IosAppUtils.launchApplication(
                          deviceInfo, packageName);
               }
            } else {
               checkDebugEnabled(packageName);
               result = IosAppUtils.launchApplication(deviceInfo,
                     packageName);
            }
         } else {
            // The local path needs development mode. Launches are spaced at least 32 seconds
            // apart. For example, a launch 10s after the last one sleeps 22s.
            boolean devOn = com.torlelin.device.ios.DeviceUtils.enableDevelopmentMode(deviceInfo.getSerialNumber());
            if (devOn) {
               try {
                  long time = System.currentTimeMillis() - lastLaunchTime;
                  if (time < 32000L) {
                     // wait until 32 seconds have passed since the last launch
                     Thread.sleep((32000L - time));
                  }
                  if (hasController()) {
                     result = launchAppIfNotRunning(packageName, frontmostBundleId);
                     if (!result) {
                        checkDebugEnabled(packageName);
                        result = AppLauncher.getInstance(deviceInfo.getSerialNumber())
                              .launchApp(packageName);
                     }
                  } else {
                     checkDebugEnabled(packageName);
                     result = AppLauncher.getInstance(deviceInfo.getSerialNumber()).launchApp(
                           packageName);
                  }
                  if (result) {
                     _log.info("Started application " + packageName + " on " + deviceInfo);
                  } else {
                     _log.info("Could not start application " + packageName + " on " + deviceInfo);
                  }
               } catch (Exception e) {
                  _log.warn("Failure. could not launch application " + packageName, e);
                  // Only InternalException is passed on; any other failure becomes a false return.
                  if (e instanceof InternalException) {
                     throw (InternalException)e;
                  }
                  return false;
               }
            } else {
               _log.warn("Could not run application "
                     + packageName + " on device " + deviceInfo
                     + ", - Could not setup development mode on the device.");
               return false;
            }
         }
      }
      return (result ? result : installed);
   }

   public boolean launchApp(String packageName ) {
      return this.launchApplication( packageName, true);
   }

   /**
    * SpringBoard is reached by going home rather than launching. Other bundles must pass
    * validateLaunch with a 10 second timeout. On an InternalException the launch is retried once
    * with an installed bundle whose id ends with the given id; if none is found, the original
    * exception is rethrown.
    */
   public void launchWithCommand(String bundleId, CommandParams cmdParams) {
      if ("com.apple.springboard".equalsIgnoreCase(bundleId)) {
         goToHomeScreen();
         return;

      }

      long launchTimeout = TimeUnit.SECONDS.toMillis(10);
      validateLaunch(bundleId, launchTimeout);

      if (this.getInjector() instanceof AppIPhoneInjector) {
         com.torlelin.device.ios.automation.IosDevice injector = ((AppIPhoneInjector)getInjector()).getUiAutomation();

         try {
            launchWithUnlock(bundleId, cmdParams, launchTimeout, injector);
         } catch (DeviceNeedsRecoveryException e) {
            throw e;
         } catch (InternalException e) {
            String foundBundle = findApplicationBySuffix(bundleId);
            String bundleToLaunch = Optional.ofNullable(foundBundle).orElseThrow(() -> e);
            _log.warn("Free provisioning program, will try to launch the app: " + bundleToLaunch);

            injector.launch(bundleToLaunch, launchTimeout, cmdParams);
         }
      } else {
         throw new InternalException(null, "Should have AppIPhoneInjector in order to use launchViaKestrelXIOS9",
                 InternalException.INTERNAL_ERROR);
      }
   }

   /**
    * Polls every 100ms for up to about 3 seconds; it returns quietly if the app never comes to the
    * front.
    */
   private void waitForForeground(String bundleId) {
      // Wait for the launch to end
      long maxTimeout = System.currentTimeMillis() + 3000L;
      do {
         ThreadUtils.sleep(100);
         if (bundleId.equals(getFrontmostBundleId())) {
            break;
         }
      } while (System.currentTimeMillis() < maxTimeout);
   }

   /**
    * A launch refused because the device is locked gets one unlock and one more launch. A second
    * lock failure propagates.
    */
   private void launchWithUnlock(String bundleId, CommandParams cmdParams, long launchTimeout,
                                 com.torlelin.device.ios.automation.IosDevice injector) {
      try {
         // First attempt
         injector.launch(bundleId, launchTimeout, cmdParams);
      } catch (LaunchFailedOnLockedDeviceException e) {
         try {
            _log.warn("Failed to launch due to locked device. Will try to unlock");
            unlockDevice3();
         } catch (InterruptedException | IOException e1) {
            String aep = "Failed to unlock the device after a failed launch";
            _log.warn(aep);
            throw new InternalException(null, aep, InternalException.DEVICE_INTERACTION);
         }
         // If unlocked, launch again
         injector.launch(bundleId, launchTimeout, cmdParams);
      }
   }

   private void validateLaunch(String bundleId, long launchTimeout) {
      if (bundleId == null || bundleId.isEmpty()) {
         String aep = "Failed to launch, bundle ID is null or empty";
         _log.debug(aep);
         throw new InternalException(null, aep, InternalException.USER_INPUT_ERROR);
      }

      if (launchTimeout <= 0) {
         String aep = "Failed to launch, timeout is too short";
         _log.debug(aep);
         throw new InternalException(null, aep, InternalException.INTERNAL_ERROR);
      }

      // dumpEnabled stands for iOS 9 or higher here; a null value throws rather than reporting
      // this error.
      if (!dumpEnabled) {
         String aep = "Failed to launch, iOS version must be 9 or higher";
         _log.debug(aep);
         throw new InternalException(null, aep, InternalException.INTERNAL_ERROR);
      }

      if (!hasController()) {
         String aep = "Failed to launch, the device should be on Full Control mode";
         _log.debug("Failed to launch,the device should be on Full Control mode");
         throw new InternalException(null, aep, InternalException.INTERNAL_ERROR);
      }
   }

   /**
    * Passes if either the frontmost bundle id matches, or the process name found for the bundle
    * matches the UI automation's frontmost process. It throws only when the name is known and
    * differs.
    */
   private void verifyFrontMostApp(String bundleId) {
      String frontMost = getFrontmostBundleId();

      if (!bundleId.equals(frontMost)) {
         // Frontmost app isn't the same as the bundle to launch.
         Pair<String, String> fileNameBundleIdPair = findBundleIdAndName(bundleId);

         if (fileNameBundleIdPair != null) {
            final String bundleName = fileNameBundleIdPair.getValue();
            if (bundleName != null) {
               if (!bundleName.equals(((AppIPhoneInjector)this.getInjector()).getUiAutomation().getFrontmostProcessName())) {
                  // Failed to launch the app
                  String aep = "Failed to launch, " +
                          " the front most application after launch is: " + frontMost;
                  _log.debug("Failed to launch, the front most application after launch is: " + frontMost);
                  throw new InternalException(null, aep, InternalException.INTERNAL_ERROR);
               }
            }
         }
      }
   }

   public boolean goToHomeScreen() {
      // Sends HOME at most once and reports whether SpringBoard is now frontmost.
      boolean result = "com.apple.springboard".equals(getFrontmostBundleId());
      if (!result) {
         sendKey("{HOME}", null, -1, false, -1, -1);
         result = "com.apple.springboard".equals(getFrontmostBundleId());
      }
      return result;
   }

   protected abstract boolean unlockDevice3() throws InterruptedException, IOException;

   private void checkDebugEnabled(String packageName) {
      // Checked only from 9.0. A remote app that is not listed passes, because only a matching
      // entry is checked. Locally, findAppInfo is dereferenced directly.
      if (isVersionAtLeast(9.0)) {
         if (!deviceInfo.isRemote()) {
            if (!AppLauncher.getInstance(getDeviceInfo().getSerialNumber()).findAppInfo(packageName).isDebug()) {
               throw new InternalException( null, "Can not launch application that is not debug enabled.",
                       InternalException.OPERATION_FAILURE);
            }
         } else {
           for (IosApplicationInfo ai : getRemoteApplications(deviceInfo)) {
             if (ai.getBundleId().equals( packageName)) {
               if (!ai.isDebug()) {
                  throw new InternalException( null, "Can not launch application that is not debug enabled.",
                          InternalException.OPERATION_FAILURE);
               }
               break;
             }
           }
         }
      }
   }

   /**
    * Uninstalls an app using the device specific implementation.
    * 
    * @param packageName
    *          the bundle id of the app to uninstall
    */
	  @Override
	  public boolean uninstallApp(String packageName,boolean toUninstallAll) {
		    boolean result = false;

		    try{
		    	applicationClose(packageName);
		    } catch(Exception e){
		    	
		    }
		    
		    if (packageName != null && packageName.startsWith("cloud:")) {
		      result = uninstallResolvedApp(resolveCloudApplication(packageName),false);
		    }
		    else {
		      if (deviceInfo.isRemote()){
		            IosDevicesService mobileDeviceService = null;
		            try {
		                String[] parts = deviceInfo.getAgentHostPort().split(":");
		                int timeout = 30 * 1000;
		                int port = Integer.parseInt(parts[1]);
		                mobileDeviceService = AgentManagementClientFactory.createIosService(parts[0], port, timeout, deviceInfo.isAgentSecured());
		                mobileDeviceService.uninstallApplication(packageName,deviceInfo.getSerialNumber());
		              } finally {
		                if (mobileDeviceService != null) {
		                  AgentManagementClientFactory.closeClient(mobileDeviceService);
		                }
		              }
		            result = true;
		        } else {
		          String pkg = null;
		          try{
		            // pkg records whether the app was found. An uninstall error is rethrown only
		            // when it was found; otherwise it is logged and true is still returned.
		            pkg = com.torlelin.device.ios.DeviceUtils.findInstalledApplication(deviceInfo.getSerialNumber(),packageName);
		            if (pkg == null) {
		              // When there is no exact match, an installed bundle ending with the given id
		              // is tried. The warning refers to that as free provisioning.
		              String match = findApplicationBySuffix(packageName); 
		              if (match != null) {
		                packageName = match;
		                _log.warn("Free provisioning program, will try to uninstall the app: " + packageName);
		                pkg = com.torlelin.device.ios.DeviceUtils.findInstalledApplication(deviceInfo.getSerialNumber(), packageName);
		              }
		            }
		            if (packageName!=null) {
		              com.torlelin.device.ios.DeviceUtils.uninstallApplication(packageName, deviceInfo.getSerialNumber());
		            } else {
		              _log.warn("Got null value for uninstalling, will continue without unInstalling");
		            }
		          } catch(Exception e){
		            // We failed to uninstall the package.
		            // We shall still return true
		            if (pkg != null) {//if it's still installed but failed to uninstall
		              throw e;
		            } else {
		              _log.error("Application "+packageName+" could not be found on iOS device #"+deviceInfo.getSerialNumber()+". An attempt to nevertheless uninstall it has failed.",e);
		            }

		          }
		          result = true;
		        }

		    }
		    return result;
		  }

	  


}
