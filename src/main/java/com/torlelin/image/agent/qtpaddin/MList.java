/*
 * A native list element whose action scrolls until a child matching one property comes into view,
 * using the controller's list-select call.
 */
package com.torlelin.image.agent.qtpaddin;

import com.torlelin.image.agent.InternalException;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.qtpaddin.xmlgen.Type.VariantType;

import java.util.Collection;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class MList extends MObject {

	public MList(Collection<Property> descriptionProperties,
			Collection<Property> logicalProperties, String className,
			ObjectID foundBy, ObjectID.InitSource initSource) {
		super(descriptionProperties, logicalProperties, className, foundBy,
				initSource);
	}

	@FunctionMeta(description = "Scroll the list to an element with the given property.\n"
			+ "NOTE: not all the properties are supported for every platform.", returnType = VariantType.Void)
	public Map<String, Object> ScrollTo(ControllerInterface controller,
			@ArgMeta(name = "PropName", isMandatory = true) String propName,
			@ArgMeta(name = "PropValue", isMandatory = true) String propValue,
			@ArgMeta(isMandatory = false, name = "Index", defaultValue = "0") Integer index) {
		// The list is passed as an empty string and the target as propName=propValue; for example,
		// text and Settings give "text=Settings". Any exception here, including one from
		// getXPathAndIndex, is rethrown as an InternalException with INTERNAL_ERROR.
		try {
			getXPathAndIndex();

			return (Map<String, Object>) controller.elementListSelect("", propName
					+ "=" + propValue, index, false);
		} catch (Exception e) {
			throw new InternalException(e, "Failed to select element in list",
					InternalException.INTERNAL_ERROR);
		}
	}

}
