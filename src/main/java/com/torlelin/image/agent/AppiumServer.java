/*
 * Runs a Restlet HTTP server that serves WebDriver-style routes under /wd/hub plus an XML-RPC
 * endpoint, and keeps one ChromeDriver service per device. initialize builds the component and its
 * routes; runServer initializes lazily and then starts the component; setPort clears the
 * initialized flag so the next start rebuilds on the new port; shutDownWebServer stops the
 * component and every ChromeDriver service. All route handlers receive the same sessionHandlers
 * and sessionTargets maps, so state written by one handler is visible to the others.
 */
package com.torlelin.image.agent;

import com.torlelin.config.ProductConfig;
import com.torlelin.device.android.ChromeBrowserDriver;
import com.torlelin.image.agent.appium.backend.commands.CommandFactory;
import com.torlelin.image.agent.appium.backend.commands.DriverCommand;
import com.torlelin.image.agent.appium.handlers.BaseHandler;
import com.torlelin.image.agent.appium.handlers.CreateSessionHandler;
import com.torlelin.image.agent.appium.handlers.DeleteSessionHandler;
import com.torlelin.image.agent.appium.handlers.GetSessionsHandler;
import com.torlelin.image.agent.appium.handlers.OsInfoHandler;
import com.torlelin.image.agent.appium.handlers.UnknownCommandHandler;
import com.torlelin.imagestudio.AppUtils;
import com.torlelin.imagestudio.model.FileUtils;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.utils.OperatingSystemUtil;
import com.torlelin.utils.TempFileManager;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.restlet.Component;
import org.restlet.data.Protocol;
import org.restlet.routing.Router;

public class AppiumServer implements AgentWebServer {

  public static final String JSONWP_SESSION_PREFIX = "clientID:jsonwp:version=1.00:";
  private static Logger _log = Logger.getLogger(AppiumServer.class.getName());
  private static final String WD_HUB_PATH = "/wd/hub";
  private int port;
  private Component restletComponent;
  private ConcurrentHashMap<String, CommandFactory> sessionHandlers;
  private ConcurrentHashMap<String, String> sessionTargets;
  /**
   * Static, keyed by device id, and holds only services that started; each new AppiumServer
   * replaces it with an empty map.
   */
  private static ConcurrentHashMap<String, ChromeDriverService> chromeDriverServices;
  private boolean running = false;
  private boolean initialized = false;

  public AppiumServer() {
    sessionHandlers = new ConcurrentHashMap<String, CommandFactory>();
    sessionTargets = new ConcurrentHashMap<String, String>();
    chromeDriverServices = new ConcurrentHashMap<String, ChromeDriverService>();
  }

  /**
   * Gives each device its own driver file name: colons in the suffix become underscores, then on
   * OS X the suffix is appended to the whole name and elsewhere it is inserted before the last
   * extension. For example "chromedriver.exe" with "a:b" gives "chromedriver_a_b.exe"; off OS X a
   * name without a dot gives "chromedriver_a_b." because the extension is empty.
   */
  private static String buildDriverFileName(String driverPath, String driverVersion) {
    String driverVersionAblaSafe = driverVersion.replace(':', '_');
    if (OperatingSystemUtil.isOsx()) {
      return driverPath + "_" + driverVersionAblaSafe;
    }
    String baseName = StringUtils.substringBeforeLast(driverPath, ".");
    String ext = StringUtils.substringAfterLast(driverPath, ".");
    return baseName + "_" + driverVersionAblaSafe + "." + ext;
  }

  private static void killDriverProcesses(String driverPath) {
    AppUtils.killAllTasks(driverPath);
  }

  /**
   * In mac grid mode the driver at versionOverride is copied to the headless dir; otherwise the
   * project's configured driver path is copied to the product dir. Any failure while copying or
   * starting is logged and null is returned.
   */
  private static ChromeDriverService installChromeDriver(String deviceId) {
    ChromeDriverService ans = null;
    String versionToUse = null;
    File toDir = null;
    if (ProductConfig.macGridMode) {
      versionToUse = ProductConfig.versionOverride;
      toDir = TempFileManager.getInstance().getHeadlessDir();

    } else {
      String driverPath = ProjectModel.getInstance().getProject().getChromeDriverPath();
      versionToUse = driverPath;
      toDir = TempFileManager.getInstance().getProductDir();
    }
    try {
      File f = new File(versionToUse);

      // each device gets its own copy of the driver
      String driverFileName = buildDriverFileName(f.getName(), deviceId);
      // Processes running under this per-device name are killed before the copy replaces the file.
      killDriverProcesses(driverFileName);

      File driverFile = new File(toDir, driverFileName);
      FileUtils.copyFile(f, driverFile);
      if (OperatingSystemUtil.isOsx()) {
        driverFile.setExecutable(true);
      }

      ans = ChromeBrowserDriver.startService(driverFile.getAbsolutePath());
    } catch (Exception e1) {
      _log.error("Could not copy chrome driver service to temp location", e1);
    }
    return ans;
  }

  private static void stopChromeDriver(String udid) {
    // remove returns the service to just one caller, so concurrent calls stop a given service at
    // most once.
    ChromeDriverService service = chromeDriverServices.remove(udid);
    if (service != null) {
      service.stop();
    }
  }

  public static void stopAllChromeDrivers() {
    // Iterating the keys of a ConcurrentHashMap tolerates the removals that stopChromeDriver makes
    // during the loop.
    for (String udid : chromeDriverServices.keySet()) {
      stopChromeDriver(udid);
    }
  }

  /**
   * The check, lock and second check make two threads asking for the same device install the
   * driver only once. A failed install returns null and is not cached, so the next call tries
   * again.
   */
  public static ChromeDriverService getChromeDriver(String deviceId) {
    if (!chromeDriverServices.containsKey(deviceId)) {
      synchronized (AppiumServer.class) {
        if (chromeDriverServices.containsKey(deviceId)) {
          return chromeDriverServices.get(deviceId);
        }
        ChromeDriverService svc = installChromeDriver(deviceId);
        if (svc != null) {
          chromeDriverServices.put(deviceId, svc);
        }
        return svc;
      }
    }
    return chromeDriverServices.get(deviceId);
  }

  @Override
  public void initialize(int port) {
    this.port = port;

    this.restletComponent = new Component();
    // SilentLogService keeps the component from logging any request.
    this.restletComponent.setLogService(new SilentLogService(this));
    this.restletComponent.getServers().add(Protocol.HTTP, this.port);
    AppiumRouter appiumRouter = new AppiumRouter(this, this.restletComponent.getContext().createChildContext());
    // Attaching at the empty path puts the router at the root, so each route template below
    // carries the full /wd/hub prefix.
    this.restletComponent.getDefaultHost().attach("", appiumRouter);
    attachAppiumRoutes(appiumRouter);
    attachXmlRpc(appiumRouter);

    initialized = true;
  }

  private void attachXmlRpc(Router appiumRouter) {
    appiumRouter.attach("/xmlrpc", new XmlRpcRestlet());
  }

  @Override
  public boolean runServer() {
    // Returns true at once when already running; a start failure is logged and false is returned
    // with running still false.
    if (!running) {
      try {
        if (!initialized) {
          initialize(getPort());
        }
        this.restletComponent.start();
        running = true;
      } catch (Exception e) {
        _log.error("Could not start APPIUM Server", e);
      }
    }

    return running;
  }

  @Override
  public int getPort() {
    return port;
  }

  @Override
  public void setPort(int portNumber) {
    // The next runServer rebuilds the component on the new port; a server that is already running
    // keeps the old port until it is shut down and started again.
    initialized = false;
    this.port = portNumber;
  }

  @Override
  public String toString() {

    if (!running) {
      return "Stopped";
    }

    StringBuilder ans = new StringBuilder();
    ans.append("Running ");

    return ans.toString();
  }

  @Override
  public void shutDownWebServer() {
    if (running) {
      try {
        running = false;
        this.restletComponent.stop();
        // A later runServer then builds a new component instead of reusing the stopped one.
        initialized = false;
        stopAllChromeDrivers();

      } catch (Exception e) {
        _log.error("Could not stop APPIUM Server", e);
      }
    }
  }

  @Override
  public boolean isRunning() {
    return running;
  }

  private void attachAppiumRoutes(Router appiumRouter) {

    // Every DriverCommand with a URL gets its own route under /wd/hub, even when several share a
    // path, because AppiumTemplateRoute scores a route zero unless the request's HTTP method
    // matches that route's command. newSession and quit get dedicated create and delete handlers.
    for (DriverCommand cmd : DriverCommand.values()) {
      if (cmd.urlInfo == null || cmd.urlInfo.getUrl() == null) {
        continue;
      }
      String cmdName = cmd.driverCommandName;
      if ("newSession".equals(cmdName)) {
        appiumRouter.attach(WD_HUB_PATH + cmd.urlInfo.getUrl(), new CreateSessionHandler(sessionHandlers, sessionTargets, cmd));
      } else if ("quit".equals(cmdName)) {
        appiumRouter.attach(WD_HUB_PATH + cmd.urlInfo.getUrl(), new DeleteSessionHandler(sessionHandlers, sessionTargets, cmd));
      } else {
        appiumRouter.attach(WD_HUB_PATH + cmd.urlInfo.getUrl(), new BaseHandler(sessionHandlers, sessionTargets, cmd));
      }
    }

    // These routes pass a null command, so AppiumTemplateRoute does not check the HTTP method and
    // any method matches.
    appiumRouter.attach(WD_HUB_PATH + "/status", new OsInfoHandler(sessionHandlers, sessionTargets, null));
    appiumRouter.attach(WD_HUB_PATH + "/sessions", new GetSessionsHandler(sessionHandlers, sessionTargets, null));

    // The session path is registered both with and without a trailing slash so that either form
    // reaches the unknown-command handler.
    appiumRouter.attach(WD_HUB_PATH + "/session/{sessionId}/", new UnknownCommandHandler(sessionHandlers, sessionTargets, null));
    appiumRouter.attach(WD_HUB_PATH + "/session/{sessionId}", new UnknownCommandHandler(sessionHandlers, sessionTargets, null));
    appiumRouter.attach(WD_HUB_PATH + "/", new UnknownCommandHandler(sessionHandlers, sessionTargets, null));
  }
}
