/*
 * Loads the command catalogue from the commands.xml resource once, through a lazily created
 * singleton, and indexes it for lookup by name, parameter count and method. parseCommands turns
 * the XML into ScriptCommand objects, skipping entries by their appium attribute and upgrading old
 * property parameters. The constructor then filters the commands by product mode and fills the
 * name lists and maps. The lookup methods read those collections, and the same instance passes
 * scenario events on to the registered ScenarioListeners, catching each listener's errors so the
 * rest are still called.
 */
package com.torlelin.imagestudio.commands;

import com.torlelin.config.ProductConfig;
import com.torlelin.imagestudio.model.FileUtils;
import com.torlelin.logging.Log4jConfig;
import com.torlelin.utils.MessageBundle;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CommandManager {
	private static Logger log = Log4jConfig.getLogger(CommandManager.class);
	
	/**
	 * Section header texts, read from the message bundle once when the class is loaded.
	 */
	public static final String ObjectCommandsHeader = MessageBundle.getString("codeManager.ObjectCommands.header");
	public static final String ObjectOtherCommandsHeader = MessageBundle.getString("codeManager.ObjectOtherCommands.header");
	public static final String DeviceCommandsHeader = MessageBundle.getString("codeManager.DeviceCommands.header");
	public static final String DeviceOtherCommandsHeader = MessageBundle.getString("codeManager.DeviceOtherCommands.header");
	public static final String OtherCommandsHeader = MessageBundle.getString("codeManager.OtherCommands.header");
	public static final String MonitoringCommandsHeader = MessageBundle.getString("codeManager.MonitoringCommands.header");
	public static final String ApplicationCommandsHeader = MessageBundle.getString("codeManager.ApplicationCommands.header");
	public static final String WebShortcutsHeader = MessageBundle.getString("codeManager.WebShortcuts.header");
	public static final String UtilitiesHeader = MessageBundle.getString("codeManager.Utilities.header");
	public static final String ConfigurationHeader = MessageBundle.getString("codeManager.Configuration.header");

	/**
	 * Created on the first call to getInstance; the constructor does all the loading, so that
	 * first call pays for the XML parse.
	 */
	private static CommandManager instance;
	public static CommandManager getInstance() {
		if (instance == null) {
			instance = new CommandManager();
		}
		return instance;
	}

	/**
	 * Names offered for version 1 and for later versions; each list starts with an empty entry at
	 * index 0.
	 */
	private ArrayList<String> commandNames = new ArrayList<>();
	private ArrayList<String> versionedCommandNames = new ArrayList<>();
	/**
	 * Only commands kept by the mode filters and not marked includeInUI="false" are keyed here, by
	 * lower-cased name; a later duplicate name replaces an earlier one.
	 */
	private HashMap<String, ScriptCommand> commandsByLowerName = new HashMap<>();
	/**
	 * Every parsed command, including those the mode filters drop; the method lookups search this
	 * list.
	 */
	private List<ScriptCommand> allCommands = new LinkedList<>();
	/**
	 * Kept commands grouped by getMethod, in file order within each group.
	 */
	private HashMap<String, ArrayList<ScriptCommand>> commandsByMethod = new HashMap<>();
	
	public HashMap<String, ArrayList<ScriptCommand>> getCommandsByMethod() {
		return commandsByMethod;
	}
	
	/**
	 * Returns null, not an empty list, when no kept command has this method.
	 */
	public List<ScriptCommand> getCommandsForMethod(String method) {
		return commandsByMethod.get(method);
	}
	
	private ArrayList<ScenarioListener> listeners = new ArrayList<>();

	private CommandManager() {
		// The blank entry is added before any command, so it stays at index 0.
		commandNames.add("");
		versionedCommandNames.add("");

		String xml = null;
		try {
			xml = FileUtils.read(CommandManager.class.getClassLoader().getResourceAsStream("com/torlelin/commands.xml"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		// If reading failed, xml is still null and parseCommands throws a RuntimeException, so
		// construction fails.
		ArrayList<ScriptCommand> commands = parseCommands(xml);
		for (ScriptCommand command : commands) {
			// Added before the filters, so findCommandByMethod and findCommands still see commands
			// dropped below.
			allCommands.add(command);
			// Mode filters, applied in turn: under silk any name starting with StartCall is
			// dropped, in load mode only isLoad commands stay, and in manual mode only isManual
			// ones stay.
			if (ProductConfig.silk && command.getName().startsWith("StartCall")) {
				continue;
			}
			if (ProductConfig.loadMode && !command.isLoad()) {
				continue;
			}
			if (ProductConfig.manualMode && !command.isManual()) {
				continue;
			}
			// Commands with includeInUI="false" are still grouped by method below, but they get no
			// name entry.
			if (command.isModified()) {
				commandNames.add(command.getName());
				// Version 2 and above, which includes every heading element, also goes into the
				// versioned list.
				if (command.getVersion() > 1) {
					versionedCommandNames.add(command.getName());
				}
				commandsByLowerName.put(command.getName().toLowerCase(), command);
			}
			if (commandsByMethod.containsKey(command.getMethod())) {
				commandsByMethod.get(command.getMethod()).add(command);				
			} else {
				ArrayList<ScriptCommand> list = new ArrayList<>();
				list.add(command);
				commandsByMethod.put(command.getMethod(), list);
			}
		}
	}

	/**
	 * Rewrites the DOM in place before loadFromElement reads it. For a file version below 9.8,
	 * which includes the -1 from a missing or unreadable version, a command whose name contains
	 * ElementSetProperty or ElementGetProperty has the first type="property" parameter under each
	 * parameters child retyped to property_set or property_get.
	 */
	private static void upgradeLegacyProperty(double version, Element commandElement) {
		if (version < 9.8) {
			String name = commandElement.getAttribute("name");
			if (name.contains("ElementSetProperty")) {
				NodeList nodeList = commandElement.getChildNodes();
				for (int i = 0; i < nodeList.getLength(); i++) {
					Node childNode = nodeList.item(i);
					if (childNode instanceof Element) {
						Element element = (Element) childNode;
						if (element.getTagName().equals("parameters")) {
							NodeList paramNodeList = element.getChildNodes();
							for (int j = 0; j < paramNodeList.getLength(); j++) {
								Node paramNode = paramNodeList.item(j);
								if (paramNode instanceof Element) {
									Element paramElement = (Element) paramNode;
									if (paramElement.getAttribute("type").equals("property")) {
										paramElement.setAttribute("type", "property_set");

										log.warn("ElementSetProperty command was upgraded.");
										// Leaves only the inner parameter loop, so at most one
										// parameter is changed per parameters element.
										break;
									}
								}
							}
						}
					}
				}
			} else if (name.contains("ElementGetProperty")) {
				NodeList nodeList = commandElement.getChildNodes();
				for (int i = 0; i < nodeList.getLength(); i++) {
					Node childNode = nodeList.item(i);
					if (childNode instanceof Element) {
						Element element = (Element) childNode;
						if (element.getTagName().equals("parameters")) {
							NodeList paramNodeList = element.getChildNodes();
							for (int j = 0; j < paramNodeList.getLength(); j++) {
								Node paramNode = paramNodeList.item(j);
								if (paramNode instanceof Element) {
									Element paramElement = (Element) paramNode;
									if (paramElement.getAttribute("type").equals("property")) {
										paramElement.setAttribute("type", "property_get");

										log.warn("ElementGetProperty command was upgraded.");
										break;
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns -1 for an empty or non-numeric version; for example "abc" gives -1, so such files
	 * count as older than 9.8.
	 */
	private static double parseVersion(String version) {
		double res = -1;
		if (version != "") {
			try {
				res = Double.parseDouble(version);
			} catch (NumberFormatException e) {
				res = -1;
			}
		}
		return res;
	}

	public static ArrayList<ScriptCommand> parseCommands(String content) {
		Document doc;
		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// External entities and external DTDs are turned off before the builder is made,
			// because factory settings apply only to builders created after them.
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			byte[] bytes = content.getBytes();
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			doc = docBuilder.parse(new InputSource(new InputStreamReader(bais, "UTF-8")));
		} catch (Exception e1) {
			log.error("Got an exception.", e1);
			throw new RuntimeException(e1);
		}
		ArrayList<ScriptCommand> commands = new ArrayList<>();
		Element root = doc.getDocumentElement();

		double version = parseVersion(root.getAttribute("version"));
		NodeList nodeList = root.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node childNode = nodeList.item(i);
			if (childNode instanceof Element) {
				Element commandSourceElement = (Element) childNode;
				ScriptCommand command = new ScriptCommand();
				String appiumPropertyValue = commandSourceElement.getAttribute("appium");
				// In onlyMode, only entries with appium "true" or "only" are kept; otherwise only
				// "only" entries are skipped. A missing attribute reads as "", so such an entry is
				// kept only outside onlyMode.
				if (ProductConfig.onlyMode ? !("true".equals(appiumPropertyValue) || "only".equals(appiumPropertyValue)) :
											"only".equals(appiumPropertyValue)) {
					continue;
				}
				// Missing attributes read as "", so both flags default to true; only a
				// case-insensitive "false" clears them.
				command.setModified(!"false".equalsIgnoreCase(commandSourceElement
						.getAttribute("includeInUI")));
				command.setVisible(!"false".equalsIgnoreCase(commandSourceElement
						.getAttribute("requireAgent")));
				if (commandSourceElement.getNodeName().equals("command")) {
					// The upgrade must run first, because loadFromElement reads the parameter
					// types it rewrites.
					upgradeLegacyProperty(version, commandSourceElement);
					command.loadFromElement(commandSourceElement);
				} else if (commandSourceElement.getNodeName().equals("heading")) {
					command.setName(commandSourceElement.getAttribute("name"));
					command.setVersion(2);
				}
				commands.add(command);
			}
		}

		return commands;
	}

	public void addListener(ScenarioListener listener) {
		listeners.add(listener);
	}
	
	public void fireCommandSelectionChanged(int row) {
		// Each listener call is wrapped so that one throwing listener does not stop the others
		// from being told.
		for (ScenarioListener listener : listeners) {
			try {
				listener.commandSelectionChanged(row);
			} catch (Throwable t) {
				log.error("Got an exception.", t);
			}
		}
	}
	
	public void fireCurrentCommandParamsChanged() {
		for (ScenarioListener listener : listeners) {
			try {
				listener.currentCommandParamsChanged();
			} catch (Throwable t) {
				log.error("Got an exception.", t);
			}
		}
	}
	
	public void fireCommandNameChanged(String oldValue) {
		for (ScenarioListener listener : listeners) {
			try {
				listener.commandNameChanged(oldValue);
			} catch (Throwable t) {
				log.error("Got an exception.", t);
			}
		}
	}

	public void fireScenarioSaved() {
		for (ScenarioListener listener : listeners) {
			try {
				listener.scenarioSaved();
			} catch (Throwable t) {
				log.error("Got an exception.", t);
			}
		}
	}
	public void fireScenarioLoaded() {
		for (ScenarioListener listener : listeners) {
			try {
				// Here and in fireCommandTableChanged, errors from a listener are dropped without
				// a log entry.
				listener.scenarioLoaded();
			} catch (Throwable t) {}
		}
	}

	public void fireCommandTableChanged(String oldValue) {
		for (ScenarioListener listener : listeners) {
			try {
				listener.commandTableChanged(oldValue);
			} catch (Throwable t) {}
		}

		
	}

	/**
	 * Any version above 1 selects the versioned list; each call returns a new array.
	 */
	public String[] getCommandNames(int version) {
		if (version > 1) {
			return versionedCommandNames.toArray(new String[0]);
		} else {
			return commandNames.toArray(new String[0]);
		}
	}

	/**
	 * Matches on the part before the first parenthesis plus the parameter count; for example
	 * "Click(zone, element)" with numParams -1 looks up "click" with 2 parameters, and "Swipe()"
	 * gives 0. Only commands whose standard name has a parenthesis take part. When none match, or
	 * parsing throws as it does with a missing closing parenthesis, the whole lower-cased text is
	 * looked up directly.
	 */
	public ScriptCommand findCommand(String commandName, int numParams) {
		if (commandName == null) {
			return null;
		}
		try {
			String lookupName = null;
			// indexOf > 0 means that text starting with a parenthesis is treated as a plain name.
			if (commandName.indexOf("(") > 0) {
				lookupName = commandName.substring(0, commandName.indexOf("(")).toLowerCase();
				if (numParams == -1) {
					String[] tokens = commandName.substring(commandName.indexOf("(") + 1, 
							commandName.lastIndexOf(")")).split(",");
					// Splitting an empty argument text yields one empty token, which means no
					// parameters.
					if ((tokens.length == 1) && (tokens[0].equals("")))
						numParams = 0;
					else
						numParams = tokens.length;
				}
			} else {
				lookupName = commandName.toLowerCase();
			}
			// HashMap iteration order decides which command wins if several share a name and
			// count.
			for (ScriptCommand command : commandsByLowerName.values()) {
				if (!command.getStandardName().contains("(")) {
					continue;
				}
				if ((command.getStandardName().substring(0, 
						command.getStandardName().indexOf("(")).toLowerCase().equals(lookupName))
						&& (command.getParameters().size() == numParams)) {
					return command;
				}
			}
		}
		catch (Exception e) {
			log.warn(e);
		}
		return commandsByLowerName.get(commandName.toLowerCase());
	}

	/**
	 * Returns the first command in file order whose method, or script method when the method is
	 * null, equals the argument after trimming, ignoring case; it searches all commands, filtered
	 * or not.
	 */
	public ScriptCommand findCommandByMethod(String method) {
		try {
			for (ScriptCommand command : allCommands) {
				String commandMethod = command.getMethod();
				if (commandMethod == null) {
					commandMethod = command.getScriptMethod();
				}
				if ((commandMethod != null) && (commandMethod.trim().equalsIgnoreCase(method))) {
					return command;
				}
			}
			return null;
		}
		catch (Exception e) {
			log.warn(e);
		}
		return null;
	}

	public boolean isCommandEnabled(String method) {
		// Drops everything up to the first dot, so "client.click" gives "click"; without a dot,
		// indexOf is -1 and the whole text is kept.
		String enableMethod = method.substring(method.indexOf('.') + 1);
		// lockdevice is always reported disabled; unknown methods count as enabled, and known ones
		// follow their requireAgent flag.
		if (enableMethod.toLowerCase().equals("lockdevice")) {
			return false;
		}
		ScriptCommand command = findCommandByMethod(enableMethod);
		if (command == null) {
			return true;
		}
		return command.isVisible();
	}

	/**
	 * Collects every command whose getQtpMethod value, or method when that is null, matches
	 * ignoring case without trimming; returns an empty list rather than null.
	 */
	public List<ScriptCommand> findCommands(String method) {
		List<ScriptCommand> list = new LinkedList<>();
		try {
			for (ScriptCommand command : allCommands) {
				String commandMethod = command.getQtpMethod();
				if (commandMethod == null) {
					commandMethod = command.getMethod();
				}
				if ((commandMethod != null) && (commandMethod.equalsIgnoreCase(method))) {
					list.add(command);
				}
			}
			return list;
		}
		catch (Exception e) {
			log.warn(e);
		}
		return list;
	}
}
