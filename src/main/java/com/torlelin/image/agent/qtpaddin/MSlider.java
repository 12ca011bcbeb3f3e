/*
 * Describes a slider element type. It extends the inherited property metadata with a decimal
 * "value" property and integer "low_bound" and "up_bound" properties. Its only operation, Slide,
 * always throws an internal error.
 */
package com.torlelin.image.agent.qtpaddin;

import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.qtpaddin.ObjectID.InitSource;
import com.torlelin.image.agent.qtpaddin.xmlgen.Type.VariantType;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class MSlider extends MObject {
	/**
	 * Built once in the static block as a new HashMap copy of the superclass metadata, so the
	 * three added entries do not alter the parent's map.
	 */
	private static Map<String, AbstractTestableObject.PropertyMeta> propertiesMeta;
	static {
		Class<?> parentClass = MSlider.class.getSuperclass();
				propertiesMeta = new HashMap<String, AbstractTestableObject.PropertyMeta>(
						AbstractTestableObject.getPropsMeta(parentClass));
				propertiesMeta.put("value",
						new AbstractTestableObject.PropertyMeta("value", VariantType.Decimal, false));
				propertiesMeta.put("low_bound", new AbstractTestableObject.PropertyMeta("low_bound",
						VariantType.Integer, true));
				propertiesMeta.put("up_bound", new AbstractTestableObject.PropertyMeta("up_bound",
						VariantType.Integer, true));
	}

	public MSlider(Collection<Property> elementProps, Collection<Property> searchProps, String className,
			ObjectID elementID, InitSource iSource) {
		super(elementProps, searchProps, className, elementID, iSource);
	}

	@AbstractTestableObject.FunctionMeta(description = "Slide to the specified value. Not implemented yet.")
	public Map<String, Object> Slide(ControllerInterface controller, 
			@ArgMeta(name = "Value", isMandatory = true) Integer value) {
		// Every call ends here, whatever the value argument, so callers always get an
		// InternalException.
		throw new InternalException(null, "Not implemented yet.", InternalException.INTERNAL_ERROR);
	}
	
}
