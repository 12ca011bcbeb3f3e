/*
 * Wraps adb invocations for Android device work: building adb command lines, installing,
 * uninstalling and listing packages, finding and killing processes, reading the foreground app and
 * the OS version, and picking free ports. Most methods delegate to an AdbExecutor and turn its
 * output text into values. They catch failures and return null, empty or default values rather
 * than throwing. Caller-supplied names pass through quoteForShell before they reach the device
 * shell. The mutable shared state is the local MD5 cache and the list of ports handed out by
 * allocateFreePort.
 */
package com.torlelin.device.android;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.device.instrumentation.android.InstrumentationUtils;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.NullProgressListener;
import com.torlelin.utils.OperatingSystemUtil;
import com.torlelin.utils.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jsystem.utils.FileUtils;

import org.apache.log4j.Logger;

/**
 * Utility methods for Android devices.
 */

public class AndroidDeviceUtils
{
	/**
	 * Marker looked for inside an install failure reason, so that installApk can append a hint to
	 * it.
	 */
	public static final String DOWNGRADE_ERROR = "INSTALL_FAILED_VERSION_DOWNGRADE";
	/**
	 * Five minutes, which bounds the retry loop in findUnusedPortOnDevice.
	 */
	public final static long   TIMEOUT         = 5 * 60 * 1000L;

	private static Logger      _log            = Logger.getLogger(AndroidDeviceUtils.class);
	
	private static final long SHORT_TIMEOUT = 1000 * 60;
	private static final String[] FORWARD_CLEAR_ARGS = new String[] { "forward", "--remove-all" };
    private static final long INSTALL_TIMEOUT = 1000 * 60 * 4;
    /**
     * Holds the local jar's MD5 after the first successful computation and stays null after a
     * failure, so the next call tries again.
     */
    private static String uiAutomatorMd5Cache = null;
    private static String UIAUTOMATOR_JAR_NAME = "UIAutomator.jar";
    private static String UIAUTOMATOR_APK_NAME = "uiautomator.test.apk";
    private static final String DEVICE_TMP_DIR = "/data/local/tmp/";
    
	/**
	 * Puts the adb path first, then -s and the serial when a serial is given, then the arguments;
	 * serial X with shell ls gives adb -s X shell ls. The process runs in adb's own directory, and
	 * only the first argument and the first output line are logged.
	 */
	public static String runAdb(String serial, long timeout, String... arguments) {	  
		File file = new File(getAdbPath());
		
		String[] command = null;
		if(serial == null || serial.isEmpty()) {
			command = new String[arguments.length + 1];
			System.arraycopy(arguments, 0, command, 1, arguments.length);
			command[0] = getAdbPath();
			_log.debug("Execute: " + command[1]);
		} else {
			command = new String[arguments.length + 3];
			System.arraycopy(arguments, 0, command, 3, arguments.length);
			command[0] = getAdbPath();
			command[1] = "-s";
			command[2] = serial;
			
			_log.debug("Execute: " + command[3]);
		}
		
		String result = InstrumentationUtils.runCommand(file.getParentFile(), timeout, command).result;

		if(result == null || result.trim().isEmpty()) {
			_log.debug("Execute Done.");
		} else {
			_log.debug("Execute Done: " + result.trim().split("\n")[0]);

		}
		
		return result;
	}
	
	/**
	 * Builds the command the same way as runAdb, but uses the caller's adb path instead of the
	 * configured one.
	 */
	public static String runAdbForDevice(String adbPath, String serial, long timeout, String... arguments) {

        File file = new File(adbPath);
        
        String[] command = null;
        if(serial == null || serial.isEmpty()) {
        	command = new String[arguments.length + 1];
        	System.arraycopy(arguments, 0, command, 1, arguments.length);
            command[0] = adbPath;
        	_log.debug("Execute: " + command[1]);

        } else {
            command = new String[arguments.length + 3];
            System.arraycopy(arguments, 0, command, 3, arguments.length);
            command[0] = adbPath;
            command[1] = "-s";
            command[2] = serial;
        	_log.debug("Execute: " + command[3]);
        }
        String result = InstrumentationUtils.runCommand(file.getParentFile(), timeout, command).result;
        
        if(result == null || result.trim().isEmpty()) {
        	_log.debug("Execute Done.");
        } else {
        	_log.debug("Execute Done: " + result.trim().split("\n")[0]);

        }
        
        return result;
    }
    
    public static String getLocalUiAutomatorMd5() {
        if (uiAutomatorMd5Cache != null) {
            return uiAutomatorMd5Cache;
        }
        
        File jar = new File(new File(new File(System.getProperty("user.dir"), "bin"), "adb"), UIAUTOMATOR_JAR_NAME);
        
        try {
            uiAutomatorMd5Cache = FileUtils.getMD5(jar);
        } catch (Exception aE) {
            return null;
        }

        return uiAutomatorMd5Cache;
    }

    /**
     * Runs md5 on the pushed jar with a one-second timeout and keeps the first
     * whitespace-separated token, dropping a single leading zero. Returns null when the command
     * throws.
     */
    public static String getDeviceUiAutomatorMd5(AdbExecutor aExecutor) {

        String result = null;

        try {
            String out = aExecutor.executeWithTimeoutAndListener(1000L, NullProgressListener.getInstance(), "shell", "md5", DEVICE_TMP_DIR + UIAUTOMATOR_JAR_NAME);
            result = out.split("\\s+")[0];

            if (result.startsWith("0")) {
                result = result.substring(1);
            }
        } catch (Exception aE) {
            _log.error("Can't run uiautomator md5 on the device", aE);
        }

        return result;
    }

    /**
     * Returns a host port whose number does not appear in the device's netstat output. With
     * checkNextAdjacentPorts, the next two numbers must be absent as well. It retries until
     * TIMEOUT elapses and then throws InternalException.
     */
    public static int findUnusedPortOnDevice(AdbExecutor aExecutor, boolean checkNextAdjacentPorts) {
        
        int findPort = -1;
        String out = null;
        long startTime = System.currentTimeMillis();
        
        do {
            // The netstat output is fetched once and reused on later passes; it is fetched again
            // only while it is still null after an IOException.
            if (out == null) {
                try {
                out = aExecutor.executeWithTimeoutAndListener(30000L, NullProgressListener.getInstance(), "shell", "netstat", "-an");
                } catch (Exception aE) {
                    // the executor may throw an undeclared IOException; anything else is passed on
                    if (!(aE instanceof IOException)) {
                        throw aE;
                    }
                    _log.error("Exception caught", aE);
                }
            }

            try {
                // If this throws, findPort keeps its previous value, which is -1 on the first
                // pass.
                findPort = findFreePort();
            } catch (Exception ex) {
                _log.warn("cannot find free port", ex);
            }

            // The match is by substring over the whole netstat text, so 5037 is also rejected when
            // 15037 appears anywhere.
            if(out != null && !out.contains(String.valueOf(findPort))){
                if(!checkNextAdjacentPorts) {
                    return findPort;
                } else {
                    if (!out.contains(String.valueOf(findPort+1)) &&
                            !out.contains(String.valueOf(findPort+2))) {
                        return findPort;
                    }
                }
            }

        } while (System.currentTimeMillis() - startTime < TIMEOUT);
        
        throw new InternalException(null, "findFreePort operation got timed-out", InternalException.OPERATION_FAILURE);
    }

    /**
     * Binding port 0 lets the OS pick an unused local port; the socket is closed on return, so the
     * number is not held.
     */
    public static int findFreePort() throws IOException {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        return port;
    }
    
    /**
     * Returns true when the grep output is non-empty. An IOException counts as not running, and
     * other exceptions propagate.
     */
    public static boolean isProcessRunning(AdbExecutor aAdbExecutor, String aProcessName, DeviceBase aDevice) {
        String result = "";
        try {
            result = listProcesses(aAdbExecutor, aProcessName, aDevice);
        } catch (Exception aE) {
            // the executor may throw an undeclared IOException; anything else is passed on
            if (!(aE instanceof IOException)) {
                throw aE;
            }
            return false;
        }

        return !result.isEmpty();
    }

    /**
     * The ps flag -e is passed only when the device reports itself available; otherwise an empty
     * string goes in that position. The output is filtered by grep in the device shell.
     */
    private static String listProcesses(AdbExecutor aAdbExecutor, String aProcessName, DeviceBase aDevice) {
        return aAdbExecutor.executeWithTimeout(120000L,
                "shell", "ps", aDevice.isAvailable() ? "-e " : "", "|", "grep", quoteForShell(aProcessName));
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' so the shell reads
     * it literally; it's becomes 'it'\''s'. Null is returned as null.
     */
    private static String quoteForShell(String aValue) {
        if (aValue == null) {
            return null;
        }
        return "'" + aValue.replace("'", "'\\''") + "'";
    }

    /**
     * Takes the PID as the second whitespace token of the ps output, which comes from the first
     * matching line. It kills that PID, waits 300 ms, then runs am kill on the package. Any
     * failure, including a non-numeric PID, is only logged and skips the remaining steps.
     */
    public static void killUiAutomatorProcess(AdbExecutor aExecutor, String aPkgName, DeviceBase aDevice) {

        try {
            String currentUiAutomatorProcess = listProcesses(aExecutor, aPkgName, aDevice);

            _log.info("found uiautomator process - " + currentUiAutomatorProcess);

            int pid = -1;
            if (currentUiAutomatorProcess != null && !currentUiAutomatorProcess.isEmpty()){
                String[] split = currentUiAutomatorProcess.split("\\s+");
                if(split != null && split.length>2) {
                    pid = Integer.parseInt(split[1]);
                    _log.info("old uiautomator process is " + pid);
                    if (pid > 0) {
                        aExecutor.execute("shell", "kill", split[1]);
                        ThreadUtils.sleep(300);
                    }
                }
            }
        
            aExecutor.execute("shell", "am", "kill", quoteForShell(aPkgName));
            
        } catch (Exception aE) {
            _log.error("Failed to kill package " + aPkgName, aE);
        }
    }
    
    /**
     * Returns null on success and an error text otherwise. aKeepData adds -d and -r, and a null
     * timeout means INSTALL_TIMEOUT (four minutes).
     */
    public static String installApk(AdbExecutor aExecutor, String aRemotePath, boolean aKeepData, Long aInstallTimeout) {

        try {
            long timeout = aInstallTimeout == null ? INSTALL_TIMEOUT : aInstallTimeout;
            String result;
            
            if (aKeepData) {
                result = aExecutor.executeWithTimeout(timeout, "install", "-d", "-r", aRemotePath);
            } else {
                result = aExecutor.executeWithTimeout(timeout, "install", aRemotePath);
            }

            if (result == null) {
                return "Failed to install application";
            }
            
            if (result.contains("Success")) {
                return null;
            }
            
            // For example, "Failure [INSTALL_FAILED_VERSION_DOWNGRADE]" yields that reason with
            // the downgrade hint appended.
            Matcher m = Pattern.compile("Failure\\s+\\[(.*)\\]").matcher(result);
            if (m.find()) {
                String errorType = m.group(1);

                if (errorType.contains(DOWNGRADE_ERROR)) {
                    errorType += ". Version downgrade is allowed on debuggable packages only.";
                }
                
                _log.error("Got error when trying to install apk: " + errorType );
                return errorType;
            }
            
            return "Failed to install application";
            
        } catch (Exception aE) {
            _log.error("Exception caught when trying to install apk: ", aE);
            return "Failed to install application " + aE.getMessage();
        }
    }
    
    /**
     * Returns the raw pm output, or a failure text if the command throws; deleteData false adds -k
     * so the data is kept.
     */
    public static String uninstallApp(AdbExecutor executor, String packageName, boolean deleteData) {
        //if there is "/" in the name, take only the prefix
        if (packageName != null && packageName.contains("/")) {
          // For example, com.example/.Main becomes com.example.
          packageName = packageName.split("/")[0];
        }
        
        String dataDeletionParameter = "";
        if (!deleteData) {
            dataDeletionParameter = "-k ";
        }
        
        String cmd = "pm uninstall " + dataDeletionParameter + quoteForShell(packageName);
        
        try {
            String ans = executor.executeWithTimeout(SHORT_TIMEOUT, "shell", cmd);
    
            return ans;
        } catch (Exception e) {
            _log.debug("adb shell pm uninstall command " + cmd + " failed", e);
            return "Failed to uninstall application " + e.getMessage();
        }
    }
    
    /**
     * Returns null when the command fails and a possibly partial list when parsing fails;
     * includeSystem false adds -3.
     */
    public static List<String> listInstalledPackages(AdbExecutor executor, boolean includeSystem) {
        String ans;
        try {
            if (includeSystem) {
                ans = executor.executeWithTimeout(10 * 1000L, "shell", "pm", "list", "packages", "-f");
            } else {
                ans = executor.executeWithTimeout(10 * 1000L, "shell", "pm", "list", "packages", "-f", "-3");
            }
        } catch (Exception e) {
            _log.error("Exception caught", e);
            return null;
        }
        
        List<String> installPackages = new ArrayList<>();
        
        try {
            // Entries look like package:/path/base.apk=com.app. Pieces that do not start with / or
            // lack = are skipped. The name is the text after the last =, and paths ending in
            // test-1.apk are excluded.
            String[] lines = ans.split("package:");
            
            for (String line: lines) {
                if (!line.startsWith("/") || (line.indexOf('=') < 0)) {
                    continue;
                }
                
                String[] split = line.split("=");
                if (!split[0].endsWith("test-1.apk")) {
                    split = line.split("=");
                    installPackages.add(split[split.length-1].trim());
                }
            }
            
        } catch (Exception e) {
            _log.error("Exception caught", e);
        }
        
        return installPackages;
    }
    
      
    /**
     * Manual check that prints the third-party packages of one device through a BasicAdbExecutor.
     */
    public static void main(String[] args) {
        List<String> packages = 
                listInstalledPackages(new BasicAdbExecutor("0112cde72a7ac86c", 
                        "C:\\workspace\\sample-project\\agent-impl\\bin\\adb\\adb.exe"), false);
        
        System.out.println("Number of apps found: " + packages.size());
        for (String pkg: packages) {
            System.out.println("App: " + pkg);
        }
    }
    
    /**
     * activity must be non-null; com.app/.Main gives com.app, and a value without / is returned
     * unchanged.
     */
    public static String stripActivityName(String activity) {
    	if(activity.contains("/")) {
    		return activity.split(Pattern.quote("/"))[0];
    	} else {
    		return activity;    		
    	}
    }
    
    /**
     * Returns the component named in the window manager's mCurrentFocus entry, or an empty string
     * on any failure, including output without {.
     */
    public static String getForegroundApp(AdbExecutor aAdbExecutor) {
        String infoStr = "";
        String app = "";
        try {
        	// Makes up to two attempts with a 300 ms timeout and a 50 ms pause between them.
        	for(int i = 0; i < 2; i++) {
                infoStr = aAdbExecutor.executeWithTimeout (300L, "shell", "dumpsys", "window", "windows","|", "grep", "mCurrentFocus");
                if(!infoStr.contains("grep: not found") || !infoStr.equals("")) {
                	break;
                }
                
                Thread.sleep(50);
			}
			
			// Fallback used when the grep output has no closing brace. It reads the full window
			// dump and rebuilds the mCurrentFocus entry, joining the following lines until one
			// contains }.
			if(!infoStr.contains("}")) {
				infoStr = "";
				boolean foundStart = false;
				ArrayList<String> lines = new ArrayList<>(Arrays.asList
		                (aAdbExecutor.executeWithTimeout (300L, "shell", "dumpsys", "window", "windows").split("\n")));
		        
		        for (String s : lines)
		        {
		        	String line = s;
		        	if(foundStart) {
		        		if(s.contains("}")) {
		        			line = s.substring(0, s.indexOf('}'));
		        			foundStart = false;
		        		}
		        		
		        		infoStr += line.trim();
		        	}
		        	
		        	if(line.trim().startsWith("mCurrentFocus")) {
		        		infoStr = line.trim();
		        		if (!line.contains("}")) {
		        			foundStart = true;
		        		}
		        		
		        	}
		        }
			}
            // For example, mCurrentFocus=Window{a1 u0 com.app/.Main} gives com.app/.Main. The text
            // after the first { is split on spaces, and the first token containing } is cut just
            // before it.
            String parts[] = infoStr.split(Pattern.quote("{"));
            if(parts.length > 1) {
            	ArrayList<String> lines = new ArrayList<>(Arrays.asList
		                (parts[1].split(" ")));
		        for(String s : lines) {
		        	if(s.contains("}")) {
		        		app = s.substring(0, s.indexOf("}"));
		        		break;
		        	}
		        }
		        
		        _log.debug("app=" + app);
            
            } else {
            	// This exception is caught below and logged, so the caller still gets an empty
            	// string.
            	throw new InternalException(null, "Expected { is not found in focused app string: " + infoStr, 
                        InternalException.INTERNAL_ERROR);
            }
            
        }
        catch (Exception e) {
            _log.error("Failed to get current app data", e);
        }
        return app;
    }
    
    /**
     * Keeps only major.minor: 7.1.2 gives 7.1, and a W in the minor part is removed, so 4.4W gives
     * 4.4. A string without a dot goes to parseOsVersionParts, and a non-numeric pair falls back
     * to parsing the first part alone.
     */
    public static double parseOsVersion(String aVersionString) {
        
        double version = 0.0;
        String[] versionParts = aVersionString.split("\\.");
        
        if (versionParts.length > 1) {
            try {
                if(versionParts[1].toLowerCase().contains("w")) {
                	versionParts[1] = versionParts[1].replaceAll("[Ww]", "");
                }
				version = Double.valueOf(versionParts[0] + "." + versionParts[1]);
            } catch (NumberFormatException e) {
                version = parseVersionNumber(versionParts);
            }
        } else {
            version = parseOsVersionParts(versionParts);
        }
        
        return version;
    }

    /**
     * Resolved against the process working directory, under bin/adb.
     */
    public static File getUiAutomatorJarFile() {
        return new File(new File(new File(System.getProperty("user.dir"), "bin"), "adb"), UIAUTOMATOR_JAR_NAME);
    }

    public static File getUiAutomatorApkFile() {
        return new File(new File(new File(System.getProperty("user.dir"), "bin"), "adb"), UIAUTOMATOR_APK_NAME);
    }

	/**
	 * Asks the forwarder for a mapping to aPort and rethrows any failure wrapped in a
	 * RuntimeException.
	 */
	public static InetSocketAddress getForwardedAddress(PortForwarder aForwarder, int aPort, String aProtocol) {
	    
	    InetSocketAddress address;
        try {
            address = aForwarder.forward(-1, aPort, aProtocol);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
	    
	    _log.info("will use " + aProtocol + " port: " + address);
	    
	    return address;
	}
	
	/**
	 * On macOS this is the binary with no extension; every other system gets the .exe name, both
	 * under bin/adb/chrome-driver.
	 */
	public static String getChromeDriverPath() {
	    File binDir = new File(AppConfiguration.getApplicationBaseDir(), "bin");
	    File adbDir = new File(binDir, "adb");
	    if (OperatingSystemUtil.isOsx()) {
	        return adbDir.getAbsolutePath() + "/chrome-driver/experi_chromedriver"; 
	    }
	    return adbDir.getAbsolutePath() + "/chrome-driver/experi_chromedriver.exe"; 
	}

	public static String getAdbPath() {
        File binDir = new File(AppConfiguration.getApplicationBaseDir(), "bin");
        File adbDir = new File(binDir, "adb");
        
        if (OperatingSystemUtil.isOsx()) {
            return adbDir.getAbsolutePath() + File.separator + "adb";
        }

        return adbDir.getAbsolutePath() + File.separator + "adb.exe"; 
    }

	/**
	 * Polls the release property up to three times, 500 ms apart, and then parses it. A null
	 * device or a missing property gives 4.2, and exceptions are rethrown as InternalException.
	 */
	public static double getDeviceOsVersion(AndroidDevice device) {
        
        double deviceVersion = 0.0;
        try {

            for(int i = 0; i < 3; i++) {
                // retry for at most 1.5 seconds until the version property is available
                if(device != null && device.getProperty(AndroidProp.VERSION_RELEASE.get()) != null) {
                    break;
                } else {
                    ThreadUtils.sleep(500);
                }
            }
            
            if (device != null && device.getProperty(AndroidProp.VERSION_RELEASE.get()) != null) {
                deviceVersion = parseOsVersion(device.getProperty(AndroidProp.VERSION_RELEASE.get()));
            } else {
                deviceVersion = 4.2;
                _log.error("Could not identify device version will assume 4.2");
            }
        } catch (Exception e) {
            throw new InternalException(e, "Failed to get Android OS version", InternalException.DEVICE_INTERACTION);
        }
        return deviceVersion;
    }
	
    /**
     * NMR1 gives 7.05. A letter from L to Z maps to 4.5 plus its distance from L, so M gives 5.5
     * and N gives 6.5. Anything else is parsed as a number.
     */
    private static double parseOsVersionParts(String[] aVersion) {
        
        double firstVersionCounter = 4.5,
               nmr1VersionCounter = 7.05,
               currentVersion;
        
        String deviceVersion = aVersion[0];
        
        char firstVersionLetter = 'L',
             lastVersionLetter = 'Z';
        
        Map<String, Double> versions = new HashMap<>();
        
        if (deviceVersion.equals("NMR1")){
            return  nmr1VersionCounter;
        }
        
        if(deviceVersion.matches("[L-Z]+\\.?")){
            
            while (firstVersionLetter <= lastVersionLetter) {
                versions.put(Character.toString(firstVersionLetter), firstVersionCounter);
                firstVersionLetter++;
                firstVersionCounter++;
            }
            
            currentVersion = versions.get(deviceVersion);
        } else {
            currentVersion = parseVersionNumber(aVersion);
        }
        
        return currentVersion;
    }

    /**
     * Parses the first part as a double and falls back to 4.4 when it is not numeric.
     */
    private static double parseVersionNumber(String[] aVersion) {
        
        double currentVersion = 0.0;
        
        try {
            currentVersion = Double.valueOf(aVersion[0]);
        } catch (Exception ex) {
            _log.warn("Failed to get version " + currentVersion, ex);
            currentVersion = 4.4;
            _log.warn("Will assume device version 4.4");
        }
        
        return currentVersion;
    }

	/**
	 * Ports already handed out by allocateFreePort; access happens only inside that synchronized
	 * method.
	 */
	private static List<Integer> allocatedPorts = new ArrayList<Integer>();
	
	/**
	 * Keeps binding port 0 until the OS returns a number not yet in allocatedPorts, then records
	 * and returns it, so repeated calls get distinct numbers. A bind failure becomes an
	 * InternalException.
	 */
	public static synchronized Integer allocateFreePort() {
	    Integer port = 0;
	    try {
	        while (true) {
	        
	        try (ServerSocket socket = new ServerSocket(0)) {
	            port = socket.getLocalPort();
	            if (allocatedPorts.contains(port)) {
	                _log.debug("the port " + port + " is already busy, will try again");
	            } else {
	                allocatedPorts.add(port);
	                break;
	            }
	        }
	        }
	    } catch (IOException e) {
	        String message = "Can not found free port";
	        _log.error(message, e);
	        throw new InternalException(e, message, InternalException.INTERNAL_ERROR);
	    }
	    return port;
	}
	
	/**
	 * Runs adb forward --remove-all with no serial and only logs a failure.
	 */
	public static void clearAdbForwarding() {
	    try {
	        runAdbForDevice(getAdbPath(), null, 0, FORWARD_CLEAR_ARGS);
        } catch (Exception aE) {
            _log.warn("Failed to clear adb forwarding", aE);
        }
	}
	
	/**
	 * Defaults to 11.1 when the command returns null or has no =; versionName=3.2.1 parses to 3.2.
	 */
	public static double getAppVersion(String app, AdbExecutor adbExecutor){
	    double ver = 11.1;
	    String ans = adbExecutor.executeWithTimeout(2000L,"shell", "dumpsys", "package", quoteForShell(app), "|", "grep", "versionName");
	    if(ans!=null){
	        String[] split = ans.split("=");
	    	// Expects output like "versionName=1.2.3" and parses major.minor from the text after the first '='.
	    	if (split.length > 1) {
	    	    ver = parseOsVersion(split[1].trim());
	    	}
	    } 
	    return ver;
	}
	
	/**
	 * Returns true only when the instrumentation list mentions com.torlelin.uiautomator.test.
	 */
	public static boolean isUiAutomatorInstalled(AdbExecutor adbExecutor){
	    String ans = adbExecutor.executeWithTimeout(2000L,"shell", "pm", "list", "instrumentation");
        
        return ans!=null && ans.contains("com.torlelin.uiautomator.test") ? true : false;
    }	
	
	/**
	 * An IOException from the executor is logged; any other exception propagates.
	 */
	public static void forceStopApp(String aAppName, AdbExecutor aAdbExecutor) {
        try {
            aAdbExecutor.execute("shell", "am", "force-stop", quoteForShell(aAppName));
        } catch (Exception aE) {
            // the executor may throw an undeclared IOException; anything else is passed on
            if (!(aE instanceof IOException)) {
                throw aE;
            }
            _log.error("Failed to stop " + aAppName, aE);
        }
    }

    /**
     * Handles errors the same way as forceStopApp, with a 1.5-second limit on pm clear.
     */
    public static void clearAppData(AdbExecutor aAdbExecutor, String aAppName) {
        try {
            aAdbExecutor.executeWithTimeout(1500L, "shell", "pm", "clear", quoteForShell(aAppName));
        } catch (Exception aE) {
            // the executor may throw an undeclared IOException; anything else is passed on
            if (!(aE instanceof IOException)) {
                throw aE;
            }
            _log.error("Failed to clear " + aAppName +" state", aE);
        }
    }
    
    /**
     * Reads the boot property through the device first and falls back to getprop over the shell.
     * Returns true only when the value trims to 1, and false for a null device.
     */
    public static boolean isBootCompleted(AndroidDevice device) {
        if (device == null) {
            return false;
        }
        
        String bootMode = "";
        
        try {
            bootMode = device.getSystemProperty(AndroidSystemProp.BOOT_MODE_COMPLETE.get());
        } catch (Exception aE) {
            _log.trace("Failed to get idevice's boot mode", aE);
            
            try {
                bootMode = device.executeShell("getprop sys.boot_completed", 10000);
            } catch (Exception aE2) {
                _log.warn("Failed to get device's boot mode via adb", aE);
            }
        }
        
        return bootMode != null && bootMode.trim().equals("1");
    }
}
