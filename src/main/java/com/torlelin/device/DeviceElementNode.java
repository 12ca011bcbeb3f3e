/*
 * Builds one node of a UI element tree from a BBField and defers all work until init is first
 * called. init appends a child for each sub-element that has both an origin and a size. It then
 * sets the bounds from the element's screen origin and size, and records a text property and a
 * class property.
 */
package com.torlelin.device;

import com.torlelin.dom.wrapper.DefaultDumpNode;
import com.torlelin.device.dump.PropertyBuilder;
import com.torlelin.image.agent.bb.uinative.BBField;

import java.awt.Point;
import java.awt.Rectangle;

public class DeviceElementNode extends DefaultDumpNode
{
	
	private BBField element = null;
	private boolean init = false;
	
	
	public DeviceElementNode(BBField element, DeviceElementNode parent, String id)
	{
		super(parent,id);
		this.element = element;
	}
	


	@Override
	public void init()
	{
		// Makes init idempotent, so children and properties are built only on the first call.
		if(init)
			return;
		
		if(element.SubElements != null)
		{
			for (BBField subField : element.SubElements)
	        {
	        	if(subField.origin != null && subField.size != null)
	        		appendChild(new DeviceElementNode(subField, this, null));
	        }
		}
		
		Point pt = element.getScreenOrigin();
		
		// element.size must be non-null here, which is why sub-elements without a size are never
		// turned into children.
		setBounds(new Rectangle(pt.x, pt.y, element.size.width, element.size.height));
		setClipBounds(getVisibleBounds());
		

		// The text comes from the first non-null of text, label or options, so options
		// {"a","b","c"} become "a|b|c".
		if(element.text != null)
		{
			setProperty("text", new PropertyBuilder().setType("text").setValue(element.text).setPartial(false).build());
		}
		else
		if(element.label != null)
		{
			setProperty("text", new PropertyBuilder().setType("text").setValue(element.label).setPartial(false).build());
		}
		else
		if(element.options != null)
		{
			StringBuffer options = new StringBuffer();
			
			for (int i = 0; i < element.options.length; i++)
			{
				if(i != 0)   options.append("|");
				options.append(element.options[i]);
			}
			
			setProperty("text", new PropertyBuilder().setType("text").setValue(options.toString()).setPartial(false).build());
		}
		
		setProperty("class", new PropertyBuilder().setType("class").setValue(element.clazz).setPartial(false).build());
	
		init = true;
	}
}
