/*
 * Builds one node of a UI dump tree from an Android UI element. The constructor stores the element
 * and the scale factors. init() then stores scaled bounds, turns the element's non-null fields
 * into node properties, and wraps each child element in a new node appended here.
 * ProductConfig.automationOnly picks the property keys: the element's own names, or the automation
 * names that mapPropertyName also translates to.
 */
package com.torlelin.device;

import com.torlelin.config.ProductConfig;
import com.torlelin.dom.wrapper.DefaultDumpNode;
import com.torlelin.device.dump.PropertyBuilder;
import com.torlelin.image.agent.android.adb.dump.AndroidUiElement;
import com.torlelin.image.agent.qtpaddin.TestableFactory;
import com.torlelin.logging.Log4jConfig;

import java.awt.Rectangle;

import org.apache.log4j.Logger;

public class AndroidDumpNode extends DefaultDumpNode {

	private static final Logger _log = Log4jConfig.getLogger(AndroidDumpNode.class);

	private AndroidUiElement element = null;
	private double scaleX = 1;
	private double scaleY = 1;
	/**
	 * Set at the end of init(), so a later call returns at once instead of adding the properties
	 * and child nodes again.
	 */
	private boolean initialized = false;
	
	public AndroidDumpNode(AndroidUiElement element, AndroidDumpNode parent, String name,  double scaleX, double scaleY) {
		super(parent, name);
		this.element = element;
		// Both scale factors stay at 1 unless the constructor receives two positive values, so a
		// zero or negative value in either one leaves both unscaled.
		if (scaleX > 0 && scaleY > 0) {
			this.scaleX = scaleX;
			this.scaleY = scaleY;
		}
		init();
	}

	@Override
	protected String mapPropertyName(String name) {
		// The renames apply only in automation mode, so "hint" reaches super.mapPropertyName as
		// "placeholder". Any other name, and every name when the flag is off, passes through
		// unchanged.
		if (ProductConfig.automationOnly) {
			switch (name) {
				case "hint":
					name = "placeholder";
					break;
				case "id":
					name = "identifier";
					break;
				case "class":
					name = "android_class";
					break;
				case "contentDescription":
					name = "accessibilitylabel";
					break;
				case "textColor":
					name = "foreground";
					break;
				case "backColor":
					name = "background";
					break;
			}
		}
 
		return super.mapPropertyName(name);
	}
	
	/**
	 * The third argument becomes the property's exact flag through setExact, and the property type
	 * is the same string as its key.
	 */
	private void addAttribute(String property, String value, boolean trim) {
		setProperty(property, new PropertyBuilder().setType(property).setValue(value).setExact(trim).build());
	}

	@Override
	public String getNodeName() {
		String sclass = super.getNodeName();
		// Only the part before the first dollar sign is kept, so "Foo$Bar" yields "Foo". The sign
		// is escaped because split takes a regular expression.
		if (sclass.contains("$")) {
			sclass = sclass.split("\\$")[0];
		}
		return sclass;
	}
	
	@Override
	public void init() {
		if (initialized) {
			return;
		}
		init(element.getClazz());
		// Each value is scaled and then truncated to int: x = 101 with scaleX 0.5 gives 50.5,
		// stored as 50.
		setBounds(new Rectangle((int)( element.getX() * scaleX), (int)(element.getY() * scaleY), 
				(int)(element.getW() * scaleX), (int)(element.getH() * scaleY)));
		setClipBounds(getVisibleBounds());
		if (element.getId() != null) {
			addAttribute(ProductConfig.automationOnly ? "identifier" : "id", element.getId(), true);
		}
		if (element.getText() != null) {
			addAttribute("text", element.getText(), true);
		}
		if (element.getTag() != null)
			addAttribute("tag", element.getTag(), true);
		// Hint and error are skipped when empty or when they hold the literal text "null", whereas
		// id, text and tag are added for any non-null value.
		if (element.getHint() != null && !element.getHint().isEmpty() && !"null".equals(element.getHint())) {
			addAttribute(ProductConfig.automationOnly ? "placeholder" : "hint", element.getHint(), true);
		}
		if (element.getError() != null && !element.getError().isEmpty() && !"null".equals(element.getError())) {
			addAttribute("error", element.getError(), true);
		}
		if (element.getClazz() != null) {
			addAttribute(ProductConfig.automationOnly ? "android_class" : "class", element.getClazz(), true);
		}
		if (element.getKnownSuperClass() != null) {
			final String knownClassName = ProductConfig.automationOnly ? "known_class" : "knownSuperClass";
			// The value is stored on the node first and then read back through getKnownSuperClass,
			// so the attribute holds whatever that getter returns.
			setKnownSuperClass(
					element.getKnownSuperClass());
			addAttribute(knownClassName, getKnownSuperClass(), true);
		}
		if (element.getChecked() != null) {
			addAttribute("checked", element.getChecked(), true);
		}
		if (element.getFocused() != null) {
			addAttribute("focused", element.getFocused(), true);
		}
		if (element.getCd() != null) {
			addAttribute(ProductConfig.automationOnly ? "accessibilitylabel" : "contentDescription", 
					element.getCd(), true);
		}
		if (element.getScroll() != null) {
			addAttribute("scroll", element.getScroll(), false);
		}
		if (element.getTextColor() != null) {
			try {
				// The color arrives as a decimal int string. Red, green and blue are each written
				// as two upper-case hex digits and any higher byte is dropped, so 16711680 gives
				// "0xFF0000" and 10 gives "0x00000A". A value that does not parse adds no
				// attribute.
				final int c = Integer.parseInt(element.getTextColor());
				
				final StringBuffer color = new StringBuffer();
				color.append("0x");
				String p = Integer.toString((c >> 16) & 0xff, 16).toUpperCase();
				if (p.length() == 1) {
					p = "0" + p;
				}
				color.append(p);
				p = Integer.toString((c >> 8) & 0xff, 16).toUpperCase();
				if (p.length() == 1) {
					p = "0" + p;
				}
				color.append(p);
				p = Integer.toString(c & 0xff, 16).toUpperCase();
				if (p.length() == 1) {
					p = "0" + p;
				}
				color.append(p);
				addAttribute(ProductConfig.automationOnly ? "foreground" : "textColor", color.toString(), true);
			} catch (Exception e) {
			}
		}
		if (element.getBackColor() != null) {
			try {
				final int c = Integer.parseInt(element.getBackColor());
				
				final StringBuffer color = new StringBuffer();
				color.append("0x");
				String p = Integer.toString((c >> 16) & 0xff, 16).toUpperCase();
				if (p.length() == 1) {
					p = "0" + p;
				}
				color.append(p);
				p = Integer.toString((c >> 8) & 0xff, 16).toUpperCase();
				if (p.length() == 1) {
					p = "0" + p;
				}
				color.append(p);
				p = Integer.toString(c & 0xff, 16).toUpperCase();
				if (p.length() == 1) {
					p = "0" + p;
				}
				color.append(p);
				addAttribute(ProductConfig.automationOnly ? "background" : "backColor", color.toString(), true);
			} catch (Exception e) {
			}
		}
		if (element.getTime() != null) {
			addAttribute("time", element.getTime(), true);
		}
		if (element.getDate() != null) {
			addAttribute("date", element.getDate(), true);
		}
		if (element.getValue() != null) {
			addAttribute("value", element.getValue(), true);
		}
		if (element.getMaxValue() != null) {
			addAttribute("maxValue", element.getMaxValue(), true);
		}
		if (element.getMinValue() != null) {
			addAttribute("minValue", element.getMinValue(), true);
		}
		addAttribute("enabled", String.valueOf(element.isEnabled()), false);
		// The coordinate attributes report the visible bounds, not the full scaled bounds. z is
		// added only when it differs from -1.
		if (getVisibleBounds() != null) {
			addAttribute(ProductConfig.automationOnly ? "dev_x" : "x", String.valueOf(getVisibleBounds().x), false);
			addAttribute(ProductConfig.automationOnly ? "dev_y" : "y", String.valueOf(getVisibleBounds().y), false);
			addAttribute(ProductConfig.automationOnly ? "dev_width" : "width", String.valueOf(getVisibleBounds().width), false);
			addAttribute(ProductConfig.automationOnly ? "dev_height" : "height", String.valueOf(getVisibleBounds().height), false);
			if  (element.getZ() != -1) {
				addAttribute("z", String.valueOf(element.getZ()), false);
			}
		}
		addAttribute("hidden", String.valueOf(!element.isDisplayed()), true);
		addAttribute("busy", String.valueOf(element.isBusy()), true);
		
		AndroidUiElement[] children = element.getChildren();
		if (children != null) {
			// Each child is built with no name and the same scale factors, and its constructor
			// runs its own init(), so the whole subtree exists before this loop ends.
			for (AndroidUiElement child : children) {
				appendChild(new AndroidDumpNode(child, this, null, scaleX, scaleY));
			}
		}
		
		// micclass is set last, after the other properties and the children, from the simple class
		// name that TestableFactory returns for this node.
		if (ProductConfig.automationOnly) {
			setProperty("micclass", new PropertyBuilder()
					.setType("micclass")
					.setValue(TestableFactory.getMClass(this).getSimpleName())
					.setExact(false)
					.build());
		}
		
		initialized = true;		
	}
}
