/*
 * Acts as a web element inside a web view: it resolves a JavaScript context from a device dump and
 * its parent's locator, reads element properties through MAutoLib, and dispatches method calls.
 * The constructor calls getContext, so the context is built once at creation and reused
 * afterwards. getProperties keeps a cache of normalised property names, backed by script reads and
 * description properties. execute removes an optional "GUI_" or "JS_" prefix from the method name.
 * It then sends the call to the inherited object function, to a script call, or to the object
 * function with a script fallback.
 */
package com.torlelin.image.agent.qtpaddin.web;

import com.torlelin.device.dump.UiNode;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.qtpaddin.AbstractTestableObject.ArgMeta;
import com.torlelin.image.agent.qtpaddin.AbstractTestableObject.FunctionMeta;
import com.torlelin.image.agent.qtpaddin.AbstractTestableObject.Property;
import com.torlelin.image.agent.qtpaddin.ITestable;
import com.torlelin.image.agent.qtpaddin.MDriver;
import com.torlelin.image.agent.qtpaddin.MObject;
import com.torlelin.image.agent.qtpaddin.MWebView;
import com.torlelin.image.agent.qtpaddin.ObjectID;
import com.torlelin.image.agent.qtpaddin.ObjectID.IdType;
import com.torlelin.image.agent.qtpaddin.ObjectID.InitSource;
import com.torlelin.image.agent.qtpaddin.QtpAddinControllerHelper;
import com.torlelin.image.agent.qtpaddin.QtpAddinControllerInterface;
import com.torlelin.image.agent.qtpaddin.xmlgen.Type.VariantType;
import com.torlelin.javascript.JavaScriptUtils;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class MWebProxy extends MObject {
	
	/**
	 * Identifier given to the constructor and replaced by updateID; generateObjectID copies
	 * whatever value it holds at call time into the object's ID.
	 */
	public long web_id;
	
	/**
	 * Built lazily by getContext and then reused, so property reads and script runs all target the
	 * same match.
	 */
	JavaScriptUtils context;
	
	private static final Logger log = Logger.getLogger(MWebProxy.class);

	public MWebProxy(Collection<Property> object2, Collection<Property> object3, String deviceName,
			ObjectID id, InitSource source, long web_id) {
		super(object2, object3, deviceName, id, source);
		this.getContext();
		this.web_id = web_id;
	}
	
	/**
	 * On the first call, takes a device dump using the helper's overdue time and timeout, then
	 * passes the parent's locator string, that dump root and the locator index to getImageMatch.
	 * The result is cached, so later calls return the same context without taking a new dump.
	 */
	public JavaScriptUtils getContext() {
		if (context == null) {
			int i = 0;
			Object parentLogicalName = null;
			ITestable parent = getParent();
			Object[] parentLocator = {null, 0};
			
			UiNode root = this.getDevice().getDump(QtpAddinControllerHelper.getInstance().getDumpOverdueTime(),
					QtpAddinControllerHelper.getInstance().getDumpTimeout());
			
			// Only an MWebView parent supplies a locator; any other parent, or none, leaves the
			// default {null, 0}.
			if (parent instanceof MWebView) {
				parentLocator = ((MObject)parent).getLocator();
			}

			
			this.context = this.getDevice().getImageMatch((String)parentLocator[0], root, (Integer)parentLocator[1]);
		}
		return context;
	}

	@Override
	public String getDisplayName() {
		// A failed lookup is logged and treated like a missing name. getProperties returns "" for
		// absent names, so the blank check also sends that case to the inherited name.
		String logicalName = null;
		try {
			logicalName = (String) getProperties(new String[] {"logicalName"}).get(0);
		} catch (Exception e) {
			log.error("Failed to get logicalName", e);
		}
		if (logicalName != null && !logicalName.trim().isEmpty())
			return logicalName;
		return super.getDisplayName();
	}

	@Override
	public String getElementType() {
		return micclass == null ? "MWebElement" : micclass;
	}

	@Override
	public List<Object> getProperties(String[] names) {
		List<Object> ret = new ArrayList<Object>(names.length);
		// The cache is refreshed when the ID came from a description (every call), when
		// PROPERTIES_EXPIRE_TIME has passed since the last refresh, or when nothing is cached yet.
		// Otherwise cached values are returned as they are.
		if (this.getObjectID().source == InitSource.FROM_DESCRIPTION || System.currentTimeMillis() - cachedPropsTimeStamp > PROPERTIES_EXPIRE_TIME || cachedRuntimeProperties.isEmpty()) {
			try {
				cachedRuntimeProperties.putAll(MAutoLib.getAllProperties(this, this.getContext()));
			} catch (Exception e) {
				log.error("Error while getting all runtime properties: ", e);
			}
			for (String name : names) {
				// Keys are normalised to lower case with spaces turned into underscores, so "Inner
				// Text" is looked up as "inner_text". Names the bulk read missed are fetched one
				// at a time. Null or "" results are not stored, so they are asked for again on the
				// next refresh.
				if (!cachedRuntimeProperties.containsKey(name.toLowerCase().replace(" ", "_"))) {
					try {
						Object value = MAutoLib.getProperties(this, new String[] {name}, this.getContext())[0];
						if (value != null && !value.equals(""))
							cachedRuntimeProperties.put(name.toLowerCase().replace(" ", "_"), value);
					} catch (Exception e) {
						log.error("Error while getting javaScript property: " + name, e);
					}
				}
			}
			cachedPropsTimeStamp = System.currentTimeMillis();
			// Description properties are stored under their names as given, and only where no
			// runtime value exists under that key.
			for (Property p : this.getDescriptionProperties()) {
				if (!cachedRuntimeProperties.containsKey(p.getName()))
					cachedRuntimeProperties.put(p.getName(), p.getValue());
			}
		}
		
		// get the final properties
		for (String propName : names) {
			// An unknown name yields "", so the returned list always has one entry per requested
			// name, in the same order.
			if (cachedRuntimeProperties.containsKey(propName.toLowerCase().replace(" ", "_")))
				ret.add(cachedRuntimeProperties.get(propName.toLowerCase().replace(" ", "_")));
			else
				ret.add("");
		}
		
		return ret;
	}
	
	/**
	 * Keeps the device name and init source of the default ID but forces type MOBJECT and adds the
	 * current web_id.
	 */
	@Override protected ObjectID generateObjectID() {
		ObjectID origID = super.generateObjectID();
		return ObjectID.getObjectIDBuilder().setDeviceName(origID.device_name)
				.setIdType(IdType.MOBJECT).setInitSource(origID.source).setWebId(web_id).build();
	}
	
	@Override
	@FunctionMeta(description = "", override = true)
	public Map<String, Object> count(ControllerInterface controllerInterface) {
		return null;
	}

	@Override
	@FunctionMeta(description = "", override = true)
	public Map<String, Object> APICall(ControllerInterface controllerInterface, @ArgMeta(name = "Script") String script) {
		return null;
	}
	
	@Override
	@FunctionMeta(description = "Make this element visible on it's container", override = true, hide = false)
	public Map<String, Object> scrollIntoView(ControllerInterface controllerInterface) {
		return null;
	}
	
	@FunctionMeta(description = "Run JavaScript on the underlying WEB element. Reffer the element in the script by ElementName (e by default)."
			, returnType = VariantType.Variant)
	public Map<String, Object> runScript(ControllerInterface controllerInterface, @ArgMeta(name = "JavaScript") String script, 
			@ArgMeta(name = "ElementName", isMandatory = false, defaultValue = "e") String elementName) {
		// The "retKey" entry names the map key ("res") that holds the script result. The context
		// field is used directly; the constructor has already set it.
		Map<String, Object> ret = new HashMap<>();
		ret.put("status", "true");
		ret.put("retKey", "res");
		ret.put("res", MAutoLib.runOnElement(this, script, elementName, this.context));
		return ret;
	}

	@Override
	public List<ITestable> getChildren() {
		return super.getChildren();
	}
	
	@Override
	public List<ITestable> getChildren(String filter) {
		// Always empty, whatever the filter.
		return Collections.emptyList();
	}
	
	@Override
	public ITestable getParent() {
		return super.getParent();
	}
	
	public void updateID(long web_id) {
		this.web_id = web_id;
	}
	
	private void scrollIfNeeded() {
		// Runs only when MDriver's webAutoScroll flag is set. A failure is logged as a warning and
		// not rethrown, so the call that follows still proceeds.
		if (MDriver.getInstance().webAutoScroll) {
			try {
				MAutoLib.run(this, this.getContext(), "undefined");
			} catch (Exception e) {
				log.warn("Failed to autoScroll");
			}
		}
	}
	
	@Override
	public Map<String, Object> execute(String method, Object[] parameters, QtpAddinControllerInterface controller){
		MethodType jsMethodType = null;
		
		// The prefix match ignores case, so "js_Click" becomes method "Click" with type JS. A name
		// with no known prefix is left unchanged, and jsMethodType stays null.
		for (MethodType type : MethodType.values()) {
			String func_prefix = type.name() + "_";
			if (method.toLowerCase().startsWith(func_prefix.toLowerCase())) {
				method = method.substring(func_prefix.length());
				jsMethodType = type;
				break;
			}
		}
		
		boolean tryUseObject = jsMethodType == MethodType.GUI;
		
		// A GUI prefix uses only the inherited function; its exceptions reach the caller with no
		// script fallback.
		if (tryUseObject) {
			scrollIfNeeded();
			return super.execute(method, parameters, controller);
		}
		if (jsMethodType == null) {
			//check if this is ITestable function
			scrollIfNeeded();
			try {
				return super.execute(method, parameters, controller);
			} catch (InternalException e) {
				// For an unprefixed name, an InternalException caused by a bad parameter or a
				// missing method falls through to the script call below. Any other cause is
				// rethrown.
				if (e.getCause() instanceof InvalidParameterException || e.getCause() instanceof NoSuchMethodException) {
					// continue
				} else {
					throw e;
				}
			}
		}
		
		Map<String, Object> ret = new HashMap<>();
		ret.put("status", "true");
		ret.put("retKey", "result");
		
		Object result = null;
		
		// A JS prefix skips the inherited function entirely and passes the type to MAutoLib. The
		// unprefixed fallback uses the overload without a type.
		if (jsMethodType != null)
			result = MAutoLib.run(this, this.getContext(), method, jsMethodType, parameters);
		else
			result = MAutoLib.run(this, this.getContext(), method, parameters);
			
		ret.put("result", result);
		
		return ret;
	}

	/** Kind of a prefixed function name: GUI runs the object's own function, JS the library's. */
	public enum MethodType {
		/**
		 * Each constant's name plus "_" is the prefix execute tests.
		 */
		GUI, JS
	}
}
