package com.torlelin.image.agent.qtpaddin;

import com.torlelin.image.agent.qtpaddin.xmlgen.Type.VariantType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Represent Micclass: MContainer, a named screen (activity) or browser that holds the objects
 * found in it.
 */
public class MContainer extends AbstractTestableObject {

	private static Map<String, PropertyMeta> propertiesMeta = new HashMap<String, PropertyMeta>();
	static {
		propertiesMeta.put("micclass", new PropertyMeta("micclass", VariantType.String, false));
		propertiesMeta.put("name", new PropertyMeta("name", VariantType.String, true));
	}

	public MContainer(String name, Collection<Property> properties) {
		super(name, properties, null);
	}

	public static MContainer forName(String name) {
		return new MContainer(name, Collections.singleton(new Property("name", name, MContainer.class)));
	}

	@Override
	protected ObjectID generateObjectID() {
		return ObjectID.getObjectIDBuilder().setIdType(ObjectID.IdType.MCONTAINER).setIdName(getDisplayName()).build();
	}

	@Override
	public ITestable getParent() {
		return null;
	}

	@Override
	public tagRECT getRectangle() {
		return null;
	}
}
