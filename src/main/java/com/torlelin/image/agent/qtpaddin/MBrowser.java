/*
 * Represents a browser view as a test object, built from description and default properties. Its
 * screen rectangle is taken from the device's proxy settings, using their on-screen location and
 * size. Its display name is the browser_name property when that is set and not blank.
 */
package com.torlelin.image.agent.qtpaddin;

import com.torlelin.image.agent.qtpaddin.xmlgen.Type.VariantType;

import java.awt.Dimension;
import java.awt.Point;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Represent Micclass: Browser.
 */
@Component
public class MBrowser extends MObject {

    public MBrowser(Collection<Property> properties, Collection<Property> defaultProperties, String name, ObjectID objectID, ObjectID.InitSource initSource) {
        super(properties, defaultProperties, name, objectID, initSource);
        
    }
    
	private static Map<String, PropertyMeta> propertiesMeta = new HashMap<String, PropertyMeta>();
	static {
		propertiesMeta.put("device_pixel_ratio", new PropertyMeta("device_pixel_ratio", VariantType.Decimal, false));
		propertiesMeta.put("title", new PropertyMeta("title", VariantType.String, false));
		propertiesMeta.put("browser_name", new PropertyMeta("browser_name", VariantType.String, true));
	}

    @Override
    public tagRECT getRectangle() {
        Point location = this.getDevice().getProxySettings().getLocationOnScreen();
        Dimension dim = this.getDevice().getProxySettings().getSize();
        // Arguments follow the order top, bottom, left, right; for example, location (10,20) and
        // size 300x400 give (20, 420, 10, 310), with fractional sizes truncated.
        return new tagRECT(location.y, (int)(location.y + dim.getHeight()), location.x, (int)(location.x + dim.getWidth()));
    }

	@Override
	public String getDisplayName() {
		// A blank or whitespace-only browser_name falls back to the inherited name; the value is
		// trimmed only for this test and is returned untrimmed.
		if ((getDescriptionProperty("browser_name") == null) || 
				(getDescriptionProperty("browser_name").getValue().toString().trim().isEmpty())) {
			return super.getDisplayName();
		} else {
			return getDescriptionProperty("browser_name").getValue().toString();
		}
	}
}
