package com.torlelin.device.instrumentation.android;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.OperatingSystemUtil;
import com.torlelin.utils.TempFileManager;
import com.torlelin.utils.concurrent.TaskExecutor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class InstrumentationUtils {
	/**
	 * Matched as a plain substring of the aapt xmltree manifest dump by containsInstService, so an
	 * occurrence in any element counts.
	 */
	public static final String INST_SERVICE_CLASS = "com.experience.android.InstService";
	/**
	 * Compared for exact equality with the first android:name found after the first receiver
	 * element, in hasCameraReceiver.
	 */
	public static final String MOCK_RECEIVER_CLASS = "com.mock.ImR";
	private static final String CAMERA_PERMISSION = "android.permission.CAMERA";
	private static final String WRITE_STORAGE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";
	private static final String INTERNET_PERMISSION = "android.permission.INTERNET";
	private static Logger _log = Logger.getLogger(InstrumentationUtils.class);
	public static String TEST_SUFFIX = ".test";

	/**
	 * Resolved from the JVM's working directory, so every bin/adb tool path built from it depends
	 * on where the process was started.
	 */
	public static File getApplicationBaseDir() {
		return new File(System.getProperty("user.dir"));
	}
	
	/**
	 * Created on demand under the configuration location; the two directory getters below follow
	 * the same pattern.
	 */
	public static File getApkDir() {
		File res = new File(AppConfiguration.getConfigurationFile(), "apk");
		if (!res.exists()) {
			res.mkdirs();
		}
		return res;
	}

	public static File getAltApkDir() {
		File res = new File(AppConfiguration.getStorageDirectory(), "apk");
		if (!res.exists()) {
			res.mkdirs();
		}
		return res;
	}

	public static File getOriginalApksDir() {
		File res = new File(AppConfiguration.getConfigurationFile(), "original-apks");
		if (!res.exists()) {
			res.mkdirs();
		}
		return res;
	}

	/**
	 * Only Windows gets the ".exe" name.
	 */
	public static File getJavaExecutable() {
		// Points at the JRE running this code, so apktool is launched with that same Java.
		File javaHome = new File(System.getProperty("java.home"), "bin");
		if (OperatingSystemUtil.isWindows()) {
			return new File(javaHome, "java.exe");
		} else{
			return new File(javaHome, "java");
		}
	}

	/**
	 * bin/adb/apt holds both apktool.jar and aapt, so that directory also serves as the working
	 * directory for the apktool and aapt runs below.
	 */
	public static File getApktoolJar() {
		return new File(new File(
				new File(new File(getApplicationBaseDir(), "bin"), "adb"),
				"apt"), "apktool.jar");
	}

	public static File getApktoolFile() {
		return getApktoolJar();
	}

	
	public static File getMockZip(){
		return new File(new File(new File(getApplicationBaseDir(), "bin"), "adb"), "mock.zip");
	}

	public static File getAaptExecutable() {
		File res = new File(new File(new File(getApplicationBaseDir(), "bin"),
				"adb"), "apt");
		if (OperatingSystemUtil.isWindows()) {
			return new File(res, "aapt.exe");
		} else {
			return new File(res, "aapt");
		}
	}

	public static File getTagFile() {
		return new File(new File(
				new File(getApplicationBaseDir(), "bin"), "adb"), "a.tag");

	}

	public static File getDataOutFile() {

		return new File(new File(
				new File(getApplicationBaseDir(), "bin"), "adb"), "data.out");
	
	}

	/**
	 * A timeout of 0 or less schedules no killer, and the inherited environment is used unchanged.
	 */
	public static ProcessResult runCommand(File workingDir, long timeout,
			String... args) {
		return runCommandWithEnv(workingDir, timeout, Collections
				.<String, String> emptyMap(), args);
	}

	/**
	 * Starts the process, then blocks while reading its merged output as UTF-8 until end of
	 * stream; it never waits for the exit code, so callers that need it call res.process.waitFor()
	 * afterwards.
	 */
	public static ProcessResult runCommandWithEnv(File workingDir,
			long timeout, Map<String, String> environment, String... args) {
		try {
			ProcessResult res = new ProcessResult();
			ProcessBuilder pb = new ProcessBuilder(args);
			pb.directory(workingDir);
			// Entries are added on top of the inherited environment, so a key such as PATH
			// replaces the parent's value instead of being appended to it.
			pb.environment().putAll(environment);
			// With stderr merged into stdout, one reader drains both streams, and result holds
			// them interleaved.
			pb.redirectErrorStream(true);
			res.process = pb.start();
			// The killer is scheduled before reading starts, so a process that runs past the
			// timeout is handed to ProcessKiller while this thread is still blocked reading.
			if (timeout > 0) {
				TaskExecutor.getInstance().schedule("Kill process after " + timeout,
						new ProcessKiller(res.process), timeout,
						TimeUnit.MILLISECONDS);
			}
			StringBuilder outputBuilder = new StringBuilder();
			BufferedReader br = new BufferedReader(new InputStreamReader(res.process.getInputStream(), "UTF-8"));
			String line = null;
			while ((line = br.readLine()) != null) {
				// readLine drops line terminators, so each line is joined again with \n, and
				// non-empty output always ends with \n.
				outputBuilder.append(line).append("\n");
			}
			br.close();
			res.result = outputBuilder.toString();
			return res;
		} catch (Throwable t) {
			// Any failure, including a checked IOException from start, leaves this method
			// unchecked.
			throw sneakyThrow(t);
		}
	}

	/**
	 * Returns false instead of throwing when decoding, finding or copying the icon fails.
	 */
	public static boolean copyApplicationIcon(File apk, File target) {
		try {
			extractEntry(apk, getIconPath(apk), target);
			return true;
		} catch (Exception e1) {
			_log.warn("failed to delete directory.", e1);
			return false;
		}
	}
	
	/**
	 * FileOutputStream creates or truncates dst, and one transferFrom call copies from offset 0
	 * for the source's current size.
	 */
	private static void copyFile(File src, File dst) {
		try {
			FileChannel srcChannel = null, dstChannel = null;
			try {
				srcChannel = new FileInputStream(src).getChannel();
				dstChannel = new FileOutputStream(dst).getChannel();
				dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
			} finally {
				if (srcChannel != null) {
					srcChannel.close();
				}
				if (dstChannel != null) {
					dstChannel.close();
				}
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Decodes the whole APK into a temp directory, finds entry inside it, copies it to target, and
	 * deletes the decoded tree in finally whether or not the copy worked.
	 */
	private static File extractEntry(File apk, String entry, File target) {
		File decodedDir = null;

		try {
			decodedDir = decompileApk(apk, true, false, false, false); 
			File extractedIcon = new File(decodedDir, entry);
			// When the exact relative path is not a file, findFileInDir searches one component at
			// a time and allows partial name matches.
			if (!extractedIcon.isFile()) {
				extractedIcon = findFileInDir(entry, decodedDir);
			}
			copyFile(extractedIcon, target);

			return extractedIcon;
		} finally{
			try {
				FileUtils.deleteDirectory(decodedDir);
			} catch (IOException e) {
				_log.warn("failed to delete directory.", e);
			}
		}
	}

	/**
	 * Returns a file in given path.
	 * Each component of the path is searched separately; a component may also
	 * match only part of an entry name.
	 * 
	 * @param path separated by '|' or '/'
	 */
	private static File findFileInDir(String path, File dir) {
		
		// A null or missing directory ends the search on that branch.
		if (dir == null || !dir.exists()){
			return null;
		}
		
		// An empty remaining path means every component has matched, so the file or directory
		// reached so far is the answer; this ends the recursion.
		if (path == null || path.isEmpty()) {
			return dir;
		}
		
		// Limit 2 splits off only the first component; e.g. res/drawable-hdpi/icon.png gives res
		// and drawable-hdpi/icon.png.
		String[] components = path.split("[\\|/]", 2);
		
		// first try the component as an exact entry name
		File candidate = new File(dir, components[0]);
		if (candidate.exists()) {
			String tail;
			if (components.length > 1) {
				tail = components[1];
			} else {
				tail = "";
			}
			
			// A dead end below an exact match does not stop the search; control falls through to
			// the partial matches below.
			candidate = findFileInDir(tail, candidate);
			if (candidate != null && candidate.exists()) {
				return candidate;
			}
		} 
		
		// otherwise try every entry whose name contains the component
		for (String comp : dir.list()) {
			// Substring match: the component drawable-hdpi accepts an entry named
			// drawable-hdpi-v4. Entries are tried in dir.list() order, and the first one whose
			// remaining path resolves wins.
			if (comp.contains(components[0])) {
				candidate = new File(dir, comp);
				if (candidate.exists()) {
					candidate = findFileInDir(components[1], candidate);
					if (candidate != null && candidate.exists()) {
						return candidate;
					}
				} 
			}
		}

		return null;
	}

	/**
	 * Runs aapt d badging and returns the icon path declared for the highest density.
	 */
	private static String getIconPath(File apk) {
		ProcessResult res = runCommand(getApktoolFile().getParentFile(), 0,
				getAaptExecutable().getAbsolutePath(), "d", "badging", apk.getAbsolutePath());
		Map<Integer, String> density = new LinkedHashMap<Integer, String>();
		// Matches lines such as application-icon-240:'res/drawable-hdpi/icon.png', capturing the
		// density and the quoted path.
		Pattern ptn = Pattern.compile("^\\s*application-icon-([0-9]+):'(.*)'");
		String[] lines = res.result.split("\n");
		for (String a : lines) {
			Matcher m =	ptn.matcher(a);
			if (m.find()) {
				// A repeated density keeps the path from its later line.
				density.put(Integer.valueOf(m.group(1)), m.group(2));
			}
		}
		Integer bdensity = null;
		// Keeps the largest key: for densities 160 and 240, 240 wins whatever their line order.
		// With no icon lines, bdensity stays null and the map lookup returns null.
		for (Integer d : density.keySet()) {
			if (bdensity != null && bdensity >= d){
				continue;
			}
			bdensity = d;
		}
		return density.get(bdensity);
	}
	
	/**
	 * Builds an apktool d command line; the caller owns the returned temp directory and must
	 * delete it, as extractEntry does.
	 */
	public static File decompileApk(File sourceApk, boolean decodeResources, boolean forceOverwrite, boolean resourceOnly, boolean noRaw) {
		try {
			// The directory name includes System.nanoTime() so that it varies between calls.
			File res = TempFileManager.getInstance().createTempDirectory("temp", Long.toString(System.nanoTime()), null);
			_log.debug("decompile dir: " + res);
			List<String> args = new ArrayList<String>();
			args.add(getJavaExecutable().getAbsolutePath());
			args.add("-jar");
			args.add(getApktoolJar().getAbsolutePath());
			args.add("d");
			// Optional flags are added only when their parameter is true: forceOverwrite adds -m,
			// decodeResources adds -s and resourceOnly adds -r.
			if (forceOverwrite){
				args.add("-m");
			}
			if (decodeResources) {
				args.add("-s");
			}
			if (resourceOnly) {
				args.add("-r");
			}				
			// -f, and -p with the aapt directory, are always passed, then -o with the temp
			// directory; the APK path goes last.
			args.add("-f");
			args.add("-p");
			args.add(getAaptExecutable().getParentFile().getAbsolutePath());
			args.add("-o");
			args.add(res.getAbsolutePath());
			args.add(sourceApk.getAbsolutePath());
			try {
				ProcessResult gres = runCommand(getApktoolJar().getParentFile(), 0, args.toArray(new String[0]));

				// runCommand has already read all output, and waitFor then gives the exit code; a
				// non-zero exit logs the tool output and fails.
				if (gres.process.waitFor() != 0) {
					_log.error(gres.result);
					throw new IOException("Process Failed");
				}
			} finally{
				// Runs whether or not apktool succeeded.
				TempFileManager.deleteTempFiles("APKTOOL", null);
			}
			return res;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Rebuilds an APK from a decoded directory into a temp file with prefix app and suffix .apk,
	 * taken from findOrCreateTempFile, and returns that file.
	 */
	public static File buildApk(File sourceApk, boolean decodeResources) {
		try {
			File tmpApk = TempFileManager.getInstance().findOrCreateTempFile("app", ".apk", 
					null, true);
			_log.info("apk tmp: " + tmpApk);		
			Map<String, String> environment = new HashMap<String, String>();
			
			// On macOS, ./ is put first on PATH, so tools in the working directory bin/adb/apt are
			// found by name.
			if (OperatingSystemUtil.isOsx()){
				String osxPath = System.getenv("PATH");
				environment.put("PATH", "./:" + osxPath);
			}
			
			try {
				ProcessResult gres;
				// With decodeResources, a single build is run with both sourceApk and tmpApk as
				// trailing arguments, and only its exit code is checked below.
				if (decodeResources){
					gres = runCommandWithEnv(getApktoolJar().getParentFile(), 0,environment,
						getJavaExecutable().getAbsolutePath(), "-jar", getApktoolFile().getAbsolutePath(), "b",  "-p", getAaptExecutable().getParentFile().getAbsolutePath(), "-o", tmpApk.getAbsolutePath(), sourceApk.getAbsolutePath(), tmpApk.getAbsolutePath());
				} else {
					// Without decodeResources, the build first runs with -f and -d; if that exits
					// non-zero it is run again without those flags, and the second result is the
					// one checked below.
					gres = runCommandWithEnv(getApktoolJar().getParentFile(), 0,environment,
						getJavaExecutable().getAbsolutePath(), "-jar", getApktoolJar().getAbsolutePath(), "b", "-f", "-d", sourceApk.getAbsolutePath(), "-p", getAaptExecutable().getParentFile().getAbsolutePath(), "-o", tmpApk.getAbsolutePath());
					try {
					if (gres.process.waitFor() != 0) {
						gres = runCommandWithEnv(getApktoolJar().getParentFile(), 0,environment,
							getJavaExecutable().getAbsolutePath(), "-jar", getApktoolJar().getAbsolutePath(), "b", sourceApk.getAbsolutePath(), "-p", getAaptExecutable().getParentFile().getAbsolutePath(), "-o", tmpApk.getAbsolutePath());					
					}
					} catch (InterruptedException ignore){}
				}
				String output = gres.result;
				try{
				// The exit code decides success; on failure the captured output is logged and an
				// IOException leaves unchecked.
				if (gres.process.waitFor() != 0) {
					_log.error(output);
					throw new IOException("Process Failed");
				}
				} catch (InterruptedException ignore){}
			} finally{
				TempFileManager.deleteTempFiles("APKTOOL", null);
			}
			return tmpApk;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Reads the AndroidManifest.xml that apktool decoded and returns true only when the first
	 * instrumentation element names com.torlelin.android.ServerInstrumentation.
	 */
	public static boolean isInstrumented(File decompileDir) {
		File manifestFile = new File(decompileDir, "AndroidManifest.xml");
		Document doc = com.torlelin.utils.FileUtils.parseXmlFile(manifestFile.getAbsolutePath(), false);
		NodeList nodes = doc.getElementsByTagName("manifest");
		Element manifest = null;
		// Only the first element named manifest is used.
		for (int i = 0; i < nodes.getLength(); ++i) {
			if (nodes.item(i) instanceof Element) {
				manifest = (Element) nodes.item(i);
				break;
			}
		}
		if (manifest == null) {
			return false;
		}
		// getElementsByTagName searches all descendants, not only direct children.
		nodes = manifest.getElementsByTagName("instrumentation");
		Element insNode = null;
		for (int i = 0; i < nodes.getLength(); ++i) {
			if (nodes.item(i) instanceof Element) {
				insNode = (Element) nodes.item(i);
				break;
			}
		}
		if (insNode == null){
			return false;
		}
		String insName = "com.torlelin.android.ServerInstrumentation";
		// A different instrumentation class counts as not instrumented and is logged as a warning.
		if (!insName.equals(insNode.getAttribute("android:name"))) {
			_log.warn("APK already instrumented with: " + insNode.getAttribute("android:name"));
			return false;
		}
		return true;
	}
	
	/**
	 * Appends whichever of WAKE_LOCK, INTERNET and DISABLE_KEYGUARD the manifest lacks and returns
	 * whether anything was added; the Document is changed in place.
	 */
	public static boolean addRequiredPermissions(Document doc) {
		try {
			final String intPerm_WAKE_LOCK = "android.permission.WAKE_LOCK";
			final String intPerm_DISABLE_KEYGUARD = "android.permission.DISABLE_KEYGUARD";

			boolean addWakeLock = true;
			boolean addInternet = true;
			boolean addDisableGuard = true;
			boolean addPermission = false;
			
			NodeList nodes = doc.getElementsByTagName("manifest");
			Element manifest = null;
			
			for (int i = 0; i < nodes.getLength(); ++i) {
				if (nodes.item(i) instanceof Element) {
					manifest = (Element) nodes.item(i);
					break;
				}
			}
			
			if (manifest == null) {
				throw new IOException("Failed to identify manifest in document");
			}
			
			// Only direct children of manifest are scanned here, unlike the descendant search used
			// to find manifest itself.
			NodeList permNodes = manifest.getChildNodes();
			for (int i = 0; i < permNodes.getLength(); ++i) {
				if (permNodes.item(i) instanceof Element) {
					Element childNode = (Element)permNodes.item(i);
					if ("uses-permission".equals(childNode.getTagName())) {
						String permName = childNode.getAttribute("android:name");
						if ( permName != null ) {
							// Each match clears its flag; a duplicate entry just clears it again.
							if (intPerm_WAKE_LOCK.equals(permName)) {
								addWakeLock = false;
							} else if (INTERNET_PERMISSION.equals(permName)) {
								addInternet = false;
							} else if (intPerm_DISABLE_KEYGUARD.equals(permName)) {
								addDisableGuard = false;
							}
						}
					}
				}
			}
		
			// New elements go after the existing children. Example: a manifest that already lists
			// INTERNET gets WAKE_LOCK and then DISABLE_KEYGUARD appended, and true is returned.
			if (addWakeLock) {
				addPermission = true;
				Element wakeLockNode = doc.createElement("uses-permission");
				wakeLockNode.setAttribute("android:name", intPerm_WAKE_LOCK);
				manifest.appendChild(wakeLockNode);
			}
			if (addInternet) {
				addPermission = true;
				Element internetNode = doc.createElement("uses-permission");
				internetNode.setAttribute("android:name", INTERNET_PERMISSION);
				manifest.appendChild(internetNode);
			}

			if (addDisableGuard) {
				addPermission = true;
				Element diableGuardNode = doc.createElement("uses-permission");
				diableGuardNode.setAttribute("android:name", intPerm_DISABLE_KEYGUARD);
				manifest.appendChild(diableGuardNode);
			}
			return addPermission;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Sets AppInfo flags from plain substring checks on aapt badging output, so a permission name
	 * appearing anywhere in that text counts.
	 */
	private static void setPermissionFlags(ProcessResult gres, AppInfo app, boolean ecmMode) {
		// The INTERNET permission alone decides app.debuggable.
		if (gres.result.indexOf(INTERNET_PERMISSION) < 0) {
			_log.warn("The app has no internet permission");
			app.debuggable = false;
		} else {
			app.debuggable = true;
		}

		// Without ecmMode, hardwareAccelerated and keepOriginal are left unchanged.
		if(ecmMode) {
		  if (gres.result.indexOf(CAMERA_PERMISSION) < 0) {
		    _log.warn("The app has no camera permission");
		    app.hardwareAccelerated = false;
		  } else {
		    app.hardwareAccelerated = true;
		  }
				
		  if (gres.result.indexOf(WRITE_STORAGE_PERMISSION) < 0) {
		    _log.debug("The app has no write-to-external-storage permission");
		    app.keepOriginal = false;
		  } else {
		    app.keepOriginal = true;
		  }
		}
	}
	
	/**
	 * Parsing and creating the package information (based on output of aapt d badging).
	 * We take: <BR>
	 * <ul>
	 * <li>package name</li>
	 * <li>launchable activity name</li>
	 * </ul>
	 * <BR>
	 * Returning PackageInfo with the package name and activity name we found.
	 * Names that are not found stay null.
	 * 
	 * @param gres Output of aapt badging command
	 * @param fetchActivity  should we pull activity info or not
	 */
	private static LaunchTarget parsePackageFromBadging(ProcessResult gres, boolean fetchActivity) {
		String appPackage = null, appActivity = null;
		// The greedy .* settles on the last name='...' on the package line; e.g. package:
		// name='com.example.app' versionCode='3' gives com.example.app.
		Pattern ptn = Pattern.compile("package:\\s+.*name=\\'([^']*)\\'");
		Matcher m =	ptn.matcher(gres.result);
		if (m.find()) {
			appPackage = m.group(1);
			// The activity is looked up only after a package is found, because the prefix strip
			// below needs the package name.
			if (fetchActivity) {  
				ptn = Pattern.compile("launchable-activity:\\s+.*name=\\'([^']*)\\'");
				m =	ptn.matcher(gres.result);		
				if (m.find()) {
					appActivity = m.group(1);	
					// Strips the package but keeps the dot: com.example.app.MainActivity becomes
					// .MainActivity; names outside the package stay whole.
					if( appActivity.startsWith(appPackage + ".") ){
						appActivity = appActivity.substring(appPackage.length());
					}
				} else {
					/* If there is no Launchable Activity, try to find activity without this logic (prior to Android 4)*/
					ptn = Pattern.compile("launchable activity\\s+.*name=\\'([^']*)\\'");
					m =	ptn.matcher(gres.result);		
					if (m.find()) {
						appActivity = m.group(1);		
						if( appActivity.startsWith(appPackage + ".") ){
							appActivity = appActivity.substring(appPackage.length());
						}
					}
				}	
			} 
		}
		
		return new LaunchTarget(appPackage, appActivity);
	}
	
	/**
	 * Parsing and creating the package information (based on output of aapt xmlTree)
	 * We take: <BR>
	 * <ul>
	 * <li>package name</li>
	 * <li>launchable activity name</li>
	 * </ul>
	 * <BR>
	 * Returning PackageInfo with the package name and activity name we found.
	 * Names that are not found stay null.
	 * 
	 * @param gres Output of aapt d xmltree AndroidManifest.xml
	 * @param fetchActivity  should we pull activity info or not
	 */
	private static LaunchTarget parsePackageFromXmlTree(ProcessResult gres, boolean fetchActivity) {
		String appPackage = null, appActivity = null;
		Pattern ptn = Pattern.compile("package=\"([^\"]*)\"");
		Matcher m =	ptn.matcher(gres.result);
		
		if (m.find()) {
			appPackage = m.group(1);
			if (fetchActivity) {
				// Splitting on E: activity gives each activity element, together with the lines
				// after it, a chunk of its own.
				String[] activities	= gres.result.split("E\\:\\s+activity");
				Pattern ptnName = Pattern.compile("android:name\\(.*\\)\\=\"([^\"]*)\"");
								
				for (String a : activities) {					
					// Every chunk with the LAUNCHER category is examined and the loop never exits
					// early, so the last launcher activity in the dump wins.
					if (a.contains("android.intent.category.LAUNCHER")) {						
						m = ptnName.matcher(a);						
						if (m.find()) {							
							appActivity = m.group(1); 
							// Unlike the badging parser, this checks the prefix without a trailing
							// dot, so any name that begins with the package string is shortened.
							if (appActivity.startsWith(appPackage)) {
								appActivity = appActivity.substring(appPackage.length());
							}
						}
					}
				}
			}
		}
		
		return new LaunchTarget(appPackage, appActivity);
	}
	
	/**
	 * We first try to parse the app and activity names using 'aapt d badging'.
	 * In case of failing, we try to run 'aapt d xmltree apkname AndroidManifest.xml'
	 * 
	 * @return PackageInfo
	 */
	public static LaunchTarget getPackageInfo(File orig, boolean fetchActivity) {
		
		ProcessResult gres = null;
		
		try 
		{
			/* Attempt to parse the app info via 'aapt d badging' */  
			gres = runCommand(getApktoolFile().getParentFile(), 0,
			getAaptExecutable().getAbsolutePath(), "d", "badging", orig.getAbsolutePath());
		} 
		catch (Exception ignored) {}
		
		LaunchTarget p = parsePackageFromBadging(gres, fetchActivity);
		
		// The xmltree fallback runs whenever either name is null or empty; with fetchActivity
		// false the activity is always null, so aapt always runs twice in that case.
		if (p == null || p.packageName == null
				|| p.activityName == null || p.activityName.isEmpty() || p.packageName.isEmpty()) {

			try	
			{
				/* In case of failing, run 'aapt d xmltree apkname AndroidManifest.xml' */
				gres = runCommand(getApktoolFile().getParentFile(), 0,
				getAaptExecutable().getAbsolutePath(), "d", "xmltree", orig.getAbsolutePath(), "AndroidManifest.xml");
				// The fallback result replaces the badging one completely; if the fallback throws,
				// the badging result is returned as it was.
				p = parsePackageFromXmlTree(gres, fetchActivity);
			} 
			catch (Exception e) { _log.error("Failed to get application package from app");}	
		}
		
		return p;
	}
	
	/**
	 * Search the app version of the android app
	 * First check aapt badging, if no luck then uses xmlTree
	 * @return appVersionName eg. 1.0.0
	 */
	public static String getAppVersionName(File orig) {
		// Starts as the empty string, which is also what is returned when both parsers find
		// nothing or aapt fails.
		String appVersionName = "";
		ProcessResult gres;
		try {
			/* Attempt to parse the app info via 'aapt d badging' */
			gres = runCommand(getApktoolFile().getParentFile(), 0,
			getAaptExecutable().getAbsolutePath(), "d", "badging", orig.getAbsolutePath());
			appVersionName = parseVersionNameFromBadging(gres);			

			if (appVersionName == null || appVersionName.isEmpty()) {
					gres = runCommand(getApktoolFile().getParentFile(), 0,
					getAaptExecutable().getAbsolutePath(),"d", "xmltree", orig.getAbsolutePath(), "AndroidManifest.xml");
					appVersionName = parseVersionNameFromXmlTree(gres);
			}
		} catch (Exception e) { 
			_log.error("Failed to run get app versionName", e);
		}		
		return appVersionName;
	}
	
	private static String parseVersionNameFromBadging(ProcessResult gres) {
		String appVersionName = "";
		try	{	
			// Matches text such as versionCode='3' versionName='1.2.0' and captures 1.2.0; the
			// first line containing versionName=' is used.
			Pattern ptn = Pattern.compile("\\s+.*versionName=\\'([^']*)\\'");
			Matcher m =	ptn.matcher(gres.result);		
			if (m.find()) {
				appVersionName = m.group(1);
			}
			if (appVersionName == null || appVersionName.isEmpty()) {
				return appVersionName;
			}
		} catch (Exception e) {
			_log.warn("Failed to get app version from apk via badging");
		}
		return appVersionName;
	}
	
	private static String parseVersionNameFromXmlTree(ProcessResult gres) {
		String appVersionName = "";
		try {		
			// Matches an attribute written as android:versionName(...)="..." and captures the
			// quoted value from its first occurrence.
			Pattern ptn = Pattern.compile("android:versionName\\(.*\\)\\=\"([^\"]*)\"");
			Matcher m =	ptn.matcher(gres.result);		
			if (m.find()) {
				appVersionName = m.group(1);
			}
			if (appVersionName == null || appVersionName.isEmpty()) {
				return appVersionName;
			}
		} catch (Exception e) {
			_log.warn("Failed to get app version from apk via xmlTree");
		}
		return appVersionName;
	}
	
	/**
	 * Try to get the app name from the app.
	 */
	private static String parseAppLabelFromBadging(ProcessResult gres) {
		String applicationName = "";
		try	{	
			// Prefers the application label and falls back to the launchable-activity label when
			// that one is missing or empty.
			Pattern ptn = Pattern.compile("application:\\s+.*label=\\'([^']*)\\'");
			Matcher m =	ptn.matcher(gres.result);		
			if (m.find()) {
				applicationName = m.group(1);
			}
			if (applicationName == null || applicationName.isEmpty()) {
				ptn = Pattern.compile("launchable-activity:\\s+.*label=\\'([^']*)\\'");
				m =	ptn.matcher(gres.result);		
				if (m.find()) {
					applicationName = m.group(1);
				}
			}
			if (applicationName == null || applicationName.isEmpty()) {
				return applicationName;
			}
		} catch (Exception e) {
			_log.warn("Failed to get app name from apk via badging");
		}
		return applicationName;
	}
	
	private static String parseAppLabelFromXmlTree(ProcessResult gres) {
		String applicationName = "";
		try {		
			// Takes the first android:label in the dump, from whichever element carries a label
			// first.
			Pattern ptn = Pattern.compile("android:label\\(.*\\)\\=\"([^\"]*)\"");
			Matcher m =	ptn.matcher(gres.result);		
			if (m.find()) {
				applicationName = m.group(1);
			}
			if (applicationName == null || applicationName.isEmpty()) {
				ptn = Pattern.compile("application-label-\\s:\"([^\"]*)\"");
				m =	ptn.matcher(gres.result);		
				if (m.find()) {
					applicationName = m.group(1);
				}
			}
			if (applicationName == null || applicationName.isEmpty()) {
				return applicationName;
			}
		} catch (Exception e) {
			_log.warn("Failed to get app name from apk via xmlTree");
		}
		return applicationName;
	}
	
    /**
     * Reads badging output; the first line that mentions both uses-feature and watch decides the
     * result.
     */
    private static boolean isWatchSupported(ProcessResult gres) {
    	boolean watchSupported = false;
    	// This pre-check is case-sensitive, while the checks on each line lower-case the text
    	// first.
    	if (gres.result.contains("watch")) {
    		for (String s : gres.result.split("\n")) {    			
    			if (s.toLowerCase().contains("uses-feature") && s.toLowerCase().contains("watch")) {
    				// Example: uses-feature: name='android.hardware.type.watch' gives true; the
    				// same feature under uses-feature-not-required, or with
    				// android:required="false", gives false. Whitespace is removed before the
    				// required check.
    				if ( s.toLowerCase().replaceAll("\\s+","").contains("android:required=\"false\"") ||
    						s.toLowerCase().contains("uses-feature-not-required")) {
    					_log.info("The watch feature supported, but not required, isWatchSupport will still false");
    					watchSupported = false;
    					break;
    				} else {
    					watchSupported = true;
    					break;
    				}
    			}
    		}
    	}        	
		return watchSupported;
	}   


	private static boolean containsInstService(ProcessResult gres) {
		if (gres.result.indexOf(INST_SERVICE_CLASS) < 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Runs aapt d xmltree on the manifest on the calling thread and checks its output for
	 * INST_SERVICE_CLASS.
	 */
	public static boolean hasInstService(File orig) {
		return containsInstService(runCommand(getApktoolFile().getParentFile(), 0, getAaptExecutable().getAbsolutePath(), 
				"d", "xmltree",	orig.getAbsolutePath(), "AndroidManifest.xml"));
	}
	
	/**
	 * Starts the manifest decode in the background, parses badging output on this thread in the
	 * meantime, and fills gaps from the decoder's result.
	 */
	public static AppInfo readAppInfo(File apkFile, boolean ecmMode) {
		AppInfo retVal = new AppInfo();
		
		ManifestDecoder manDecoder = new ManifestDecoder(apkFile);
		// f.get() blocks until the decoder finishes and gives the same value on each call; the
		// code casts that value to ProcessResult and passes it to the xmltree parsers.
		Future<?> f = TaskExecutor.getInstance().submit("fetchAppPropsThroughXmlTree",
				manDecoder);

		ProcessResult gres = runCommand(getApktoolFile().getParentFile(), 0, getAaptExecutable().getAbsolutePath(), "d", "badging", apkFile.getAbsolutePath());
		_log.trace("aapt badging result : " + gres.result);
		setPermissionFlags(gres, retVal, ecmMode);
		
		// get the versionName from app badging and then xmlTree
		retVal.launcherName = parseVersionNameFromBadging(gres);
		if (retVal.launcherName == null || retVal.launcherName.isEmpty()) {
			try	{
				retVal.launcherName = parseVersionNameFromXmlTree((ProcessResult) f.get());
			} catch (Exception e) {
				_log.debug(e);
			}		
		}	
		
		// get the appName from app badging and then xmlTree
		retVal.applicationName =  parseAppLabelFromBadging(gres);
		if ( retVal.applicationName == null || retVal.applicationName.isEmpty()) {
			try {
				retVal.applicationName = parseAppLabelFromXmlTree((ProcessResult) f.get());
			} catch (Exception e) {
				_log.debug(e);
			}
		}
		
        // get the package name and main activity from app badging and then xmlTree
		LaunchTarget packInfo = parsePackageFromBadging(gres, true);
		// If badging lacks either name, the xmltree result replaces both; a failure there is the
		// only error in this method that aborts with InternalException.
		if (packInfo == null || packInfo.packageName == null
				|| packInfo.activityName == null || packInfo.activityName.isEmpty() || packInfo.packageName.isEmpty()) {			
			try
			{
				packInfo = parsePackageFromXmlTree((ProcessResult) f.get(), true);
			} catch (Exception e) {
				_log.error("Failed to fetch package and activity from apk", e);
				throw new InternalException(null, "Failed to fetch package and activity from apk", InternalException.OPERATION_FAILURE);
			}
		}		
		
		retVal.packageName = packInfo.packageName;
		retVal.activityName = packInfo.activityName;
		// testOnly comes from the watch-feature scan of the badging output.
		retVal.testOnly = isWatchSupported(gres);

		try
		{
			// This get() runs on every path, so readAppInfo always waits for the background decode
			// before it returns, unless get throws.
			retVal.enabled = containsInstService((ProcessResult) f.get());
		} catch (Exception e) {
			_log.warn("Failed checking service", e);
		}
		
		if(ecmMode) {
		  try {
		    retVal.multiProcess = hasCameraReceiver((ProcessResult) f.get());
		  } catch (Exception e) {
		    _log.warn("Failed checking camera receiver", e);
		  }
		}

		return retVal;
	}

	private static boolean hasCameraReceiver(ProcessResult parsingResult) {
		_log.debug("checking whether camera receiver exist ..");
		if (parsingResult.result.contains("receiver")) {
			// Index 0 is the text before any receiver element, so index 1 holds the first
			// receiver; only that chunk's first android:name is compared.
			String[] receivers = parsingResult.result.split("E\\:\\s+receiver");
			if (receivers.length > 1) {
				Pattern ptn = Pattern.compile("android:name\\(.*\\)\\=\"([^\"]*)\"");
				Matcher m =	ptn.matcher(receivers[1]);

				if (m.find()) {
					if (MOCK_RECEIVER_CLASS.equals(m.group(1))) {
						return true;
					}
				} 
			}
		}
		return false;
	}
	
	/**
	 * Expects five arguments: source APK, output file, certificate path, key password and PKCS12
	 * password; fewer throw ArrayIndexOutOfBoundsException.
	 */
	public static void main(String... args) {
		File origAPK = new File(args[0]);
		File outputFile = new File(args[1]);
		String certificatePath = args[2];
		String keyPassword = args[3];
		String pkcs12Password = args[4];
		ApkSigner.signApk(origAPK, outputFile, certificatePath, keyPassword, pkcs12Password);
	}
	
	/**
	 * Appends a space after every item, the last one included: {a, b} gives "a b ". Here it only
	 * formats command lines for logging.
	 */
	public static String join(String[] items) {
		StringBuilder inputBuilder = new StringBuilder();
		for (String item : items) {
			inputBuilder.append(item + " ");
		}
		return inputBuilder.toString();
	}
	
	/**
	 * Runs zipalign with -f and alignment 4 from input to output; the exit code is read first,
	 * then stderr and stdout are logged, and a non-zero exit throws unchecked.
	 */
	public static void zipAlign(String inputApkPath, String outputApkPath){		
		try {
			String zipalignPath = getZipalignPath();
			String[] cmdline = {zipalignPath, "-f", "4", inputApkPath, outputApkPath};
			_log.info("Running zipalign" + "\nCommand line: " + join(cmdline));
			Process p = Runtime.getRuntime().exec(cmdline);
			int exitCode = p.waitFor();
			InputStream error = p.getErrorStream();
			InputStream output = p.getInputStream();
			_log.info("zipalign" + " finished with following output:");
			String errorStr = IOUtils.toString(error);
			String outputStr = IOUtils.toString(output);
			_log.info(errorStr);
			_log.info(outputStr);
			if (exitCode != 0) {
				throw new IOException("Process Failed");
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}

	}
	
	private static String getZipalignPath() {
		File binDir = new File(new File(getApplicationBaseDir(), "bin"),
				"adb");
		String zipalignPath;
		// Windows gets zipalign.exe and other systems get zipalign, both under bin/adb/js.
		if(!OperatingSystemUtil.isWindows()){
			zipalignPath = binDir.getAbsolutePath() + "/js/" + "zipalign";
		}else{
			zipalignPath = binDir.getAbsolutePath() + "/js/" + "zipalign.exe";
		}

		return zipalignPath;
	}

	/**
	 * Only the exact string true for android.change.package switches from suffix to prefix:
	 * com.example.app becomes test.com.example.app instead of com.example.app.test.
	 */
	public static String getTestPackageName(String apkPackageName){
		boolean changePackage = "true".equals(AppConfiguration.getInstance2().getStoredProperty("android.change.package"));
		String retPackage = apkPackageName + ".test";
		if (changePackage) {
			retPackage = "test." + apkPackageName;
		}
		return retPackage;
	}

	/**
	 * Renames the manifest package to the test name and points the first instrumentation element
	 * back at the original package.
	 */
	public static void setManifestPackage(Document doc, String apkPackage) throws IOException{
		NodeList nodes = doc.getElementsByTagName("manifest");
		Element manifest = null;
		for (int i = 0; i < nodes.getLength(); ++i) {
			if (nodes.item(i) instanceof Element) {
				manifest = (Element) nodes.item(i);
				break;
			}
		}
		if (manifest == null) {
			throw new IOException("Failed to identify manifest in document");
		}

		// The package attribute is set before the instrumentation check, so the Document is
		// already changed if the IOException below is thrown.
		manifest.setAttribute("package", getTestPackageName(apkPackage));
		nodes = manifest.getElementsByTagName("instrumentation");
		for (int i = 0; i < nodes.getLength(); ++i) {
			if (nodes.item(i) instanceof Element) {
				Element insNode = (Element) nodes.item(i);
				insNode.setAttribute("android:targetPackage", apkPackage);
				return;
			}
		}
		throw new IOException("Unable to identify instrumentation node");
	}

	/**
	 * Unpacks the APK into a new temp directory, then unpacks out.post into the same directory
	 * second; zipApk can then pack the merged tree.
	 */
	public static File unzipWithPostResources(File apk) {
		File unzippedDir = TempFileManager
				.getInstance().createTempDirectory("temp",
						Long.toString(System.nanoTime()), null);
		com.torlelin.imagestudio.model.FileUtils.unzip(apk, unzippedDir, true);
		com.torlelin.imagestudio.model.FileUtils.unzip(getPostFile(), unzippedDir, false);
		return unzippedDir;
	}
	
	/**
	 * Packs the directory tree into a temp file with prefix app and suffix .apk and returns that
	 * file.
	 */
	public static File zipApk(File tmp) throws IOException {
		File apk = TempFileManager.getInstance().findOrCreateTempFile("app",
				".apk", null, true);
		_log.debug("apk post resource: " + apk.getAbsolutePath());
		com.torlelin.imagestudio.model.FileUtils.zip(tmp, apk);
		return apk;
	}
	
	/**
	 * Built from AppConfiguration.getApplicationBaseDir(), not from the user.dir base that the
	 * other bin/adb paths use.
	 */
	public static File getPostFile() {
		return new File(new File(new File(AppConfiguration.getApplicationBaseDir(), "bin"), "adb"),
				"out.post");
	}
	
	/**
	 * A null array and null or missing entries are skipped; files are deleted one by one and
	 * directories recursively, and a failed directory delete is only logged.
	 */
	public static void deleteFiles(File...deletes){
		if (deletes == null) {
			return;
		}
		for (File f : deletes) {
			if (f != null && f.exists()) {
				if (f.isFile()) {
					f.delete();
				} else {
					try {
						FileUtils.deleteDirectory(f);
					} catch (IOException e) {
						_log.warn("problem deleting directory", e);
					}
				}
			}
		}
	}
	
	/**
	 * Returns the merged stdout and stderr text without waiting for the exit code, or null if
	 * starting or reading fails; a null dir keeps the JVM's working directory.
	 */
	public static String runCommandOutput(File dir, String...executableAndParams) {
		try {
		ProcessBuilder mPackageRunner = new ProcessBuilder(executableAndParams);
		mPackageRunner.redirectErrorStream(true);
		if (dir != null) {
			mPackageRunner.directory(dir);
		}
		Process mPackageProcess = null;
			mPackageProcess = mPackageRunner.start();
		final InputStream stdout = mPackageProcess.getInputStream();
		int c;
		StringBuffer outputString = new StringBuffer();
			// Reads one byte at a time and appends each byte as one char.
			while ((c = stdout.read()) != -1) {
			outputString.append((char) c);
		}
			stdout.close();
			return outputString.toString();
		} catch (Exception e) {
			_log.error("Cannot execute", e);
		}
		return null;
	}

	/**
	 * Starts the command through ProcessRunner and waits at most 10 rounds of up to 1000 ms each,
	 * leaving early once the runner is no longer alive or has produced any output, so the returned
	 * result may hold partial output.
	 */
	public static ProcessResult runAndWait(File dir, long timeout, String...executableAndParams) {
		ProcessBuilder pb = new ProcessBuilder(executableAndParams);
		pb.directory(dir);
		pb.environment().putAll(Collections.<String, String>emptyMap());
		ProcessRunner pr = new ProcessRunner(pb);
		
		pr.start();
		
		long startTime = System.currentTimeMillis();
		for (int i = 0; i < 10; ++i) { // TODO Obey timeout parameter
			if (!pr.isAlive()) {
				break;
			} else if (!pr.getProcessResult().result.isEmpty()) {
				break;
			}
			
			try {
				pr.join(1000);
			} catch (InterruptedException e) {
			}			
		}
		_log.info("runCodedUITest() waited " + (System.currentTimeMillis() - startTime) + "ms.");

		return pr.getProcessResult();
	}
	
	public static File getServiceZip() {
		return new File(new File(
				new File(getApplicationBaseDir(), "bin"),
				"adb"), 
				"service.zip");
	}
	
	public static File getSecurityModeSmaliZip() {
		return new File (new File(
				new File(getApplicationBaseDir(), "bin"),
				"adb"), 
				"securityModeSmali.zip");
	}

	// Rethrows any throwable, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Type erasure makes this cast unchecked, so the original throwable leaves as it is; T is
		// inferred as RuntimeException at call sites, so callers need no throws clause, and the
		// return type lets them write throw sneakyThrow(t).
		throw (T) thrown;
	}
}
