/*
 * Base for Windows Phone dump nodes backed by a DOM element. It holds the element, the WPDevice
 * shared as parse state, the dump root, visibility flags and raw bounds text. It also supplies
 * helpers that subclasses call while loading. When ProductConfig.automationOnly is set, property
 * names switch to their automation forms, both in the static constants and in mapPropertyName.
 * Ancestor searches walk getParent() upward and cast every ancestor to WPElement.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.config.ProductConfig;
import com.torlelin.dom.wrapper.DefaultDumpNode;
import com.torlelin.device.dump.NodeProperty;
import com.torlelin.device.dump.PropertyBuilder;
import com.torlelin.device.dump.UiNode;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.HashSet;

public abstract class WPElement extends DefaultDumpNode {

	
	public final static String TEXT = "text";
	/**
	 * Being static final, these name choices are fixed when the class is first loaded; changing
	 * automationOnly later does not change them.
	 */
	public final static String CLASS = ProductConfig.automationOnly ?"wp_class":"class";
	public final static String CONTENT = "content";
	
	public final static String EVENT = "event";
	public final static String NAME = ProductConfig.automationOnly ?"identifier":"name";
	
	public final static String BASE_CLASS = "baseClass";
	public final static String X = ProductConfig.automationOnly ?"dev_x":"x";
	public final static String Y = ProductConfig.automationOnly ?"dev_y":"y";
	public final static String HEIGHT = ProductConfig.automationOnly ?"dev_height":"height";
	public final static String WIDTH = ProductConfig.automationOnly ?"dev_width":"width";
	
	
	public final static String VISIBLE = "Visible";
	public final static String COLLAPSED = "Collapsed";
	public final static String VIEWPORT_HEIGHT = "ViewportHeight";
	public final static String VERTICAL_OFFSET = "VerticalOffset"; 
	public final static String IS_SELECTED = "IsSelected";
	public final static String HIDDEN = "hidden";
	public final static String CLASS_NAME = "ClassName";
	public final static String AUTOMATION_ID = "AutomationId";
	
	/**
	 * Receives top-level children, such as an application bar, instead of their DOM parent.
	 */
	protected UiNode dumpRoot = null;	
	protected org.w3c.dom.Element element = null;	
	/**
	 * Shared by every element of one parse, so one element can leave state that a later element
	 * reads.
	 */
	protected WPDevice screenState = null;
	private String rawBounds = null; // x; y; width; height
	protected boolean topLevel = false;
	/**
	 * Cleared by a subclass to tell the parent not to attach this node.
	 */
	protected boolean visible = true;
	/**
	 * In XamlElement, children of a node with this flag set are hidden.
	 */
	protected boolean interactive = false;
	protected String selectedItem = null;
	protected String listPickerMode = null;
	protected String selectedIndex = null;
	/**
	 * Running item counter advanced by XamlElement while a Pivot's or Panorama's items load.
	 */
	private int index;
	protected HashSet<Integer> collapsedIndices = new HashSet<Integer>(); 
	protected Rectangle viewArea = null;
	
	protected WPElement(UiNode parent,org.w3c.dom.Element el, WPDevice device,UiNode dumpRoot, String tag) {	
		super(parent,tag);
		this.element = el;
		this.screenState = device;
		this.dumpRoot = dumpRoot;		
	}
	
	
	@Override
	protected String mapPropertyName(String name) {
		// Mirrors the CLASS and NAME constants so lookups by the plain names "class" and "name"
		// reach the renamed properties; any other name passes through unchanged.
		if(ProductConfig.automationOnly){
			switch (name) {
			case "class":
				name = "wp_class";
				break;
			case "name":
				name = "identifier";
				break;
			
			}
		}
		return super.mapPropertyName(name);
	}	
	
	
	

	public String getSelectedIndex() {
		return selectedIndex;
	}


	public int getIndex() {
		return index;
	}


	public void setIndex(int index) {
		this.index = index;
	}


	// x; y; width; height
	public String getRawBounds() {
		return rawBounds;
	}

	

	public void setBounds(String bounds) {
		this.rawBounds = bounds;
	}
	


	public HashSet<Integer> getCollapsedIndices() {
		return collapsedIndices;
	}


	public void setCollapsedIndices(HashSet<Integer> collapsedIndices) {
		this.collapsedIndices = collapsedIndices;
	}



	
	/**
	 * Returns null when rawBounds is null or does not split into four parts; a part that is not a
	 * number makes parseDouble throw NumberFormatException.
	 */
	public Rectangle2D.Double getBoundsRect() {
		Rectangle2D.Double d = null;
		String[] values = splitBounds(rawBounds);
		if (values == null)
			return null;
		
		double x = Double.parseDouble(values[0]);
		double y = Double.parseDouble(values[1]);
		double w = Double.parseDouble(values[2]);
		double h = Double.parseDouble(values[3]);
		d = new Rectangle2D.Double(x, y, w, h);
		return d;		
	}
	
	public void hide(){
 		// Marks this node and, recursively, every WPElement descendant with hidden="true";
 		// children of other types are skipped along with their subtrees.
 		this.setPropertyIfPresent(HIDDEN,new PropertyBuilder()
									.setType(HIDDEN)
									.setValue("true")
			.build(),false);				
		for(UiNode n : this.getChildren()){
			if(n instanceof WPElement)
				((WPElement)n).hide();
		}
	}
	
	
	public String getFrameworkId(){
		return element.getAttribute("FrameworkId");
	}

	protected void setPropertyIfPresent(String key,NodeProperty value,boolean empty){
		// A null value is always skipped; an empty string is skipped only when empty is true,
		// since && binds tighter than ||.
		if(value.getValue() == null || empty && value.getValue().isEmpty())
			return;
		setProperty(key,value);
		prepare();
	}


	protected String[] splitBounds(String bounds){
		if(bounds == null)return null;
		// Example: "10,5;20;30;40" splits on ";" into four parts that become 10.5, 20, 30 and 40;
		// "10,20,30,40" gives one part on ";" and four on ",".
		String[] values = bounds.split(";");		
		if(values == null || values.length !=  4){
			values = bounds.split(",");			
			if(values == null || values.length !=  4){
				return null;
			}
		}
		
		for (int i = 0; i < values.length; i++) {
			values[i] = values[i].replaceAll(",", ".");
		}
		
		return values;
		
	}
	
	
	
	protected WPElement findAncestorByBaseClass(String baseClass){
		WPElement e = (WPElement) this.getParent();
		// The nearest ancestor whose BASE_CLASS equals baseClass wins; null is returned once the
		// root is passed.
		while (e != null) {
			if(e.getPropertyValue(BASE_CLASS).equals(baseClass))
				return e;
			e = (WPElement) e.getParent();
		}
		return null;
	}

	protected Rectangle findAncestorViewArea(){
		WPElement e = (WPElement) this.getParent();
		while (e != null) {
			// The nearest ancestor with a view area wins; in XamlElement a ListBox sets it.
			if(e.viewArea !=null)
				return e.viewArea;				
			e = (WPElement) e.getParent();
		}
		return null;
	}
	

	



}
