/*
 * A native label element whose one extra action reads its text through the controller, addressing
 * the element by the XPath and index that getXPathAndIndex supplies.
 */
package com.torlelin.image.agent.qtpaddin;

import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.qtpaddin.xmlgen.Type.VariantType;
import com.torlelin.imagestudio.commands.CommandManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class MLabel extends MObject {

	public MLabel(Collection<Property> descriptionProperties,
			Collection<Property> logicalProperties, String className,
			ObjectID foundBy, ObjectID.InitSource initSource) {
		super(descriptionProperties, logicalProperties, className, foundBy,
				initSource);
	}

	/**
	 * Returns the controller's text result, tagged with the registered elementGetText return key.
	 * An exception becomes a new map with status "false" and an errorMessage of the form
	 * SimpleName:message, such as "IllegalStateException:not found".
	 */
	@FunctionMeta(description = "Get the text of this label", returnType = VariantType.String)
	public Map<String, Object> getText(ControllerInterface controller) {
		Map<String, Object> ret = null;
		try {
			// Element 0 of getXPathAndIndex follows "xpath=" as the locator, and element 1 is the
			// index.
			ret = (Map<String, Object>) controller.elementGetText("NATIVE", "xpath="
					+ getXPathAndIndex()[0], (Integer) getXPathAndIndex()[1]);
			ret.put("retKey", CommandManager.getInstance()
					.findCommandByMethod("elementGetText").getRetKey());
		} catch (Exception ex) {
			ret = new HashMap<String, Object>();
			ret.put("status", "false");
			ret.put("retKey", "errorMessage");
			ret.put("errorMessage", ex.getClass().getSimpleName() + ":"
					+ ex.getMessage());
		} finally {
			// Marks the result failed when a non-empty "errorMessage" entry is present, using that
			// key as the result key.
			if ( (ret != null)
					&& ( (ret.containsKey("errorMessage")) && ( (ret.get("errorMessage") != null) && (!"".equals(ret.get("errorMessage")))) )) {
				ret.put("status", "false");
				ret.put("retKey", "errorMessage");
			}
		}
		return ret;
	}

}
