/*
 * Turns one UI Automation DOM element into a dump node and builds its subtree depth-first.
 * Attributes such as Name, AutomationId, ClickablePoint and BoundingRectangle become node
 * properties. The parsed rectangle gives integer bounds, and the raw rectangle text is kept as
 * well. Each child element becomes another UiaElement, which loads its own properties and children
 * in its constructor before this node decides where to attach it. The init flag makes a later
 * init() call return at once.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.config.ProductConfig;
import com.torlelin.device.dump.PropertyBuilder;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.agent.qtpaddin.TestableFactory;

import java.awt.Rectangle;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class UiaElement extends WPElement {
	
	private boolean init = false;
	
	UiaElement(org.w3c.dom.Element el, WPDevice device, String tag) {
		super(null,el, device,null, tag);		
		// A node built without a parent is the root of its own dump, so top-level descendants are
		// appended directly to it.
		this.dumpRoot = this;
		initUI();
	}
	
	UiaElement(UiNode parent,org.w3c.dom.Element el, WPDevice device,UiNode dumpRoot, String tag) {
		super(parent,el, device,dumpRoot, tag);		
		initUI();
	}
	
	@Override
	public void init() {
		initUI();
	}
	
	private void initUI(){
		if(init || element == null)
			return;
						
		init(this.element.getTagName());
		super.setIgnored(true);
		
		String tagName = this.element.getTagName();
		String automationId =  element.getAttribute("AutomationId");
		String selection =  element.getAttribute("SelectionItemPatternIdentifiers.IsSelected");
		String screenRect = element.getAttribute("BoundingRectangle");
		String elementName = element.getAttribute("Name");				
		String topPoint = element.getAttribute("ClickablePoint");
		String className = element.getAttribute("ClassName");
		
		
		
		// For a Custom element with a non-empty AutomationId, the id replaces the tag; baseName is
		// copied afterwards, so CLASS and BASE_CLASS both receive the id.
		if(tagName.equals("Custom"))
			if(automationId!=null && automationId.length()!=0)
				tagName = automationId;
		
		String baseName = tagName;
				
		// Bounds stay 0,0,0,0 when BoundingRectangle is missing or does not split into four
		// values.
		int x = 0;
		int y = 0;
		int w = 0;
		int h = 0;
		
		

		
		
	
		// The DOM returns an empty string for an absent attribute, so the isEmpty test also covers
		// a missing rectangle and keeps parseBoundingRect from stripping brackets off an empty
		// string.
		if(screenRect!=null && !screenRect.isEmpty()){
			
			String[] bounds = parseBoundingRect(screenRect);
			
			if(bounds!= null){
				// Casting truncates toward zero, e.g. 239.93 becomes 239 and 12.07 becomes 12.
				x =(int) Double.parseDouble(bounds[0]);
				y =(int) Double.parseDouble(bounds[1]);
				w = (int)Double.parseDouble(bounds[2]);
				h = (int)Double.parseDouble(bounds[3]);
			}
			
				
		}		
		setBounds(new Rectangle(x, y, w, h));

		
			
			
		
		// With false as the last argument an empty value is still stored, so this property and the
		// next few are set even when their attribute is absent; the last three properties pass
		// true and skip empty values.
		this.setPropertyIfPresent(UiaElement.NAME,new PropertyBuilder()
						.setType(UiaElement.NAME)
						.setValue(elementName)
					.build(),false);				
		
		
		this.setPropertyIfPresent(UiaElement.CLASS,new PropertyBuilder()
					.setType(UiaElement.CLASS)
					.setValue(tagName)
					.setExact(false)
				.build(),false);				
		
		this.setPropertyIfPresent(UiaElement.BASE_CLASS,new PropertyBuilder()
				.setType(UiaElement.BASE_CLASS)
				.setValue(baseName)
				.setExact(false)
			.build(),false);	
		
		this.setPropertyIfPresent(UiaElement.AUTOMATION_ID,new PropertyBuilder()
				.setType(UiaElement.AUTOMATION_ID)
				.setValue(automationId)
				.setExact(false)
			.build(),false);					
		
		this.setPropertyIfPresent(UiaElement.X,new PropertyBuilder()
			.setType(UiaElement.X)
			.setValue(String.valueOf(x))
		.build(),false);
		
		this.setPropertyIfPresent(UiaElement.Y,new PropertyBuilder()
			.setType(UiaElement.Y)
			.setValue(String.valueOf(y))
		.build(),false);
		
		this.setPropertyIfPresent(UiaElement.HEIGHT,new PropertyBuilder()
			.setType(UiaElement.HEIGHT)
			.setValue(String.valueOf(h))
		.build(),false);
		
		this.setPropertyIfPresent(UiaElement.WIDTH,new PropertyBuilder()
			.setType(UiaElement.WIDTH)
			.setValue(String.valueOf(w))
		.build(),false);
					
		
		this.setPropertyIfPresent(UiaElement.IS_SELECTED,new PropertyBuilder()
				.setType(UiaElement.IS_SELECTED)
				.setValue(selection)
				.build(),true);
	
		this.setPropertyIfPresent("top",new PropertyBuilder()
				.setType("top")
				.setValue(topPoint)
				.build(),true);
		
		this.setPropertyIfPresent(UiaElement.CLASS_NAME,new PropertyBuilder()
				.setType(UiaElement.CLASS_NAME)
				.setValue(className)
				.build(),true);
	
		this.setBounds(screenRect);
			
		
		
		
		
        NodeList childs = element.getChildNodes();
		
		// A top-level child goes under dumpRoot; otherwise only visible children are attached
		// here, and the rest are dropped.
		for(int i = 0; i < childs.getLength(); i++){
			Node node = childs.item(i);
			if(!(node instanceof Element)){
				continue;
			}
			WPElement e = new UiaElement(this, (Element) node, this.screenState,this.dumpRoot,null);
			if(e.topLevel){
				dumpRoot.appendChild(e);
			}else if(e.visible){
				this.appendChild(e);
			}
		}	

		
		// Runs after the children are attached, so the test-object class is computed from the
		// finished node.
		if(ProductConfig.automationOnly) {
			setProperty("micclass",new PropertyBuilder()
			.setType("micclass")
			.setValue(TestableFactory.getMClass(this).getSimpleName())
			.setExact(false)
			.build());
		}
		init = true;
	}
	
	
	// [BoundingRectangle: X=400.00, Y=239.93, Width=64.00, Height=12.07]	
	private String[] parseBoundingRect(String dims){
		// Example: "[X=400.00, Y=239.93, Width=64.00, Height=12.07]" loses its brackets, gives one
		// piece on ";" and four on ",", and after cutting up to each "=" yields 400.00, 239.93,
		// 64.00 and 12.07.
		if(dims == null)return null;
		dims = dims.substring(1,dims.length()-1); // strip square brackets	
		String[] values = dims.split(";");		
		if(values == null || values.length !=  4){
			values = dims.split(",");			
			if(values == null || values.length !=  4){
				return null;
			}
		}
		
		for (int i = 0; i < values.length; i++) {
			// When the parts were separated by ";", a decimal comma such as "239,93" becomes
			// "239.93" so Double.parseDouble accepts it.
			values[i] = values[i].replaceAll(",", ".");
		}
		
		for (int i = 0; i < values.length; i++) {
			// A part without "=" has idx -1 and is kept whole.
			int idx = values[i].indexOf('=');
			values[i] = values[i].substring(idx+1);
		}
		
		return values;		
	}
	
	

}
