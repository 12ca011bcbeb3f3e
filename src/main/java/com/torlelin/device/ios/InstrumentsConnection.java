/*
 * Manages one instruments session per device. A static synchronized cache hands out one open
 * connection per device id and replaces closed ones, and each instance wraps a handle created
 * through ExperideviceLibrary. Most device operations take a fair ReentrantLock, check the closed
 * flag and make one library call, and many close the connection when that call throws, so later
 * calls fail with IllegalStateException. Process queries fetch a keyed-archive plist, parse it
 * with dd-plist into IosProcess objects sorted by pid, and the kill helpers choose pids from that
 * list. Resource usage arrives through a callback that stores the latest sample for
 * takeResourceUsage and verifyResourceUsageFresh.
 */
package com.torlelin.device.ios;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.device.DeviceNeedsRecoveryException;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.ThreadUtils;
import com.torlelin.utils.concurrent.TaskExecutor;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class InstrumentsConnection {
   /**
    * Starting value of currentProcessName.
    */
   public static final String SPRINGBOARD_BUNDLE_ID = "com.apple.springboard";

   /**
    * Package-visible so ConnectionMonitor and ConnectionWatcher log through the same logger.
    */
   static Logger _log = Logger.getLogger(InstrumentsConnection.class);

   /**
    * Passed to every ExperideviceLibrary call; the constructor sets it from the pointer that
    * create_instruments writes out.
    */
   ExperideviceLibrary.experi_instruments_t instrumentsHandle;
   /**
    * Set by startInstruments, and only after run_instruments has succeeded.
    */
   MessageHandler outputCallback;
   String deviceId;
   /**
    * Fair, so waiting threads acquire it in arrival order. It is reentrant, so close() and
    * getRunningProcesses() can run while the caller already holds it, as startInstruments does.
    */
   private ReentrantLock lock = new ReentrantLock(true);
   /**
    * Never reset once true; getConnection replaces a closed instance instead of reopening it.
    */
   AtomicBoolean closed = new AtomicBoolean(false);
   /**
    * Becomes true only after run_instruments succeeds. It blocks a second startInstruments and
    * decides whether close() cleans the handle.
    */
   private boolean initialized = false;
   private String currentBundleId = null;
   private String currentProcessName = SPRINGBOARD_BUNDLE_ID;
   /**
    * Read once when the class loads and passed to create_instruments as 1 or 0.
    */
   private static final int debugEnabled = Boolean.parseBoolean(
      AppConfiguration.getInstance().getProperty("ios.debug.instruments.connection")) ? 1 : 0;

   /**
    * Compared against 8.0 and 9.0 to choose the mode calls and which background task monitors the
    * connection.
    */
   private final double deviceVersion;
   /**
    * Kept in a field so the callback stays reachable while the library holds it, since JNA does
    * not keep callbacks alive itself. Non-null means monitoring is on.
    */
   private ExperideviceLibrary.on_resource_usage_message resourceUsageCallback;

   /**
    * Touched only by the static synchronized methods, so the class lock guards it.
    */
   private static Map<String, InstrumentsConnection> cache = new HashMap<>();

   /**
    * For a matching key, BundleNameMap uses the rest of the lowercased key as a bundle id and the
    * property value as its display name.
    */
   public static final String WHITELIST_PREFIX = "ios.app.notification.whitelist.";
   /**
    * BlockedBundleSet blocks the bundle id formed by the rest of each matching key; the property
    * value is not used.
    */
   public static final String BLACKLIST_PREFIX = "ios.app.notification.blacklist.";

   /**
    * Display names for bundle ids, keyed by lowercased bundle id.
    * It is static and thread safe.
    */
   static final Map<String, String> displayNames = new ConcurrentHashMap<>(new BundleNameMap());

   /**
    * Bundle ids (lowercased) that should never be reported.
    * It is static and thread safe.
    */
   static final Set<String> blacklistedBundles = Collections.synchronizedSet(new BlockedBundleSet());


   /**
    * Static synchronized, so two threads cannot build two connections for one device. It throws
    * DeviceInRebootException during the reboot phase. If the constructor throws, the cache is left
    * unchanged.
    */
   public static synchronized InstrumentsConnection getConnection(String deviceId) {
      if (DeviceUtils.isInRebootPhase(deviceId)) {
         String errorMessage = "InstrumentsConnectionWrapper::getInstrumentsConnection() was called when device is in reboot phase. rejecting the call.";
         _log.error(errorMessage);
         throw new DeviceInRebootException(errorMessage);
      }
      InstrumentsConnection ret = cache.get(deviceId);
      // A closed entry is treated like a missing one and overwritten.
      if (ret == null || ret.isClosed()) {
         ret = new InstrumentsConnection(deviceId);
         cache.put(deviceId, ret);
      }
      return ret;
   }

   public static synchronized void releaseConnection(String deviceId) {
      // The entry is removed before closing, so the next getConnection builds a fresh instance. An
      // unknown id is a no-op.
      InstrumentsConnection conn = cache.remove(deviceId);
      if (conn != null) {
         conn.close();
      }
   }

   public synchronized String getCurrentBundleId() {
      return currentBundleId;
   }

   public void setCurrentBundleId(String bundleId) {
      // Null or empty is still stored below; it only causes a warning and a logged stack trace.
      if (bundleId == null || bundleId.isEmpty()) {
         _log.warn("setCurrentBundleID for null or empty string.");
         // log the caller's stack trace
         try {
            // Throwing and catching a new Exception captures the current stack, so the log shows
            // who passed the bad id.
            throw new Exception();
         } catch (Exception e) {
            _log.warn(e);
         }
      }

      synchronized (this) {
         currentBundleId = bundleId;
      }
   }

   public synchronized String getCurrentProcessName() {
      return currentProcessName;
   }

   public synchronized void setCurrentProcessName(String processName) {
      currentProcessName = processName;
   }

   /**
    * Fails before a handle exists: IllegalStateException if development mode cannot be set up, or
    * RuntimeException with the code if create_instruments returns non-zero.
    */
   private InstrumentsConnection(String deviceId) {
      this.deviceId = deviceId;
      if (!DeviceUtils.setupDevelopmentMode(deviceId)) {
         throw new IllegalStateException("Could not setup development mode on device " + deviceId);
      }
      PointerByReference dtServiceHubHandlePointer = new PointerByReference();
      callback = new InstrumentsCallback(this);
      int ret = ExperideviceLibrary.create_instruments(deviceId, debugEnabled, callback, dtServiceHubHandlePointer);
      if (ret != 0) {
         throw new RuntimeException("Instruments connection error: " + ret);
      }
      instrumentsHandle = new ExperideviceLibrary.experi_instruments_t(dtServiceHubHandlePointer.getValue());
      deviceVersion = DeviceUtils.getOsVersion(deviceId);

      // enable xcode 6 mode
      if (DeviceUtils.isVersionAtLeast(deviceVersion, 8.0)) {
         ExperideviceLibrary.enable_xcode6_mode(instrumentsHandle);
         ExperideviceLibrary.enable_ios8_mode(instrumentsHandle);
      }
      // Enable or disable the dtservicehub auto restart option as configured.
      boolean dtservicehubAutoRestart = "true".equals(AppConfiguration.getInstance().getProperty("dtservicehub.auto.restart"));
      if (dtservicehubAutoRestart) { 
         ExperideviceLibrary.enable_restart_dtservicehub(instrumentsHandle);
      } else {
         ExperideviceLibrary.disable_restart_dtservicehub(instrumentsHandle);
      }
      _log.info("created instruments connection handle for " + deviceId);
      // From 9.0 on, monitoring starts here with ConnectionMonitor, which closes the connection
      // when monitoring ends. Older devices get a ConnectionWatcher from startInstruments instead.
      if (DeviceUtils.isVersionAtLeast(deviceVersion, 9.0)) {
         ExperideviceLibrary.enable_xcode6_mode(instrumentsHandle);
         ExperideviceLibrary.enable_ios8_mode(instrumentsHandle);
         // monitor the connection in the background
         TaskExecutor.getInstance().submit("Instruments for " + deviceId, new ConnectionMonitor(this));
         _log.info("started monitoring instruments connection handle for " + deviceId);
      }
   }

   public boolean isClosed() {
      return closed.get();
   }

   /**
    * Idempotent: getAndSet lets only the first caller past, and later calls return at once.
    * Calling it from inside locked methods is fine because the lock is reentrant.
    */
   public void close() {
      lock.lock();
      try {
         if (closed.getAndSet(true)) {
            return;
         }
         // short pause before cleaning the handle
         if (!initialized && !DeviceUtils.isVersionAtLeast(deviceVersion, 9.0)) {
            ThreadUtils.sleep(1000);
            _log.info("cleaning instruments connection handle for " + deviceId);
            ExperideviceLibrary.clean_instruments(instrumentsHandle);
         }
      } finally {
         lock.unlock();
      }
   }

   public boolean isInitialized() {
      return initialized;
   }

   private void checkClosed() {
      if (isClosed()) {
         throw new IllegalStateException("This connection to [" + deviceId + "] has already been closed.");
      }
   }

   /**
    * Does not throw. Failures, including checkClosed's exception on a closed connection, are
    * caught, logged, and then close() is called.
    */
   public void sendAutomationCommand(String command) {
      lock.lock();
      try {
         checkClosed();
         ExperideviceLibrary.enqueue_automation_command(instrumentsHandle, command);
      } catch (Throwable e) {
         _log.warn(e.getMessage(), e);
         close();
      } finally {
         lock.unlock();
      }
   }

   private InstrumentsCallback callback;

   /**
    * Allowed once per connection. It kills leftover test and splashboardd processes, runs
    * instruments, and retries once after 2000 ms on a non-zero code. A second failure closes the
    * connection and throws.
    */
   public void startInstruments(String bundlePath, String bundleId, MessageHandler outputCallback) {
      lock.lock();
      try {
         checkClosed();
         if (initialized) {
            throw new IllegalStateException("This connection has already been started.");
         }
         if (outputCallback == null) {
            throw new RuntimeException("Output call back can not be null.");
         }
         // These calls lock the same lock again, which the reentrant lock allows.
         killTestProcesses();
         killSplashBoardProcesses();
         String appRootPath = DeviceUtils.getAppRootPath(deviceId, bundlePath);
         int ret;
         try {
            ret = ExperideviceLibrary.run_instruments(instrumentsHandle, bundlePath, bundleId, appRootPath);
         } catch (Throwable e) {
            _log.warn(e.getMessage(), e);
            close();
            // Rethrows after closing, so the caller sees the original error.
            throw e;
         }
         if (ret != 0) {
            int waitBeforeHandshake = 2000;
            _log.info("Call to run instruments failed with code " + ret + ". Will wait " + waitBeforeHandshake
               + " and try again.");
            ThreadUtils.sleep(waitBeforeHandshake);
            ret = ExperideviceLibrary.run_instruments(instrumentsHandle, bundlePath, bundleId, appRootPath);
            if (ret != 0) {
               close();
               throw new RuntimeException("Instruments creation error: " + ret);
            }
         }
         // Stays false after any failure above, which lets close() clean the handle on pre-9.0
         // devices.
         initialized = true;
         this.outputCallback = outputCallback;
         // Below 9.0, the modes are enabled after run_instruments, and a ConnectionWatcher is
         // started that closes the connection only if monitoring throws.
         if (!DeviceUtils.isVersionAtLeast(deviceVersion, 9.0)) {
            ExperideviceLibrary.enable_xcode6_mode(instrumentsHandle);
            ExperideviceLibrary.enable_ios8_mode(instrumentsHandle);
            // watch the connection and close it if monitoring fails
            TaskExecutor.getInstance().submit("Instruments for " + deviceId, new ConnectionWatcher((this)));
            _log.info("started monitoring instruments connection handle for " + deviceId);
         }
      } finally {
         lock.unlock();
      }
   }

   /**
    * Same log-and-close handling as sendAutomationCommand.
    */
   public void sendHome() {
      lock.lock();
      try {
         checkClosed();
         ExperideviceLibrary.send_home(instrumentsHandle);
      } catch (Throwable e) {
         _log.warn(e.getMessage(), e);
         close();
      } finally {
         lock.unlock();
      }
   }

   /**
    * Never returns null: a null pointer, a non-array plist or a parse error each give an empty
    * list. Otherwise the processes are sorted by ascending pid. An Error from the library closes
    * the connection and is rethrown.
    */
   public Collection<IosProcess> getRunningProcesses() {
      Collection<IosProcess> ret = null;
      Pointer stringPointer = null;
      lock.lock();
      try {
         checkClosed();
         try {
            stringPointer = ExperideviceLibrary.instrumens_get_running_processes(instrumentsHandle);
         } catch (Error e) {
            _log.warn(e.getMessage(), e);
            close();
            throw e;
         }
         if (stringPointer != null) {
            // The string is copied here, before finally frees the pointer.
            String stringVal = stringPointer.getString(0);
            try {
               NSObject plist = PropertyListParser.parse(stringVal.getBytes());
               if (plist instanceof NSArray) {
                  ret = parseProcessList((NSArray) plist);
               }
            } catch (Exception e) {
               _log.error("Error parsing plist.", e);
            }
         }
      } finally {
         if (stringPointer != null) {
            // Freed even when parsing fails, because the string was already copied.
            ExperideviceLibrary.experifree(stringPointer);
         }
         lock.unlock();
      }
      // Sorting runs after the lock is released; it only touches a local list.
      Collection<IosProcess> retCollection = sortProcesses(ret);
      _log.debug("Retrieved processes from " + deviceId + "\n" + StringUtils.join(retCollection.toArray(), '\n')); // TODO change to trace!!!!!!!!
      return retCollection;
   }

   /**
    * Callers treat results below 1 as "not running", as killApplication does. Any throwable closes
    * the connection and is rethrown.
    */
   public int getProcessIdForBundle(String bundleId) {
      lock.lock();
      try {
         checkClosed();
         return ExperideviceLibrary.processIdentifierForBundleIdentifier(instrumentsHandle, bundleId);
      } catch (Throwable e) {
         _log.warn(e.getMessage(), e);
         close();
         throw e;
      } finally {
         lock.unlock();
      }
   }

   //should look like:
   /*
      <bplist00Ô">
      <dict>
      <key>CF$UID</key>
      <integer>3</integer>
      </dict>
      <dict>
      <key>NS.objects</key>
      <array>
      <dict>
         <key>CF$UID</key>
         <integer>4</integer>
         </dict>
         </array>
         <key>$class</key>
         <dict>
         <key>CF$UID</key>
         <integer>2</integer>
         </dict>
         </dict>
         <dict>
         <key>$classes</key>
         <array>
         <string>NSArray</string>
         <string>NSObject</string>
         </array>
         <key>$classname</key>
         <string>NSArray</string>
         </dict>
         <dict>
         <key>NS.objects</key>
         <array>
         <dict>
         <key>CF$UID</key>
         <integer>5</integer>
         </dict>
         ...
   */
   private static Collection<IosProcess> parseProcessList(NSArray explorerOutput) {
      // Index 1 is read as a dict whose NS.objects entries are CF$UID references into the same
      // top-level array. Any other shape yields an empty list, and entries that do not resolve to
      // a process are skipped.
      Collection<IosProcess> processes = new LinkedList<IosProcess>();
      NSObject entries = explorerOutput.objectAtIndex(1);
      if (entries instanceof NSDictionary) {
         entries = ((NSDictionary) entries).get("NS.objects");
         if (entries instanceof NSArray) {
            NSArray array = (NSArray) entries;
            for (int i = 0; i < array.count(); i++) {
               IosProcess process = parseProcessEntry(explorerOutput, array.objectAtIndex(i));
               if (process != null) {
                  processes.add(process);
               }
            }
         }
      }
      return processes;
   }

   /**
    * Resolves one reference: for example, {CF$UID: 5} is parsed from explorerOutput element 5. It
    * returns null unless the entry is a dict with a numeric CF$UID.
    */
   private static IosProcess parseProcessEntry(NSArray explorerOutput, NSObject entryIdDict) {
      IosProcess process = null;
      if (entryIdDict instanceof NSDictionary) {
         entryIdDict = ((NSDictionary) entryIdDict).objectForKey("CF$UID");
         if (entryIdDict instanceof NSNumber) {
            NSObject entry = explorerOutput.objectAtIndex(((NSNumber) entryIdDict).intValue());
            process = parseProcess(explorerOutput, entry);
         }
      }
      return process;
   }

   /**
    * Copies into a new ArrayList before sorting, so the parsed collection is left as it was; null
    * becomes an empty list.
    */
   private static Collection<IosProcess> sortProcesses(Collection<IosProcess> originals) {
      Collection<IosProcess> ret;
      if (originals != null) {
         List<IosProcess> origList = new ArrayList<>(originals);
         Collections.sort(origList, new IosProcessPidComparator());
         ret = origList;
      } else {
         ret = new ArrayList<>(0);
      }
      return ret;
   }

   //this method is async so it's possible that the process, is not killed yet.
   public void killDebugServerProcesses() {
      // Walks the pid-sorted list. Each debugserver queues the one remembered before it, then
      // becomes the remembered one. XCTRunner and LaunchAgent clear the remembered one, so it is
      // spared. Example: debugserver 10, debugserver 12, XCTRunner 20, debugserver 21 kills only
      // 10.
      boolean killedAny = false;
      Collection<IosProcess> runningProcesses = getRunningProcesses();
      List<Integer> pids = new ArrayList<Integer>();
      if (runningProcesses != null) {
         IosProcess lastDebugServer = null;
         int lastXCTRunnerPID = 0;

         for (IosProcess process : runningProcesses) {
            if (process.name.equals("debugserver")) {
               if (lastDebugServer != null) {
                  pids.add(lastDebugServer.pid);
               }
               // A debugserver whose pid is exactly the last XCTRunner pid plus 1 is never
               // remembered, so it is never queued.
               if (process.pid != lastXCTRunnerPID + 1) {
                  lastDebugServer = process;
                  // else, lastDebugServer remains as it was
               }
            }
            switch (process.name) {
            case "XCTRunner":
               // Falls through, so XCTRunner also clears the remembered debugserver.
               lastXCTRunnerPID = process.pid;
               // fall through
            case "LaunchAgent":
               lastDebugServer = null;
               break;
            case "splashboardd":
               pids.add(process.pid);
               break;
            }
         }

         // The last remembered debugserver has nothing after it to queue it, so it is queued here.
         if (lastDebugServer != null) {
            pids.add(lastDebugServer.pid);
         }
         // If one kill throws, the connection closes and the remaining pids are left running.
         lock.lock();
         try {
            checkClosed();
            for (Integer integer : pids) {
               killProcessById(integer);
               killedAny = true;
            }
         } finally {
            lock.unlock();
         }
      }
      // Waits 500 ms only when at least one kill was issued.
      if (killedAny) {
         // some time for the process to be actually killed
         ThreadUtils.sleep(500);
      }
   }

   public void killSplashBoardProcesses() {
      boolean killedAny = false;
      Collection<IosProcess> runningProcesses = getRunningProcesses();
      List<Integer> pids = new ArrayList<Integer>();
      if (runningProcesses != null) {
         for (IosProcess process : runningProcesses) {
            // Matches only the exact name splashboardd.
            if (process.name.equals("splashboardd")) {
               pids.add(process.pid);
            }
         }
         lock.lock();
         try {
            checkClosed();
            for (Integer integer : pids) {
               killProcessById(integer);
               killedAny = true;
            }
         } finally {
            lock.unlock();
         }
      }
      if (killedAny) {
         // some time for the process to be actually killed
         ThreadUtils.sleep(500);
      }
   }

   public void killProcess(Integer pid) {
      // Only pids above 1 are killed; any other value is just logged.
      if (pid > 1) {
         killProcessById(pid);
      } else {
         _log.warn("Failed to kill pid: " + pid + ", Trying to kill procress with pid < 1 ");
      }
   }

   /**
    * Takes no lock itself. An Error closes the connection and is rethrown; checkClosed's exception
    * propagates unchanged.
    */
   private void killProcessById(Integer pid) {
      try {
         checkClosed();
         ExperideviceLibrary.killPid(instrumentsHandle, pid);
      } catch (Error e) {
         _log.warn(e.getMessage(), e);
         close();
         throw e;
      }
   }

   /**
    * Values below 1 return at once. Candidates are every debugserver in pid order, except one that
    * directly precedes a LaunchAgent.
    */
   public void trimDebugServers(int numToKeep) {
      if (numToKeep < 1) {
         return;
      }
      Collection<IosProcess> runningProcesses = getRunningProcesses();
      List<Integer> pids = new ArrayList<Integer>();
      if (runningProcesses != null) {
         IosProcess lastDebugServer = null;

         for (IosProcess process : runningProcesses) {
            if (process.name.equals("debugserver")) {
               if (lastDebugServer != null) {
                  pids.add(lastDebugServer.pid);
               }
               lastDebugServer = process;
            } else if (process.name.equals("LaunchAgent")) {
               lastDebugServer = null;
            }

         }

         if (lastDebugServer != null) {
            pids.add(lastDebugServer.pid);
         }
         lock.lock();
         try {
            checkClosed();
            // Kills only once candidates exceed numToKeep + 5, then trims down to numToKeep. With
            // numToKeep 2, 8 candidates kill the 6 lowest pids, while 7 kill nothing.
            if (pids.size() > (numToKeep + 5)) {
               int numToKill = pids.size() - numToKeep;
               // Sorted ascending, so the lowest pids are killed and the highest numToKeep
               // survive.
               Collections.sort(pids);
               for (int i = 0; i < numToKill; i++) {
                  Integer integer = pids.get(i);
                  killProcessById(integer);
               }

            }
         } finally {
            lock.unlock();
         }
      }
   }

   /**
    * Unlike the other kill helpers, it does not wait after killing.
    */
   public void killTestProcesses() {
      Collection<IosProcess> runningProcesses = getRunningProcesses();
      List<Integer> pids = new ArrayList<Integer>();
      if (runningProcesses != null) {
         for (IosProcess process : runningProcesses) {
            switch (process.name) {
            case "Paltiel":
            case "PaltielY":
            case "Cyder":
            case "ScriptAgent":
            case "XCTRunner":
            case "testmanagerd":
               pids.add(process.pid);
               break;
            }
         }
         lock.lock();
         try {
            checkClosed();
            for (Integer integer : pids) {
               _log.info("Killing process with pid: " + integer);
               killProcessById(integer);
            }
         } finally {
            lock.unlock();
         }
      }
   }

   /**
    * Reads a dict whose parallel NS.keys and NS.objects arrays hold CF$UID references into
    * retArray. Example: key {CF$UID: 7} with value {CF$UID: 8}, where retArray[7] is "pid" and
    * retArray[8] is 42, sets pid to 42.
    */
   private static IosProcess parseProcess(NSArray retArray, NSObject obj) {
      IosProcess ret = new IosProcess();
      boolean valid = false;
      if (obj instanceof NSDictionary) {
         NSDictionary dict = (NSDictionary) obj;
         NSObject objects = dict.objectForKey("NS.objects");
         NSObject keys = dict.objectForKey("NS.keys");
         if (objects instanceof NSArray && keys instanceof NSArray) {
            NSArray objectsArray = (NSArray) objects;
            NSArray keysArray = (NSArray) keys;
            // Every element must be a dict with a numeric CF$UID, and every key must resolve to an
            // NSString. Otherwise a cast throws, and getRunningProcesses logs it and returns an
            // empty list.
            for (int i = 0; i < keysArray.count(); i++) {
               NSObject keysDict = keysArray.objectAtIndex(i);
               NSObject objectsDict = objectsArray.objectAtIndex(i);
               keysDict = ((NSDictionary) keysDict).objectForKey("CF$UID");
               objectsDict = ((NSDictionary) objectsDict).objectForKey("CF$UID");
               String entryKey =
                  ((NSString) retArray.objectAtIndex(((NSNumber) keysDict).intValue())).getContent();
               NSObject entryValue = retArray.objectAtIndex(((NSNumber) objectsDict).intValue());
               if ("isApplication".equals(entryKey) && entryValue instanceof NSNumber) {
                  valid = true;
                  ret.app = ((NSNumber) entryValue).boolValue();
               } else if ("name".equals(entryKey) && entryValue instanceof NSString) {
                  valid = true;
                  ret.name = ((NSString) entryValue).getContent();
               } else if ("pid".equals(entryKey) && entryValue instanceof NSNumber) {
                  valid = true;
                  ret.pid = ((NSNumber) entryValue).intValue();
               } else if ("realAppName".equals(entryKey) && entryValue instanceof NSString) {
                  valid = true;
                  ret.path = ((NSString) entryValue).getContent();
               }
            }
         }
      }
      // A dict with no recognized key gives null, which parseProcessList skips; fields for keys
      // that are missing keep their defaults.
      return valid ? ret : null;
   }

   /**
    * Returns true only if a pid was found and killed and, 1 s later, the bundle lookup reports a
    * pid below 1. If no pid is found, it returns false.
    */
   public boolean killApplication(String bundleId) {
      int pid = getProcessIdForBundle(bundleId);
      if (pid < 1) {
         // Maybe this is a path rather than a bundle. we will try to check if any running application points toward this directory
         String rootPath = DeviceUtils.getAppRootPath(deviceId, bundleId);
         if (rootPath != null) {
            for (IosProcess process : getRunningProcesses()) {
               if (process.path != null && process.path.startsWith(rootPath)) {
                  pid = process.pid;
                  break;
               }
            }
         }
      }
      if (pid > 0) {
         killProcessById(pid);
         // give the process some time to actually go out
         ThreadUtils.sleep(1000);
         // did it work?
         return getProcessIdForBundle(bundleId) < 1;
      }
      return false;
   }

   public void killProcessesByName(String processName) {
      boolean killedAny = false;
      // Matching is exact and case-sensitive; it waits 500 ms after any kill.
      Collection<IosProcess> runningProcesses = getRunningProcesses();
      List<Integer> pids = new ArrayList<Integer>();
      if (runningProcesses != null) {
         for (IosProcess process : runningProcesses) {
            if (process.name.equals(processName)) {
               pids.add(process.pid);
            }
         }
         lock.lock();
         try {
            checkClosed();
            for (Integer integer : pids) {
               killProcessById(integer);
               killedAny = true;
            }
         } finally {
            lock.unlock();
         }
      }
      if (killedAny) {
         // some time for the process to be actually killed
         ThreadUtils.sleep(500);
      }
   }

   public void enableEnergySampling(int pid) {
      // The energy calls check the closed flag but take no lock and do not close on failure.
      checkClosed();
      _log.debug("enable energy sampling for ios device " + deviceId + " on pid " + pid);
      ExperideviceLibrary.enable_sampling_pid(instrumentsHandle, pid);
   }

   public String getEnergySample(int pid) {
      checkClosed();
      Pointer samplePointer = ExperideviceLibrary.sample_energy_attributes_of_pid(instrumentsHandle, pid);
      
      // A NULL pointer means no sample arrived, and it is reported as an InternalException.
      if (samplePointer == Pointer.NULL) {
         throw new InternalException(null, "Didn't get a sample for pid " + pid + " from device " + deviceId, InternalException.INTERNAL_ERROR);
      }
      String sample = samplePointer.getString(0);
      // Freed only after the string is copied.
      ExperideviceLibrary.experifree(samplePointer);
      _log.trace("got energy sample for ios device " + deviceId + " on pid " + pid + ", sample:\n" + sample);
      return sample;
   }

   public void disableEnergySampling(int pid) {
      checkClosed();
      _log.debug("disable energy sampling for ios device " + deviceId + " on pid " + pid);
      ExperideviceLibrary.disable_sampling_pid(instrumentsHandle, pid);
   }

   /**
    * Written by the callback thread; takeResourceUsage hands it out and clears it.
    */
   private ResourceUsageSample lastResourceUsage = null;
   /**
    * Time of the latest sample, or of the start call before the first one; null while not
    * monitoring.
    */
   private Date lastResourceUsageTime = null;

   /**
    * Restarts monitoring if it is already on. It blocks up to 10 s for the first sample; a timeout
    * or interrupt is only logged, and the method returns anyway.
    */
   public synchronized void startResourceUsageMonitoring() {
      if (isResourceUsageMonitoring()) {
         stopResourceUsageMonitoring();
      }
      // A capacity of 1 plus the flag means only the first message adds to the queue; a second add
      // on the full queue would throw IllegalStateException.
      final BlockingQueue<Object> firstSampleQueue = new LinkedBlockingQueue<>(1);
      final AtomicBoolean firstSampleFound = new AtomicBoolean(false);
      resourceUsageCallback = stringPointerToSample -> {
         String sample = stringPointerToSample.getString(0);
         try {
            _log.trace("Got resource usage message from " + deviceId);
            // Each message replaces the previous sample, stamped with the time it was received.
            lastResourceUsage = new ResourceUsageSample(Calendar.getInstance().getTime(), sample);
            lastResourceUsageTime = lastResourceUsage.time;
            if (!firstSampleFound.getAndSet(true)) {
               firstSampleQueue.add(new Object()); // the first resource_usage message unblocks the startResourceUsageMonitoring method
            }
         } catch (Throwable t) {
            // Errors are caught so they do not propagate out of the callback into the library's
            // thread.
            _log.error("There was an error while processing data for resource usage of iOS device " + deviceId, t);
         }
      };
      checkClosed();
      ExperideviceLibrary.start_resource_usage_info(instrumentsHandle, resourceUsageCallback);
      // Baseline, so verifyResourceUsageFresh measures from the start until the first sample
      // arrives.
      lastResourceUsageTime = Calendar.getInstance().getTime();
      Object polledResult = null;
      try {
         _log.debug("Waiting for first resource_usage message");
         polledResult = firstSampleQueue.poll(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
         _log.warn("Interrupted while waiting for first resource_usage message", e);
      }
      if (polledResult == null) {
         _log.error("We still didn't get the first resource_usage message! This probably means getCounter will fail.");
      }
   }

   /**
    * No-op when not monitoring. With the last sample at t=0 s, a check at t=11 s throws a recovery
    * exception requesting a reboot, while t=9 s passes.
    */
   public void verifyResourceUsageFresh() {
      if (resourceUsageCallback == null || lastResourceUsageTime == null) {
         return;
      }
      Calendar oldestPossibleSampleTime = Calendar.getInstance();
      oldestPossibleSampleTime.add(Calendar.SECOND, -10);
      if (lastResourceUsageTime.before(oldestPossibleSampleTime.getTime())) {
         throw new DeviceNeedsRecoveryException(DeviceNeedsRecoveryException.DeviceRecoveryMethod.Reboot,
            "Instruments connection to DTServiceHub seems to be unstable. This state prevents some resource usage monitoring capabilities, and may cause other unexpected behaviours.");
      }
   }

   /**
    * On a closed connection checkClosed throws, and nothing changes. Otherwise it clears the
    * callback and timestamp, which turns monitoring off and stops the freshness checks;
    * lastResourceUsage stays for takeResourceUsage.
    */
   public synchronized void stopResourceUsageMonitoring() {
      checkClosed();
      ExperideviceLibrary.stop_resource_usage_info(instrumentsHandle);
      resourceUsageCallback = null;
      lastResourceUsageTime = null;
   }

   public boolean isResourceUsageMonitoring() {
      return resourceUsageCallback != null;
   }

   /**
    * Each sample is returned once, as a clone, and then cleared, so later calls return null until
    * the next message. If cloning fails, it returns null and leaves the sample in place.
    */
   public ResourceUsageSample takeResourceUsage() {
      if (lastResourceUsage == null) {
         return null;
      }
      ResourceUsageSample ret = null;
      try {
         ret = (ResourceUsageSample) lastResourceUsage.clone();
      } catch (CloneNotSupportedException ignored) {
         return null;
      }
      lastResourceUsage = null;
      return ret;
   }
}
