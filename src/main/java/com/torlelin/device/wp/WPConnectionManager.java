package com.torlelin.device.wp;

import com.torlelin.device.instrumentation.android.InstrumentationUtils;
import com.torlelin.device.instrumentation.android.ProcessResult;
import com.torlelin.device.wp.messages.WPDeviceListMsg;
import com.torlelin.device.wp.messages.WPDeviceMsg;
import com.torlelin.device.wp.messages.WPGeneralMsg;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.CommonFuncs;
import com.torlelin.utils.TaskTimer;
import com.torlelin.utils.TempFileManager;
import com.torlelin.utils.ThreadUtils;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class WPConnectionManager {
	public static final int ALT_PORT = 31313;
	public static final int DEFAULT_PORT = ALT_PORT + 30;
	public static final int VISUAL_DUMP_PORT = ALT_PORT - 100;
	public static final String WP_PREFIX = "wp:";
	public static final String DEFAULT_HOST = "localhost";
	
	private Logger log = Logger.getLogger(WPConnectionManager.class);
	private static WPConnectionManager INSTANCE = new WPConnectionManager();
	private static File WP8_EXE = new File(new File(new File(System.getProperty("user.dir"), "bin"), "wp"), "WP8.exe");
	private static File STCUTE_DIR = new File(new File(new File(System.getProperty("user.dir"), "bin"), "wp"), "STCUTe");
	private static File STCUTE_PROJECT_DLL = new File(STCUTE_DIR, "STCUTeProject.dll");
	private static File SETTINGS_FILE = new File(STCUTE_DIR, "settings.xml");
	private static AtomicInteger tempFileCounter = new AtomicInteger();
	private static final int CONNECT_TIMEOUT_MS = 2000;
	private static final int READ_TIMEOUT_MS = 10000;
	private static final int COMMAND_TIMEOUT_MS = 20000;
	public static final String DUMP_COMMAND = "/v";
	public static final String DUMP_UI_COMMAND = "/vu";
	public static final String DUMP_SOURCE_COMMAND = "/vs";
	public static final String CHECK_CONNECTIVITY_COMMAND = "/checkConnectivity";
	public static final String UNLOCK_COMMAND = "/json/unlock";

	protected static String[] VSTEST_LOCATIONS = { "Microsoft Visual Studio 12.0", "Microsoft Visual Studio 14.0" };
	private static File VSTEST_EXE = null;

	private static Gson gson = new Gson();
	private static final boolean OPTIMIZE_VISUAL_DUMP = true;
	private static final String DEV_LIST_COMMAND = "devList";
	private static final String CONNECTED_ONLY_FLAG = "-connectedOnly";
	private static final int DEV_LIST_TIMEOUT_MS = 40000;

	public static WPConnectionManager getInstance() {
		return INSTANCE;
	}

	private WPConnectionManager() {
	}

	/**
	 * Synchronized so two callers that both find the agent unreachable do not start the coded UI
	 * test twice.
	 */
	public synchronized void connectIfNeeded(String hostAndPort, String libName, boolean derivedSettings) {
		// Check if Windows Phone agent reachable
		boolean reachable = isWpReachable(hostAndPort);
		if (reachable) {
			// Coded UI test is already running
			return;
		}

		startCodedUiTest(libName, derivedSettings);
	}

	@SneakyThrows
	synchronized void startCodedUiTest(String libName, boolean derivedSettings) {
		final String[] commandTokens = new String[4];
		
		String settings = SETTINGS_FILE.getAbsolutePath();
		if (derivedSettings) {
    		settings = createSettingsCopy(settings, libName);
    	}
    	
    	// Resolved once and cached for later calls; findVstestExe throws when no location matches.
    	if (VSTEST_EXE == null) {
    		VSTEST_EXE = findVstestExe();
    	}

		commandTokens[0] = quote(VSTEST_EXE.getAbsolutePath());
		commandTokens[1] = quote(STCUTE_PROJECT_DLL.getAbsolutePath());
		commandTokens[2] = "/settings:" + quote(settings);
		commandTokens[3] = "/InIsolation";
		
		// Add a space after each token in commandTokens array
		String command = "";
		for (int i = 0; i < commandTokens.length; i++)
			command += commandTokens[i] + " ";
				
		File scriptFile = WPCodedUITestExecutor.getScriptFile();
		FileUtils.write(scriptFile, command);
		log.info("Command to execute: " + command + "was written to file: " + scriptFile.getAbsolutePath());

		// Wait for a while until the coded UI test is running
		log.info("Start waiting for coded ui test to start for " + COMMAND_TIMEOUT_MS + " milliseconds.");
		ThreadUtils.sleep(COMMAND_TIMEOUT_MS);
		log.info("Finish waiting for coded ui test to start for " + COMMAND_TIMEOUT_MS + " milliseconds.");
	}

	protected static File findVstestExe() {
		// Locations are tried in array order and the first existing vstest.console.exe wins, so
		// Visual Studio 12.0 is preferred over 14.0.
		for (String s : WPConnectionManager.VSTEST_LOCATIONS) {
			File fileToCheck = new File(System.getenv("ProgramFiles"), s
					+ "\\Common7\\IDE\\CommonExtensions\\Microsoft\\TestWindow\\vstest.console.exe");
			if (fileToCheck.exists()) {
				return fileToCheck;
			}
		}

		throw new InternalException(null, "vstest not found", InternalException.INTERNAL_ERROR);
	}

	private String quote(String path) {
		return "\"" + path + "\"";
	}

	@SneakyThrows
	private String createSettingsCopy(String settingsFileName, String libName) {
		final String deviceTag = ">Device<";
		File settingsFile = new File(settingsFileName);
		// The counter keeps copies from concurrent or repeated calls apart within this process,
		// giving names like "temp_3_settings.xml".
		final String tempFileName = "temp_" + tempFileCounter.incrementAndGet() + "_" + settingsFile.getName();
		File targetFile = new File(TempFileManager.getInstance().getProductDir().getCanonicalPath(), tempFileName);
		com.torlelin.utils.FileUtils.copyFile(settingsFile, targetFile);

		String deviceName = libName;
		// A "wp:" prefix is stripped so only the bare device name goes into the settings, e.g.
		// "wp:Lumia" gives "Lumia".
		if (deviceName.startsWith(WP_PREFIX)) {
			deviceName = CommonFuncs.substringAfter(deviceName, WP_PREFIX);
		}

		// Every ">Device<" placeholder in the copy becomes ">deviceName<"; the shared settings.xml
		// itself is never edited.
		com.torlelin.imagestudio.model.FileUtils.replaceInFile(targetFile, deviceTag, ">" + deviceName + "<");
		return targetFile.getAbsolutePath();
	}

	public synchronized String runWpTool(int timeoutSeconds, String[] args) {
		// Slot 0 of args is overwritten with the WP8.exe path, so callers must reserve it; the
		// other entries are passed through unchanged.
		args[0] = WP8_EXE.getAbsolutePath();
		log.debug(Arrays.toString(args));
		// The timeout is given in seconds here but passed on in milliseconds, so 40 becomes 40000.
		ProcessResult res = InstrumentationUtils.runCommand(WP8_EXE.getParentFile(), timeoutSeconds * 1000, args);
		log.debug(res.result);
		return extractJson(res.result);
	}

	@Deprecated
	public WPGeneralMsg sendCommand(String hostAndPort, String command, WPCommandArgs arg) {
		Gson gson = new Gson();
		return gson.fromJson(sendCommand(hostAndPort, command, gson.toJson(arg)), WPGeneralMsg.class);
	}

	public String sendCommand(String hostAndPort, String command, String jsonArg) {
		return sendCommandToPort(hostAndPort, command, jsonArg, DEFAULT_PORT);
	}

	public String getVisualDump(String hostAndPort, String command, String jsonArg) {
		return sendCommandToPort(hostAndPort, command, jsonArg, VISUAL_DUMP_PORT);
	}

	public String sendCommandToPort(String hostAndPort, String command, String jsonArg, int port) {
		log.debug("Send command to Windows Phone device: " + command);
		// Special optimization for simple visual dump commands: read the response directly.
		if (OPTIMIZE_VISUAL_DUMP && command != null && (command.equals(DUMP_COMMAND) || command.equals(DUMP_UI_COMMAND) || command.equals(DUMP_SOURCE_COMMAND)))
			return getVisualDump(hostAndPort, command, jsonArg, port);
		// Connectivity checks never throw to the caller: success is reported as "{}" and failure
		// as a plain text message, so callers must tell the two apart by content.
		if (command != null && (command.equals(CHECK_CONNECTIVITY_COMMAND))) {
			try {
				checkConnectivity(hostAndPort, port);
				return "{}";
			} catch (Exception e) {
				return "No connection to host: " + hostAndPort + " port: " + port;
			}
		}
		TaskTimer timer = new TaskTimer(log);
		timer.start();
		WPJsonHttpClient client = new WPJsonHttpClient();
		String response = client.postJson("http://" + hostAndPort + ":" + port + command, jsonArg);
		timer.logElapsed("Send command " + command);
		return response;
	}

	private String getVisualDump(String hostAndPort, String command, String jsonArg, int port) {
		// Read the response stream.
		Pair<InputStream, URLConnection> inputStreamAndConnection = null;
		String result = null;
		try {
			URL url = new URL("http://" + hostAndPort + ":" + port + command);
			inputStreamAndConnection = openWithRetry(url);
			result = IOUtils.toString(inputStreamAndConnection.getLeft(), "UTF-8");
			return result;
		} catch (Exception e) {
			log.error("Cannot get visual dump from Windows Phone device", e);
			throw new RuntimeException("Cannot get visual dump from Windows Phone device", e);
		} finally {
			// Close errors are swallowed so they cannot hide the dump result or the original
			// failure.
			try {
				closeConnection(inputStreamAndConnection);
			} catch (Exception e) {
				// Ignore
			}
		}
	}

	/**
	 * The pair itself must not be null; a null stream is allowed and skipped. Only HTTP
	 * connections are disconnected.
	 */
	void closeConnection(Pair<InputStream, URLConnection> inputStreamAndConnection) {
		if (inputStreamAndConnection.getLeft() != null) {
			try {
				inputStreamAndConnection.getLeft().close();
			} catch (IOException e) {
				log.error("Failed to close the input stream of URLConnection " + inputStreamAndConnection.getRight(), e);
			}
		}
		if (inputStreamAndConnection.getRight() instanceof HttpURLConnection) {
			((HttpURLConnection)inputStreamAndConnection.getRight()).disconnect();
		}
	}

	/**
	 * Connects to a given URL. Retries once in case of an exception.
	 * @param url Url to connect to.
	 * @return Pair of the input stream and its connection that should be closed.
	 */
	@SneakyThrows
	private Pair<InputStream, URLConnection> openWithRetry(URL url) {
		IOException exception = null;
		// Retry once in case of IOEXception
		for (int retryIndex = 1; retryIndex >= 0; --retryIndex) {
			// Open the response stream.
			final URLConnection urlConn = url.openConnection();

			// Set timeouts to avoid blocking infinitely.
			urlConn.setConnectTimeout(CONNECT_TIMEOUT_MS);
			urlConn.setReadTimeout(READ_TIMEOUT_MS);
			try {
				return Pair.of(urlConn.getInputStream(), urlConn);
			} catch (IOException ex) {
				exception = ex;
				closeConnection(Pair.of((InputStream) null, urlConn));
			}
		}
		// Rethrow exception
		throw exception;
	}

	/**
	 * Output before the JSON is dropped: the result starts at the first '{', or at the
	 * first newline when no brace exists. A missing newline too leaves index at -1, which
	 * substring rejects.
	 */
	private String extractJson(String str) {
		int index = str.indexOf("{");
		if (index == -1)
			index = str.indexOf("\n");

		// Skip output after target command.
		return str.substring(index);
	}

	/**
	 * The agent is probed on VISUAL_DUMP_PORT (31213), while isHostReachable uses DEFAULT_PORT
	 * (31343).
	 */
	public boolean isWpReachable(String hostAndPort) {
		return pingHost(hostAndPort, VISUAL_DUMP_PORT);
	}

	public boolean isHostReachable(String hostAndPort) {
		return pingHost(hostAndPort, DEFAULT_PORT);
	}

	/**
	 * A single failed probe is not taken as unreachable; false is returned only after two
	 * consecutive failures.
	 */
	private boolean pingHost(String hostAndPort, int port) {
		//try 2 times to check if the host is reachable
		try {
			checkConnectivity(hostAndPort, port);
		} catch (Exception e) {
			try {
				checkConnectivity(hostAndPort, port);
			} catch (Exception e1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Uses shorter timeouts than openWithRetry (500 ms to connect, 2 s to read) so reachability
	 * probes fail fast. Any failure propagates as an exception; success means the root URL
	 * returned a readable stream.
	 */
	@SneakyThrows
	public void checkConnectivity(String hostAndPort, int port) {
		// Read the response stream.
		URL url = new URL("http://" + hostAndPort + ":" + port + "/");
		URLConnection urlConn = url.openConnection();

		// Set timeouts to avoid blocking infinitely.
		urlConn.setConnectTimeout(500);
		urlConn.setReadTimeout(2000);

		InputStream is = urlConn.getInputStream();
		closeConnection(Pair.of(is, urlConn));
	}

	public synchronized WPDeviceListMsg listDevices() {
		// Only connected devices are listed; the 40 second limit allows for slow device
		// enumeration by WP8.exe.
		String[] commandTokens = { WP8_EXE.getAbsolutePath(), DEV_LIST_COMMAND, CONNECTED_ONLY_FLAG, "True" };
		ProcessResult pr = InstrumentationUtils.runCommand(WP8_EXE.getParentFile(), DEV_LIST_TIMEOUT_MS, commandTokens);
        String jsonStr = extractJson(pr.result);
		return gson.fromJson(jsonStr, WPDeviceListMsg.class);
	}

	/**
	 * Emulators are identified by their own id, physical devices by the CoreCon GUID.
	 */
	public static String getDeviceId(WPDeviceMsg deviceMsg) {
		return deviceMsg.isEmulator() ? deviceMsg.getId() : deviceMsg.getCoreConGuid();
	}

	public static String getDeviceName(WPDeviceMsg deviceMsg) {
		return deviceMsg.isEmulator() ? deviceMsg.getName() : deviceMsg.getCoreConName();
	}
	
	/**
	 * The extension check ignores case; anything not ending in ".xap" is treated as an APPX
	 * package.
	 */
	public static AppManifest parseAppManifest(File appFile) throws IOException, ParserConfigurationException,
	        XPathExpressionException, SAXException {
        // Check whether this is an XAP or APPX package.
	    if (appFile.getName().toLowerCase().endsWith(".xap"))
	        return parseXapManifest(appFile);
	    else
	        return parseAppxManifest(appFile);
	}
	
	private static AppManifest parseXapManifest(File xapFile) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
		File tempXmlFile = TempFileManager.getInstance().findOrCreateTempFile("xap", ".data", null, true);
		// deleteOnExit covers the paths where parsing throws before the explicit delete at the
		// end.
		tempXmlFile.deleteOnExit();
		com.torlelin.imagestudio.model.FileUtils.extractEntryByName(xapFile, tempXmlFile, "WMAppManifest.xml");
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities from the package manifest
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		AppManifest result = new AppManifest();
		Document doc = dbFactory.newDocumentBuilder().parse(tempXmlFile);
		XPath xPath =  XPathFactory.newInstance().newXPath();
		Attr titleNode = (Attr) xPath.evaluate("/Deployment/App/@Title", doc, XPathConstants.NODE);
		result.setTitle(titleNode.getNodeValue());
		if (result.getTitle() == null)
		throw new RuntimeException("Failed to identify application title.");
		Attr productIdNode = (Attr) xPath.evaluate("/Deployment/App/@ProductID", doc, XPathConstants.NODE);
		result.setProductId(productIdNode.getNodeValue());
		if (result.getProductId() == null)
			throw new RuntimeException("Failed to identify application ProductID.");
		// Surrounding braces are removed from the product id, e.g. "{ABC-123}" becomes "ABC-123".
		if (result.getProductId().startsWith("{"))
			result.setProductId(result.getProductId().substring(1));
		if (result.getProductId().endsWith("}"))
			result.setProductId(result.getProductId().substring(0, result.getProductId().length() - 1));
		Attr versionNode = (Attr) xPath.evaluate("/Deployment/App/@Version", doc, XPathConstants.NODE);
		result.setVersion(versionNode.getNodeValue());
		if (result.getVersion() == null)
			throw new RuntimeException("Failed to identify application Version.");
		tempXmlFile.delete();
		return result;
	}

    private static AppManifest parseAppxManifest(File appxFile) throws IOException,
            ParserConfigurationException, XPathExpressionException, SAXException {
        File tempXmlFile = TempFileManager.getInstance().findOrCreateTempFile("appx", ".data", null, true);
        tempXmlFile.deleteOnExit();
        com.torlelin.imagestudio.model.FileUtils.extractEntryByName(appxFile, tempXmlFile, "AppxManifest.xml");
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities from the package manifest
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        AppManifest result = new AppManifest();
        Document doc = dbFactory.newDocumentBuilder().parse(tempXmlFile);
        XPath xPath = XPathFactory.newInstance().newXPath();
        // Evaluated as STRING, so a missing DisplayName yields an empty title rather than null.
        String title = (String) xPath.evaluate("/Package/Properties/DisplayName",
                doc, XPathConstants.STRING);
        result.setTitle(title);
        if (result.getTitle() == null)
            throw new RuntimeException("Failed to identify application title.");
        Attr productIdNode = (Attr) xPath.evaluate("/Package/PhoneIdentity/@PhoneProductId",
                doc, XPathConstants.NODE);
        result.setProductId(productIdNode.getNodeValue());
        if (result.getProductId() == null)
            throw new RuntimeException("Failed to identify application ProductID.");
        if (result.getProductId().startsWith("{"))
            result.setProductId(result.getProductId().substring(1));
        if (result.getProductId().endsWith("}"))
            result.setProductId(result.getProductId().substring(0, result.getProductId().length() - 1));
        Attr versionNode = (Attr) xPath.evaluate("/Package/Identity/@Version",
                doc, XPathConstants.NODE);
        result.setVersion(versionNode.getNodeValue());
        if (result.getVersion() == null)
            throw new RuntimeException("Failed to identify application Version.");
        tempXmlFile.delete();
        return result;
    }
}
