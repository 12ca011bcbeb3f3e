/*
 * Drives an on/off switch element. Switch sets the element's "on" property through the controller
 * and locates the element by an xpath locator and index from getXPathAndIndex. It returns the
 * controller's response map tagged with the command's return key. Any exception is turned into an
 * error map instead of being thrown.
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
public class MSwitch extends MObject {

	/**
	 * Starts as a copy of the superclass metadata with a boolean "checked" property added, built
	 * once when the class loads.
	 */
	private static Map<String, AbstractTestableObject.PropertyMeta> propertiesMeta;
	static {
		Class<?> parentClass = MSwitch.class.getSuperclass();
				propertiesMeta = new HashMap<String, AbstractTestableObject.PropertyMeta>(
						AbstractTestableObject.getPropsMeta(parentClass));
				propertiesMeta.put("checked",
						new AbstractTestableObject.PropertyMeta("checked", VariantType.Boolean, false));
	}

	public MSwitch(Collection<Property> elementProps, Collection<Property> searchProps, String className,
			ObjectID elementID, InitSource iSource) {
		super(elementProps, searchProps, className, elementID, iSource);
	}

	@AbstractTestableObject.FunctionMeta(description="Switch on or off.")
	public Map<String, Object> Switch(
			ControllerInterface controller,
			@AbstractTestableObject.ArgMeta(name = "On", isMandatory = false,defaultValue = "true") Boolean state) {
		// Kept outside the try so the finally block can inspect whichever map was produced, either
		// the controller's response or the error map.
		Map<String,Object> map = null;
		try {
			// getXPathAndIndex() is called twice. Element 0 becomes the "xpath=" locator and
			// element 1 is cast to Integer as the match index. The Boolean state is sent as the
			// string "true" or "false", and a null state throws inside the try and ends in the
			// error map.
			map = (Map<String, Object>) controller.elementSetProperty("NATIVE", "xpath="+getXPathAndIndex()[0], (Integer) getXPathAndIndex()[1], "on", state.toString());
			// retKey tells the caller which entry of the map holds the result, taken from the
			// command registered for elementSetProperty.
			map.put("retKey", CommandManager.getInstance().findCommandByMethod("elementSetProperty").getRetKey());
			return map;
		} catch (Exception e) {
			map = new HashMap<String,Object>();
			map.put("status", "false");
			map.put("retKey", "errorMessage");
			map.put("errorMessage", e.getClass().getSimpleName()+":"+e.getMessage());
			return map;
		}finally{
			// Runs on both paths. If the controller's own response carries a non-empty
			// errorMessage, status is forced to "false" and retKey to "errorMessage", so an error
			// reported without an exception is still flagged.
			if (map!=null&&map.containsKey("errorMessage")&&map.get("errorMessage")!=null&&!"".equals(map.get("errorMessage"))){
				map.put("status", "false");
				map.put("retKey", "errorMessage");
			}
		}
		
	}

}
