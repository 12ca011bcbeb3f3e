/*
 * Represents one scripted command, holding both its definition (names, method, command-string
 * templates, return type, domains) and per-step state (parameter values, scene file, position,
 * enabled). loadFromElement reads it from a DOM element and saveToElement writes back only the
 * per-step part, while copy, clone and copyFrom duplicate it. ProductConfig.onlyMode chooses which
 * of two parallel views of names, templates and parameters the getters expose. appiumParameters
 * holds the same Parameter objects as the appium-flagged entries of parameters. execute calls the
 * Client method named by method through reflection, deriving argument types and values from the
 * full parameter list.
 */
package com.torlelin.imagestudio.commands;

import com.torlelin.client.Client;
import com.torlelin.config.ProductConfig;
import com.torlelin.image.agent.InternalException;
import com.torlelin.imagestudio.model.ImageLoader;
import com.torlelin.imagestudio.ErrorReporter;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ScriptCommand implements Cloneable {
	private Logger _log = Logger.getLogger(ScriptCommand.class);

	private String name = "";
	private String appiumName = "";
	private String method;
	private String scriptMethod;
	private String qtpMethod;
	private String commandString;
	private String appiumCommandString;
	private String description;
	private String sceneFileName;
	private boolean valid = true;
	/**
	 * -1 marks a position as unset, and saveToElement leaves out any coordinate that still holds
	 * -1.
	 */
	private int x = -1, y = -1;
	private boolean enabled = true;
	private ArrayList<Parameter> parameters = new ArrayList<Parameter>();
	/**
	 * Every entry here is also in parameters as the same instance, so changing a value through
	 * either list shows in both.
	 */
	private ArrayList<Parameter> appiumParameters = new ArrayList<Parameter>();
	private ReturnType returnType = ReturnType.VOID;
	private String retKey;
	private int version = 1;
	private CommandDomain domain = CommandDomain.object;
	private boolean web = false;
	private String doc;
	private boolean load = false;
	private boolean manual = false;
	private CommandDomain driverDomain = CommandDomain.object;
	private boolean modified;
	private boolean visible = true;
	private boolean readOnly = false;

	public CommandDomain getDomain() {
		return domain;
	}

	public void setDomain(CommandDomain domain) {
		this.domain = domain;
	}

	/**
	 * Parameters are deep-copied with clone, and the appium list is rebuilt from those clones so
	 * the shared-instance rule holds in the copy. The valid, modified, visible and readOnly fields
	 * are not copied and start at their defaults.
	 */
	public ScriptCommand copy() {
		ScriptCommand sc = new ScriptCommand();
		sc.setName(name);
		sc.setAppiumName(appiumName);
		sc.setMethod(method);
		sc.setScriptMethod(scriptMethod);
		sc.setQtpMethod(qtpMethod);
		sc.setCommandString(commandString);
		sc.setAppiumCommandString(appiumCommandString);
		sc.setDescription(description);
		sc.setSceneFileName(sceneFileName);
		sc.setX(x);
		sc.setY(y);
		sc.setEnabled(enabled);
		sc.setReturnType(returnType);
		sc.setRetKey(retKey);
		sc.setVersion(version);
		sc.setDomain(domain);
		sc.setDriverDomain(driverDomain);
		sc.setWeb(web);
		sc.setDoc(doc);
		sc.setLoad(load);
		sc.setManual(manual);

		for (Parameter parameter : parameters) {
			Parameter copy = (Parameter) parameter.clone();
			sc.getParameters().add(copy);
			if (copy.isAppium()) {
				sc.getAppiumParameters().add(copy);
			}
		}

		return sc;
	}

	/**
	 * DOM getAttribute returns "" for a missing attribute. This is therefore true only when
	 * appium="true" and appiumName is absent or blank.
	 */
	private static boolean isAppiumElement(Element e) {
		if (e == null)
			return false;
		String appium = e.getAttribute("appium");
		String appiumName = e.getAttribute("appiumName");
		return "true".equals(appium) && (appiumName == null || appiumName.trim().isEmpty());
	}

	/**
	 * Attributes are read first and child elements second. A child x, y or sceneFileName element
	 * therefore overrides the attribute of the same name. Parameters are appended to the lists the
	 * command already holds.
	 */
	public void loadFromElement(Element e) {
		boolean appium = isAppiumElement(e);
		setName(e.getAttribute("name"));
		// For such an element the one name serves both modes.
		setAppiumName(appium ? e.getAttribute("name") : e.getAttribute("appiumName"));
		setMethod(e.getAttribute("method"));
		String sceneFileName = e.getAttribute("sceneFileName");
		if (e.hasAttribute("scriptMethod")) {
			setScriptMethod(e.getAttribute("scriptMethod"));
		}
		if (e.hasAttribute("qtpMethod")) {
			setQtpMethod(e.getAttribute("qtpMethod"));
		}
		if (e.hasAttribute("retKey")) {
			setRetKey(e.getAttribute("retKey"));
		}

		// A missing version comes back as "", so parseInt throws. The throw is swallowed and the
		// current version stays, which is 1 on a new object.
		String versionString = e.getAttribute("version");
		if (versionString != null) {
			try {
				setVersion(Integer.parseInt(versionString));
			} catch (Throwable t) {

			}
		}
		String domain = e.getAttribute("domain");
		if (domain != null && !domain.isEmpty()) {
			try {
				// An unknown domain name is printed and the current domain is kept. driverDomain
				// below is handled the same way.
				setDomain(CommandDomain.valueOf(domain));
			} catch (Throwable t) {
				System.out.println("Failed to load: " + e.getAttribute("name") + ", domain: " + domain);
			}
		}
		String driverDomain = e.getAttribute("driverDomain");
		if (driverDomain != null && !driverDomain.isEmpty()) {
			try {
				setDriverDomain(CommandDomain.valueOf(driverDomain));
			} catch (Throwable t) {
				System.out.println("Failed to load: " + e.getAttribute("name") + ", driverDomain: " + driverDomain);
			}
		}
		setWeb("true".equals(e.getAttribute("web")));

		if (sceneFileName != null && !sceneFileName.isEmpty()) {
			setSceneFileName(sceneFileName);
		}
		setLoad("true".equals(e.getAttribute("load")));
		setManual("true".equals(e.getAttribute("manual")));
		
		String enable = e.getAttribute("enable");
		if (enable != null && !enable.isEmpty()) {
			setEnabled(Boolean.parseBoolean(enable));
		}
		if (e.hasAttribute("x")) {
			try {
				x = Integer.parseInt(e.getAttribute("x"));
			} catch (Exception ex) {

			}
		}
		if (e.hasAttribute("y")) {
			try {
				y = Integer.parseInt(e.getAttribute("y"));
			} catch (Exception ex) {

			}
		}
		NodeList nodes = e.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Element) {
				Element element = (Element) node;
				if (element.getTagName().equals("commandString")) {
					commandString = element.getTextContent();
					// An appium element has only one template, so it serves as both commandString
					// and appiumCommandString.
					if (appium) {
						appiumCommandString = commandString;
					}
				}
				if (element.getTagName().equals("appiumCommandString")) {
					appiumCommandString = element.getTextContent();
				}
				if (element.getTagName().equals("description")) {
					description = element.getTextContent();
				}
				if (element.getTagName().equals("sceneFileName")) {
					this.sceneFileName = element.getTextContent();
				}
				if (element.getTagName().equals("doc")) {
					doc = element.getTextContent();
				}

				if (element.getTagName().equals("x")) {
					try {
						x = Integer.parseInt(element.getTextContent());
					} catch (Exception ex) {

					}
				}

				if (element.getTagName().equals("y")) {
					try {
						y = Integer.parseInt(element.getTextContent());
					} catch (Exception ex) {

					}
				}

				if (element.getTagName().equals("return")) {
					// The text is upper-cased before lookup, so "string_array" becomes
					// STRING_ARRAY. An unknown value throws IllegalArgumentException, which is not
					// caught here and stops the load partway.
					returnType = ReturnType.valueOf(element.getTextContent().toUpperCase());
				}

				if (element.getTagName().equals("parameters")) {
					NodeList pnodes = element.getChildNodes();
					for (int j = 0; j < pnodes.getLength(); j++) {
						Node pnode = pnodes.item(j);
						if (pnode instanceof Element) {
							Element pelement = (Element) pnode;
							Parameter p = new Parameter();
							p.loadFromElement(pelement);
							// On an appium element every parameter is flagged appium, so each one
							// lands in both lists.
							p.setAppium(p.isAppium() || appium);
							parameters.add(p);
							if (p.isAppium()) {
								appiumParameters.add(p);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Writes only per-step state: the names, scene file, set coordinates, the enable flag and each
	 * parameter. Method, templates, description and return type are not written.
	 */
	public void saveToElement(Element e, Document d) {
		e.setAttribute("name", name);
		e.setAttribute("appiumName", appiumName);
		if (sceneFileName != null) {
			e.setAttribute("sceneFileName", sceneFileName);
		}
		if (x != -1) {
			e.setAttribute("x", String.valueOf(x));
		}
		if (y != -1) {
			e.setAttribute("y", String.valueOf(y));
		}
		// When the element is read back, this flag makes it an appium element only if the
		// appiumName written above was blank.
		if (ProductConfig.onlyMode) {
			e.setAttribute("appium", "true");
		}
		e.setAttribute("enable", Boolean.toString(isEnabled()));

		Element pe = d.createElement("parameters");
		e.appendChild(pe);
		for (int i = 0; i < parameters.size(); i++) {
			Element me = d.createElement("parameter");
			parameters.get(i).saveToElement(me);
			pe.appendChild(me);
		}
	}

	/**
	 * Takes values from the active list, so the result depends on onlyMode. toString passes them
	 * to MessageFormat as {0}, {1} and so on, in list order.
	 */
	private String[] getParameterValues() {
		String[] params = new String[getActiveParameters().size()];
		for (int i = 0; i < params.length; i++) {
			params[i] = getActiveParameters().get(i).getValue();
		}

		return params;
	}

	/**
	 * Matching ignores case; an unknown name yields a new detached Parameter, never null.
	 */
	public Parameter findParameter(String name) {
		for (Parameter parameter : parameters) {
			if (parameter.getName().equalsIgnoreCase(name)) {
				return parameter;
			}
		}

		return new Parameter();
	}

	/**
	 * In onlyMode the appium name is returned even if it is empty.
	 */
	public String getName() {
		if (ProductConfig.onlyMode) {
			return appiumName;
		} else {
			return name;
		}
	}

	/**
	 * "Click(Zone, Element)" gives "Click". A name without "(" is returned whole.
	 */
	public String getBaseName() {
		String realName = getName();
		int i = realName.indexOf("(");
		if (i == -1) {
			return realName;
		}

		return realName.substring(0, i);
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEffectiveCommandString() {
		if (ProductConfig.onlyMode) {
			return appiumCommandString;
		} else {
			return commandString;
		}
	}

	/**
	 * Raw standard template, which copyFrom uses so that onlyMode does not change what is copied.
	 */
	private String getCommandString() {
		return commandString;
	}

	public void setCommandString(String commandString) {
		this.commandString = commandString;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ArrayList<Parameter> getParameters() {
		return parameters;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<Parameter> getActiveParameters() {
		if (ProductConfig.onlyMode) {
			return appiumParameters;
		} else {
			return parameters;
		}
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * With template "Click({0}, {1})" and values "NATIVE" and "ok", the result is "Click(NATIVE,
	 * ok)". The result is null when the effective template is null, and "" when the name is null
	 * or empty.
	 */
	@Override
	public String toString() {
		if (getName() != null && !getName().isEmpty()) {
			if (getEffectiveCommandString() == null) {
				return null;
			}
			return MessageFormat.format(getEffectiveCommandString(), (Object[]) getParameterValues());
		} else {
			return "";
		}
	}

	/**
	 * Takes the definition fields from other. Scene file, position, enabled and load stay as they
	 * were. When keepZone is false, the parameter lists are left unchanged.
	 */
	public void copyFrom(ScriptCommand other, boolean keepZone) {
		this.setName(other.getStandardName());
		this.setAppiumName(other.getAppiumName());
		this.setMethod(other.getMethod());
		this.setScriptMethod(other.getScriptMethod());
		this.setQtpMethod(other.getQtpMethod());
		this.setCommandString(other.getCommandString());
		this.setAppiumCommandString(other.getAppiumCommandString());
		this.setDescription(other.getDescription());
		this.setReturnType(other.getReturnType());
		this.setRetKey(other.getRetKey());
		this.setVersion(other.getVersion());
		this.setDomain(other.getDomain());
		this.setDriverDomain(other.getDriverDomain());
		this.setDoc(other.getDoc());
		this.setWeb(other.isWeb());
		this.setManual(other.isManual());

		if (keepZone) {
			// Remembers the first zone-typed parameter named "zone" and the first element-typed
			// parameter named "element", ignoring case, so their values survive the rebuild below.
			Parameter zoneParameter = null;
			Parameter elementParameter = null;
			if (this.parameters != null) {
				for (Parameter parameter : this.parameters) {
					if (zoneParameter == null && ImageLoader.isZoneType(parameter.getType())) {
						if (parameter.getName().equalsIgnoreCase("zone")) {
							zoneParameter = parameter;
							// A parameter taken as the zone is never also considered as the
							// element.
							continue;
						}
					}
					if (elementParameter == null && parameter.getType() == ParameterType.element) {
						if (parameter.getName().equalsIgnoreCase("element")) {
							elementParameter = parameter;
						}
					}
				}

			}
			// Both lists are replaced by clones of other's parameters, and the appium list is
			// rebuilt from the same clones.
			this.parameters = new ArrayList<Parameter>();
			this.appiumParameters = new ArrayList<Parameter>();
			for (Parameter parameter : other.getParameters()) {
				Parameter copy = (Parameter) parameter.clone();
				if (ImageLoader.isZoneType(parameter.getType()) && zoneParameter != null
						&& parameter.getName().equalsIgnoreCase("zone")) {
					copy.setValue(zoneParameter.getValue());
					// Each saved value is used once. If other has two "zone" parameters, only the
					// first one gets the old value.
					zoneParameter = null;
				} else if (parameter.getType() == ParameterType.element && elementParameter != null
						&& parameter.getName().equalsIgnoreCase("element")) {
					copy.setValue(elementParameter.getValue());
					elementParameter = null;
				}
				this.parameters.add(copy);
				if (copy.isAppium()) {
					this.appiumParameters.add(copy);
				}
			}
		}
	}

	public String getStandardName() {
		return name;
	}

	/**
	 * Looks up a public Client method by name and by the types getParameterTypes gives, then
	 * invokes it with getArguments. It returns the agent's last result map with the return value
	 * added.
	 */
	public Map<String, Object> execute(Client agent) {
		try {
			// Types and values come from all parameters, not from the active list, so the Client
			// signature must match every parameter. With no match, getMethod throws
			// NoSuchMethodException and does not return null.
			Method clientMethod = agent.getClass().getMethod(method, getParameterTypes());
			if (clientMethod != null) {
				Object res = clientMethod.invoke(agent, getArguments());
				// A null result from waitForDevice is treated as failure: status is set to false
				// and errorMessage is copied into exception.
				if("waitForDevice".equalsIgnoreCase(method) && res == null) {
					Map<String, Object> map = agent.getLastCommandResultMap();
					map.put("status", false);
					map.put("exception", map.get("errorMessage"));
					return map;
				}
				Map<String, Object> map = agent.getLastCommandResultMap();
				map.put("returnValue", res);

				return map;
			}
		} catch (Exception ex) {
			_log.error("Got an exception.", ex);
			// Here the name must match exactly. For waitForDevice a failure returns a map with
			// status false and the stack trace, and nothing is thrown.
			if("waitForDevice".equals(method)) {
				Map<String, Object> map = agent.getLastCommandResultMap();
				map.put("status", false);
				map.put("exception", ErrorReporter.getStackTrace(ex));
			
				return map;
			}
			// invoke wraps an exception thrown by the client in InvocationTargetException, so the
			// cause holds the client's own message.
			if(ex.getCause() != null) {
				throw new RuntimeException(ex.getCause().getMessage());
			}
		}
		// Reached when the exception has no cause, such as a failed lookup.
		throw new RuntimeException("Failed to execute command " + getName());
	}

	/**
	 * integer maps to int and bool maps to boolean. Every other ParameterType becomes String, so
	 * the order of this array follows the order of parameters.
	 */
	public Class<?>[] getParameterTypes() {
		Class<?>[] types = new Class<?>[parameters.size()];
		for (int i = 0; i < types.length; i++) {
			switch (parameters.get(i).getType()) {
			case integer:
				types[i] = int.class;
				break;
			case bool:
				types[i] = boolean.class;
				break;
			default:
				types[i] = String.class;
			}
		}
		return types;
	}

	public Object[] getArguments() {
		Object[] values = new Object[parameters.size()];
		for (int i = 0; i < values.length; i++) {
			try {
				String value = parameters.get(i).getValue();

				switch (parameters.get(i).getType()) {
				case integer:
					// An empty integer falls back to the default value. With no default, an
					// InternalException marked as a user-input error is thrown.
					if ("".equals(value)) {
						if (parameters.get(i).getDefaultValue().isEmpty()) {
							throw new InternalException(null, parameters.get(i).getName() + " value is missing", InternalException.USER_INPUT_ERROR);
						} else {
							value = parameters.get(i).getDefaultValue();
						}
					}
					// Commas and dots are stripped before parsing, so "1,000" gives 1000 and "2.5"
					// gives 25. Text that still isn't a number throws NumberFormatException, which
					// is wrapped below.
					values[i] = Integer.parseInt(value.replace(",", "").replace(".", ""));
					break;
				case bool:
					values[i] = Boolean.parseBoolean(value);
					break;
				default:
					values[i] = value.toString();
					break;
				}
			} catch (Exception e) {
				// Any other failure is rethrown as an InternalException marked as an internal
				// error, carrying the original message.
				if (e instanceof InternalException) {
					throw e;
				} else {
					throw new InternalException(null, e.getMessage(), InternalException.INTERNAL_ERROR);
				}
			}
		}
		return values;
	}

	/**
	 * @return the enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * @param enabled
	 *            the enabled to set
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * @return the sceneFileName
	 */
	public String getSceneFileName() {
		return sceneFileName;
	}

	/**
	 * @param sceneFileName
	 *            the sceneFileName to set
	 */
	public void setSceneFileName(String sceneFileName) {
		this.sceneFileName = sceneFileName;
	}

	/**
	 * @return the x
	 */
	public int getX() {
		return x;
	}

	/**
	 * @param x
	 *            the x to set
	 */
	public void setX(int x) {
		this.x = x;
	}

	/**
	 * @return the y
	 */
	public int getY() {
		return y;
	}

	/**
	 * @param y
	 *            the y to set
	 */
	public void setY(int y) {
		this.y = y;
	}

	public ReturnType getReturnType() {
		return returnType;
	}

	public void setReturnType(ReturnType returnType) {
		this.returnType = returnType;
	}

	public void setRetKey(String retKey) {
		this.retKey = retKey;
	}

	public String getRetKey() {
		return retKey;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * Falls back to method when no separate script method was loaded. getQtpMethod below works the
	 * same way.
	 */
	public String getScriptMethod() {
		if (scriptMethod == null) {
			return getMethod();
		}

		return scriptMethod;
	}

	public void setScriptMethod(String scriptMethod) {
		this.scriptMethod = scriptMethod;
	}

	public boolean isWeb() {
		return web;
	}

	public void setWeb(boolean web) {
		this.web = web;
	}

	public String getDoc() {
		return doc;
	}

	public void setDoc(String doc) {
		this.doc = doc;
	}

	/**
	 * True only for setApplicationTitle and setDevice, ignoring case. A null method gives false.
	 */
	public boolean isSettingCommand() {
		if (method == null) {
			return false;
		}
		return method.equalsIgnoreCase("setApplicationTitle") || method.equalsIgnoreCase("setDevice");
	}

	public String getQtpMethod() {
		if (qtpMethod == null) {
			return getMethod();
		}
		return qtpMethod;
	}

	public void setQtpMethod(String qtpMethod) {
		this.qtpMethod = qtpMethod;
	}

	/**
	 * Matches parameters by position. It copies name, description, default, pattern and the manual
	 * flag, but not value or type. Own parameters beyond the given list are left alone, and extra
	 * given entries are ignored.
	 */
	public void applyParameterInfo(ArrayList<Parameter> parameters) {
		for (int i = 0; i < this.parameters.size(); i++) {
			if (i < parameters.size()) {
				this.parameters.get(i).setName(parameters.get(i).getName());
				this.parameters.get(i).setDescription(parameters.get(i).getDescription());
				this.parameters.get(i).setDefaultValue(parameters.get(i).getDefaultValue());
				this.parameters.get(i).setPattern(parameters.get(i).getPattern());
				this.parameters.get(i).setManualValue(parameters.get(i).isManualValue());
			}
		}
	}

	public boolean isLoad() {
		return load;
	}

	public void setLoad(boolean load) {
		this.load = load;
	}

	public boolean isManual() {
		return manual;
	}

	public void setManual(boolean manual) {
		this.manual = manual;
	}

	/**
	 * Indicates that at least one of the parameters is flagged for manual
	 * input.
	 */
	public boolean hasFlaggedParameter() {
		for (Parameter parameter : parameters) {
			if (parameter.isManualValue()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the first parameter flagged for manual input, or null when none is flagged.
	 */
	public Parameter getFlaggedParameter() {
		for (Parameter parameter : parameters) {
			if (parameter.isManualValue()) {
				return parameter;
			}
		}

		return null;
	}

	public CommandDomain getDriverDomain() {
		return driverDomain;
	}

	public void setDriverDomain(CommandDomain driverDomain) {
		this.driverDomain = driverDomain;
	}

	/**
	 * @return the modified
	 */
	public boolean isModified() {
		return modified;
	}

	/**
	 * @param modified
	 *            the modified to set
	 */
	public void setModified(boolean modified) {
		this.modified = modified;
	}

	/**
	 * @return the visible
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * @param visible the visible to set
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * @return the valid
	 */
	public boolean isValid() {
		return valid;
	}

	/**
	 * @param valid the valid to set
	 */
	public void setValid(boolean valid) {
		this.valid = valid;
	}

	/**
	 * @return the appiumParameters
	 */
	public ArrayList<Parameter> getAppiumParameters() {
		return appiumParameters;
	}

	public String getAppiumCommandString() {
		return appiumCommandString;
	}

	public void setAppiumCommandString(String appiumCommandString) {
		this.appiumCommandString = appiumCommandString;
	}

	public String getAppiumName() {
		return appiumName;
	}

	public void setAppiumName(String appiumName) {
		this.appiumName = appiumName;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	/**
	 * Delegates to copy rather than Object.clone, so the result has fresh parameter lists.
	 */
	@Override
	public Object clone() {
		return copy();
	}

}
