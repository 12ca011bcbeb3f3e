/*
 * Drives a text field element through the controller. Each of Focus, SetText and getText builds an
 * "xpath=" locator and index from getXPathAndIndex and calls the matching controller command. Any
 * exception becomes a map with status "false", retKey "errorMessage" and an errorMessage of the
 * form "ClassName:message". The property metadata redefines "text" as a string and adds
 * "placeholder".
 */
package com.torlelin.image.agent.qtpaddin;

import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.qtpaddin.ObjectID.InitSource;
import com.torlelin.image.agent.qtpaddin.xmlgen.Type.VariantType;
import com.torlelin.imagestudio.commands.CommandManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class MTextField extends MObject {

	/**
	 * A copy of the superclass metadata in which "text" is removed and re-added as a String entry,
	 * with "placeholder" added as well.
	 */
	private static Map<String, AbstractTestableObject.PropertyMeta> propertiesMeta;
	static {
		Class<?> parentClass = MTextField.class.getSuperclass();
				propertiesMeta = new HashMap<String, AbstractTestableObject.PropertyMeta>(
						AbstractTestableObject.getPropsMeta(parentClass));
				propertiesMeta.remove("text");
				propertiesMeta.put("text",
						new AbstractTestableObject.PropertyMeta("text", VariantType.String, false));
				propertiesMeta.put("placeholder",
						new AbstractTestableObject.PropertyMeta("placeholder", VariantType.String, true));
	}

	public MTextField(Collection<Property> elementProps, Collection<Property> searchProps, String className,
			ObjectID elementID, InitSource iSource) {
		super(elementProps, searchProps, className, elementID, iSource);
	}

	@AbstractTestableObject.FunctionMeta(description="Set keyboard focus on this text field.")
	public Map<String, Object> Focus(
			ControllerInterface controller) {
		Map<String,Object> map = null;
		try {
			// A single click (count 1) is how focus is given. The controller's map is returned
			// directly, so the finally check acts only on the map built in the catch.
			return (Map<String, Object>) controller.click("NATIVE", "xpath="+getXPathAndIndex()[0], (Integer)getXPathAndIndex()[1], 1);
		} catch (Exception e) {
			map = new HashMap<String,Object>();
			map.put("status", "false");
			map.put("retKey", "errorMessage");
			map.put("errorMessage", e.getClass().getSimpleName()+":"+e.getMessage());
			return map;
		}finally{
			if (map!=null&&map.containsKey("errorMessage")&&map.get("errorMessage")!=null&&!"".equals(map.get("errorMessage"))){
				map.put("status", "false");
				map.put("retKey", "errorMessage");
			}
		}
		
	}

	@AbstractTestableObject.FunctionMeta(description="Set (override) the text of this field.")
	public Map<String, Object> SetText(
			ControllerInterface controller,
			@ArgMeta(name = "Text",isMandatory = true) String text) {
		Map<String,Object> map = null;
		try {
			// Sends the whole text to the element, and the returned map is passed back unchanged
			// without a retKey added.
			return (Map<String, Object>) controller.elementSendText("NATIVE", "xpath="+getXPathAndIndex()[0], (Integer)getXPathAndIndex()[1], text);
		} catch (Exception e) {
			map = new HashMap<String,Object>();
			map.put("status", "false");
			map.put("retKey", "errorMessage");
			map.put("errorMessage", e.getClass().getSimpleName()+":"+e.getMessage());
			return map;
		}finally{
			if (map!=null&&map.containsKey("errorMessage")&&map.get("errorMessage")!=null&&!"".equals(map.get("errorMessage"))){
				map.put("status", "false");
				map.put("retKey", "errorMessage");
			}
		}
		
	}

	@AbstractTestableObject.FunctionMeta(description="Get the text of this field.",returnType = VariantType.String)
	public Map<String, Object> getText(
			ControllerInterface controller) {
		Map<String,Object> map = null;
		try {
			// Unlike SetText and Focus, this response map is kept in map, so retKey can be set
			// from the elementGetText command and the finally check can also flag an errorMessage
			// that the controller returns.
			map =  (Map<String, Object>) controller.elementGetText("NATIVE", "xpath="+getXPathAndIndex()[0], (Integer) getXPathAndIndex()[1]);
			map.put("retKey", CommandManager.getInstance().findCommandByMethod("elementGetText").getRetKey());

			return map;
		} catch (Exception e) {
			map = new HashMap<String,Object>();
			map.put("status", "false");
			map.put("retKey", "errorMessage");
			map.put("errorMessage", e.getClass().getSimpleName()+":"+e.getMessage());
			return map;
		}finally{
			// Forces the error status and retKey whenever the final map holds a non-empty
			// errorMessage, whether that map came from the controller or from the catch.
			if (map!=null&&map.containsKey("errorMessage")&&map.get("errorMessage")!=null&&!"".equals(map.get("errorMessage"))){
				map.put("status", "false");
				map.put("retKey", "errorMessage");
			}
		}
		
	}
}
