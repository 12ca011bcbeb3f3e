/*
 * Holds the application-wide bug and test management tools and persists their connection settings
 * in a sealed vault file in the user's home directory. At class load each tool is rebuilt from the
 * vault and connected if a last URL was saved. Setters replace a tool and notify ToolListeners,
 * and getConnectedTool hands out a tool only while it is connected. Per tool class, the vault
 * keeps a last URL entry and a configuration map from URL to a map holding the last user name and,
 * for each user name, a map of resources that includes the password.
 */
package com.torlelin.lcmt;

import com.torlelin.lcmt.connect.ConnectionParams;
import com.torlelin.lcmt.connect.ConnectionState;
import com.torlelin.lcmt.jira.JiraConnector;
import com.torlelin.lcmt.qcrest.ALMTestManagementTool;
import com.torlelin.lcmt.testtool.BaseTestTool;
import com.torlelin.lcmt.tools.ToolBase;
import com.torlelin.vault.SealedVault;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Registry of components
 * 
 */
public enum ToolRegistry {
	/**
	 * An enum with no constants serves as a non-instantiable holder for static state.
	 */
	;
	public static final Logger log = Logger.getLogger(ToolRegistry.class);

	/**
	 * Every vault method cracks this file anew on each call, so no vault object is kept between
	 * calls.
	 */
	private static final File VAULT_FILE = new File(System.getProperty("user.home"), "lcmt.login.fsv");
	/**
	 * Vault keys are the tool class's full name, a colon, and one of these suffixes, e.g. the
	 * JiraConnector class name followed by ":Configuration".
	 */
	private static final String CONFIG_MAP_KEY = "Configuration";
	private static final String LAST_URL_KEY = "##LastURL##";
	private static final String LAST_USER_KEY = "##LastUser##";
	/**
	 * Stored in each user's resource map; storeConnectionResource rejects this key, so only
	 * storeServerConfiguration writes passwords.
	 */
	private static final String PASS_KEY = "##Password##";
	
	/**
	 * Both fields are built during class initialization and are null if loading or connecting
	 * failed; listeners is declared after them, but initToolFromVault does not use it.
	 */
	public static ToolBase bugManagementTool = (ToolBase)initToolFromVault(JiraConnector.class);
	public static BaseTestTool testManagementTool = (BaseTestTool)initToolFromVault(ALMTestManagementTool.class);
	private static final List<ToolListener> listeners = new LinkedList<ToolListener>();

	public static synchronized void addListener(ToolListener listener) {
		listeners.add(listener);
	}
	public static synchronized void removeListener(ToolListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Requires a public no-argument constructor. When the vault holds no last URL, the instance is
	 * returned unconnected; any failure, including one thrown by connect, is logged and yields
	 * null.
	 */
	private static AbstractLcmtTool initToolFromVault(Class<? extends AbstractLcmtTool> tool) {
		try {
			AbstractLcmtTool result = tool.newInstance();
			URL url = getLastServerURL(tool);
			String user = getLastUserName(tool, url);
			String pass = getPassword(tool, url, user);
			if (url != null) {
				result.getServerConfig().setUrl(url.toString());
				result.getServerConfig().setUserName(user);
				result.getServerConfig().setPassword(pass);
				result.connect();
			}
			return result;
		} catch (Exception e) {
			log.warn("Failed to load lcmt from vault", e);
			return null;
		}
	}

	public static void setTestManagementTool(BaseTestTool testManagementTool) {
		ToolRegistry.testManagementTool = testManagementTool;
		for (ToolListener listener: listeners) {
			// Listeners receive the new test tool here.
			listener.toolChanged(ToolType.TEST, testManagementTool);
		}
	}

	/**
	 * Retrieve connected AbstractLcmtTool, using specified tool type
	 * 
	 * @param <T>
	 *            Type to be cast into
	 * @param type
	 *            tool type
	 * @return connected specified tool or null if not connected or not defined
	 */
	public static <T extends AbstractLcmtTool> T getConnectedTool(ToolType type)
	{
		T result = null;
		switch(type)
		{
		case TEST:
			result = (T) testManagementTool;
			break;
		case BUG:
			result = (T) bugManagementTool;
			break;
		}

		// A tool that exists but is not CONNECTED is reported as null, the same as an unset one.
		if (result != null && result.getConnectionState() ==  ConnectionState.CONNECTED )
		{
			return result;
		}
		else
			return null;

	}

	/**
	 * Notifies every registered listener with ToolType.BUG and the new tool, which may be null.
	 */
	public static void setBugManagementTool(ToolBase bugManagementTool) {
		ToolRegistry.bugManagementTool = bugManagementTool;
		for (ToolListener listener: listeners) {
			listener.toolChanged(ToolType.BUG, bugManagementTool);
		}
	}
	
	/**
	 * A null class does nothing. If the vault cannot be cracked or holds no configuration map, a
	 * fresh vault and map are used instead.
	 */
	public static void storeServerConfiguration(Class<?> toolClass, ConnectionParams connectionParams) {
		if (toolClass != null) {
			SealedVault vault;
			Map map;
			try {
				vault = SealedVault.crack(VAULT_FILE);
				map = (HashMap) vault.withdraw(toolClass.getName()+":"+CONFIG_MAP_KEY);
				if (map == null) {
					map = new HashMap();
				}
			} catch (Exception e) {
				vault = new SealedVault();
				map = new HashMap();
			}
			Map subMap;
			try {
				// The per-server map is keyed by URL objects, so readers must pass a URL built
				// from the same string.
				subMap = (Map) map.get(new URL(connectionParams.getUrl()));
				if (subMap == null) {
					subMap = new HashMap();
					map.put(new URL(connectionParams.getUrl()), subMap);
				}
				// The last user is recorded per URL, while the last URL is recorded per tool
				// class.
				subMap.put(LAST_USER_KEY, connectionParams.getUserName());
				vault.deposit(toolClass.getName()+":"+CONFIG_MAP_KEY, (HashMap) map);
				vault.deposit(toolClass.getName()+":"+LAST_URL_KEY, new URL(connectionParams.getUrl()));
				
			} catch (Exception e) {
				log.warn("Failed to store server config to vault", e);
				// A failure here, e.g. a malformed URL, returns before SealedVault.seal is
				// reached.
				return;
			}
			
			try {
				// Each user name maps to its own resource map, which getConnectionResource and
				// storeConnectionResource also use; the password goes in under PASS_KEY.
				HashMap passMap = (HashMap) subMap.get(connectionParams.getUserName());
				if (passMap == null) {
					passMap = new HashMap();
					subMap.put(connectionParams.getUserName(), passMap);
				}
				passMap.put(PASS_KEY, connectionParams.getPassword());
				SealedVault.seal(vault, VAULT_FILE);
			} catch (Exception e) {
				log.warn("Failed to store server config to vault", e);
			}
		}
	}

	/**
	 * Logs a warning and returns null when the vault cannot be read; a null class returns null
	 * without reading the file.
	 */
	private static URL getLastServerURL(Class<?> tool) {
		URL url;
		if (tool != null) {
			try {
				SealedVault vault = SealedVault.crack(VAULT_FILE);
				url = (URL) vault.withdraw(tool.getName()+":"+LAST_URL_KEY);
			} catch (Exception e) {
				log.warn("Failed to load last URL from vault", e);
				return null;
			}
			return url;
		} else {
			return null;
		}
	}
	
	/**
	 * A missing map at any level throws inside the try; the exception is logged and user stays
	 * null.
	 */
	private static String getLastUserName(Class<?> tool, URL url) {
		String user = null;
		if (tool != null) {
			try {
				SealedVault vault = SealedVault.crack(VAULT_FILE);
				Map map = (HashMap) vault.withdraw(tool.getName()+":"+CONFIG_MAP_KEY);
				Map subMap = (HashMap) map.get(url);
				user = (String) subMap.get(LAST_USER_KEY);
			} catch (Exception e) {
				log.warn("Failed to load last User Name for "+url+" from vault", e);
			}
		}
		return user;
	}
	
	/**
	 * Deposits null under the class's last URL key and seals the vault; a null class returns
	 * immediately.
	 */
	public static void clearLastServerURL(Class<?> tool) {
		if (tool == null) {
			return;
		}
		try {
			SealedVault vault = SealedVault.crack(VAULT_FILE);
			vault.deposit(tool.getName()+":"+LAST_URL_KEY, null);
			SealedVault.seal(vault, VAULT_FILE);
		} catch (Exception e) {
			log.warn("Failed to load last URL from vault", e);
			return;
		}
	}

	private static String getPassword(Class<?> tool, URL url, String user) {
		String password = null;
		if (tool != null) {
			try {
				password = (String) getConnectionResource(tool, url, user, PASS_KEY);
			} catch (Exception e) {
				log.warn("Failed to load last password for User Name "+user+" and URL "+url+" from vault", e);
			}
		}
		return password;
	}
	
	/**
	 * Looks up class configuration, then URL, then user, then key. A missing level throws inside
	 * the try and is logged, so the result is null; a null class also returns null.
	 */
	public static Object getConnectionResource(Class<?> tool, URL url, String user, String key) {
		Object resource = null;
		if (tool != null) {
			try {
				SealedVault vault = SealedVault.crack(VAULT_FILE);
				Map map = (HashMap) vault.withdraw(tool.getName()+":"+CONFIG_MAP_KEY);
				Map subMap = (HashMap) map.get(url);
				subMap = (HashMap) subMap.get(user);
				resource = subMap.get(key);
			} catch (Exception e) {
				log.warn("Failed to load "+key+" for User Name "+user+" and URL "+url+" from vault", e);
			}
		}
		return resource;
	}
	
	/**
	 * Writes only into an existing user map: if storeServerConfiguration never saved this URL and
	 * user, the lookup throws, is logged, and nothing is stored.
	 */
	public static void storeConnectionResource(Class<?> tool, URL url, String user, String key, Object resource) {
		// Checked before the null-class test, so the reserved key always throws.
		if (PASS_KEY.equals(key)) {
			throw new RuntimeException("Reserved key: "+PASS_KEY);
		}
		if (tool != null) {
			try {
				SealedVault vault = SealedVault.crack(VAULT_FILE);
				Map map = (HashMap) vault.withdraw(tool.getName()+":"+CONFIG_MAP_KEY);
				Map subMap = (HashMap) map.get(url);
				subMap = (HashMap) subMap.get(user);
				subMap.put(key, resource);
				vault.deposit(tool.getName()+":"+CONFIG_MAP_KEY, (HashMap) map);
				SealedVault.seal(vault, VAULT_FILE);
			} catch (Exception e) {
				log.warn("Failed to load "+key+" for User Name "+user+" and URL "+url+" from vault", e);
			}
		}
	}
	
	/**
	 * The dialog task runs on a new thread. With block true, this thread waits in awaitConnected;
	 * an interrupt is logged and ends the wait without rethrowing.
	 */
	public static void connectUsingDialog(boolean block, ToolType toolType) {
		ConnectDialogTask fd = new ConnectDialogTask(toolType);
		new Thread(fd).start();
		if (block) {
			try {
				fd.awaitConnected();
			} catch (InterruptedException e) {
				log.warn("Interrupted", e);
			}
		}
	}
	
	
	/**
	 * Updates or creates an entity in the selected tool from a properties file.
	 * Currently the only tools supported are JIRA and ALM.
	 * 
	 * @param propFile - The properties file that should contain data- 
	 * <br>
	 * If the <b>tool.name</b> property is missing, the <b>tool.class.name</b> is used to identify the tool. For example: "JIRABugManagementTool" - will use Jira.<br>
	 * Otherwise <b>tool.name</b> can be "JIRA" or "ALM" to select it. If neither property is specified, an IllegalArgumentException is thrown.<br>
	 * The connection can be specified using the properties <b>tool.connection.url, tool.connection.user, tool.connection.pass</b>;
	 * without <b>tool.connection.url</b> the already connected tool is used.<br>
	 * @param templateContent template content passed to the tool
	 * @return The key of the updated entity, or an empty string
	 */
	@SneakyThrows
	public static String updateEntityFromPropFile(File propFile, String templateContent) {
		// @SneakyThrows lets checked exceptions raised below, such as the IOException from load or
		// the plain Exception thrown when not connected, propagate without a throws clause.
		Properties props = new Properties();
		props.load(new FileInputStream(propFile));
		
		String tool = props.getProperty("tool.name");
		String className = props.getProperty("tool.class.name");
		if (StringUtils.isEmpty(tool) && StringUtils.isEmpty(className)) {
			log.error("tool.name or tool.class.name must be specified in properties file.");
			throw new IllegalArgumentException("tool.name or tool.class.name must be specified in properties file.");
		}
		// tool.name wins when both properties are set; otherwise the class name is mapped, e.g.
		// tool.class.name=TestManagementTool gives ALM.
		if (StringUtils.isEmpty(tool)) {
			switch (className) {
			case "JIRABugManagementTool":
			case "BugManagementTool":
				tool = "JIRA";
				break;
			case "ALMTestManagementTool":
			case "TestManagementTool":
				tool = "ALM";
				break;
			}
		}
		String url = props.getProperty("tool.connection.url");

		AbstractLcmtTool connectedTool;
		String user;
		String password;
		switch(tool) {
		case "JIRA":
			// With a URL, a fresh tool is built and connected below; without one, the registry's
			// connected tool is used, which is null if none is connected.
			if (url != null) {
				connectedTool = new JiraConnector();
			} else {
				connectedTool = ToolRegistry.getConnectedTool(ToolType.BUG);
			}
			log.info("JIRA Tool selected");
			break;
		case "ALM":
			if (url != null) {
				connectedTool = new ALMTestManagementTool();
				break;
			}
			connectedTool = ToolRegistry.getConnectedTool(ToolType.TEST);
			log.info("ALM Tool selected");
			break;
		default:
			log.warn("Unsupported tool.name: "+tool);
			throw new IllegalArgumentException("Unsupported tool.name: "+tool);
		}
		if (connectedTool == null) {
			throw new IllegalArgumentException("No connected tool available. Either connect to "+tool+"from UI or specify tool.connection properties.");
		}
		// doConnect is called directly rather than connect(), bypassing the listener notifications
		// that connect() sends.
		if (url != null) {
			log.info(tool+": Connecting to "+url+"...");
			ConnectionParams connectionParams = new ConnectionParams();
			connectionParams.setUrl(url);
			user = props.getProperty("tool.connection.user");
			connectionParams.setUserName(user);
			password = props.getProperty("tool.connection.pass");
			connectionParams.setPassword(password);
			try {
				connectedTool.doConnect(connectionParams);
			} catch (Exception e) {
				log.error(tool+": Connection error: "+e.getMessage());
				throw e;
			}
			log.info(tool+": Connected to "+url+" as user "+user);
		}
		if (connectedTool.getConnectionState() != ConnectionState.CONNECTED) {
			log.error(tool+": Not connected");
			throw new Exception("Selected tool is not connected.");
		} else {
			String result = null;
			try {
				// Properties is a Hashtable cast raw to Map, so every property, tool.* keys
				// included, reaches the tool as an attribute.
				result = connectedTool.updateOrCreateEntity((Map) props, templateContent);
			} catch (Exception e) {
				log.error(tool+": "+e.getMessage());
				throw e;
			}
			// A null key from the tool is returned as an empty string.
			return result !=  null ? result : "";
		}
		
	}
}
