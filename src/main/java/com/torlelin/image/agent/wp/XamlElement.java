/*
 * Converts one node of a XAML visual-tree DOM into a dump node and recursively builds its
 * children, leaving out items that are not on screen. These are collapsed elements, pivot items
 * that are not hit-test visible, panorama items gated by the device's poll interval, list picker
 * entries that are not shown, list box items outside the list's view, and children of value
 * controls. Kept nodes get bounds, text, class and event properties. Elements load depth-first in
 * document order, and the shared WPDevice carries state between them. A Pivot or Panorama
 * registers itself before its items load, so each item can advance its counter. A search-depth
 * counter spaces application bar buttons along the bottom of the screen.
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

class XamlElement extends WPElement{
	
	
	private final static int MARGIN = 10; 
	/**
	 * Set only when loading reaches the end; any early return leaves it false, so init() runs the
	 * whole load again, including its changes to screenState.
	 */
	private boolean init = false;
	
	XamlElement(Element el, WPDevice device, String tag) {
		super(null,el, device, null, tag);
		this.dumpRoot = this;
		// Loading inside the constructor means a child's visible and topLevel flags are settled by
		// the time its parent checks them.
		loadFromElement();		
	}
	
	XamlElement(UiNode parent,Element el, WPDevice device,UiNode dumpRoot, String tag) {
		super(parent,el, device, dumpRoot, tag);
		loadFromElement();		
	}
	
	@Override
	public void init() {
		loadFromElement();
	}
	
	public void attachTo(UiNode parent){
		// Nothing happens for a null parent or a node whose children list is null; otherwise this
		// node becomes a sibling of parent, and parent becomes its first child.
		if(this.getChildren() == null || parent == null)return;
		parent.addSibling(this);
		addChildAt(0, parent);
		prepare();
	}
	
	private void loadFromElement(){
		
		if(init || element == null)
			return;
		
		String tagName = element.getTagName();
		
		init(tagName);
		
		String text=null;
		
		String nativeBaseType = element.getAttribute("et:nativeBaseType");
		String isHitTestVisible = element.getAttribute("IsHitTestVisible");
		String visibility = element.getAttribute("Visibility");
		String elementName = element.getAttribute("x:Name");
		text = element.getAttribute("Content");
		// The DOM returns "" for a missing attribute, so text and the other attribute strings read
		// here are empty rather than null.
		setActivity(text); // activity mirrors the content
		String _text = element.getAttribute("Text");
		String screenRect = element.getAttribute("et:screenRect");;
		String selectedIndex =  element.getAttribute("SelectedIndex");
		
		String boundingEvents =  element.getAttribute("et:boundEvents");		
		String dVHeight =  element.getAttribute(XamlElement.VIEWPORT_HEIGHT);		
		String dVOffset =  element.getAttribute(XamlElement.VERTICAL_OFFSET);
		String dIsSelected = element.getAttribute(XamlElement.IS_SELECTED);
		
		
		// When the native base type gives no short name, the tag name is used, so controls known
		// only by tag still match the checks below.
		String controlName = WPConstants.getShortControlName(nativeBaseType);
		
		if(controlName==null || controlName.length() ==0){
			controlName = tagName; 			
		}

		

		
		if("Panorama".equals(controlName)){
			int sIdx = 0;
			// A missing or non-numeric SelectedIndex leaves the panorama index at 0.
			try {sIdx = Integer.parseInt(selectedIndex);}catch(Exception e) {}
			this.screenState.setPanoramaIndex(sIdx);
		}
		
		
		if("PivotItem".equals(controlName) && screenState.getSelection()!=null){
			// Runs before any visibility test, so each PivotItem advances the current pivot's
			// counter even if it is hidden below.
			this.screenState.getSelection().setIndex(this.screenState.getSelection().getIndex()+1);
		}
		

		if("PanoramaItem".equals(controlName) && screenState.getLastElement()!=null){ 
			// The index recorded is the counter value before this item increments it.
			if(COLLAPSED.equalsIgnoreCase(visibility))
				screenState.getLastElement().collapsedIndices.add(screenState.getLastElement().getIndex());

			this.screenState.getLastElement().setIndex(this.screenState.getLastElement().getIndex()+1);
			// An item continues only when pollInterval equals timeout; either way pollInterval
			// becomes timeout + 1, so after one item passes, later items are hidden until
			// pollInterval equals timeout again.
			if(this.screenState.getPollInterval() != this.screenState.getTimeout()){
				this.screenState.setPollInterval(this.screenState.getTimeout() + 1); 
				visible = false;
				return; //optimise
			}else{
				this.screenState.setPollInterval(this.screenState.getTimeout() + 1); // flag to first visit of next panorama item						
			}
		}
		
		if("PivotItem".equalsIgnoreCase(controlName)){
			if("False".equals(isHitTestVisible)){
				visible = false;
				return;				
			}

		}
		
		
		
		
		if(COLLAPSED.equalsIgnoreCase(visibility)){
			visible = false;
			return;
		}		
		
			
		interactive = WPConstants.isValueControl(controlName);
				
		WPElement pe = (WPElement) this.getParent();
		// A parent sets its interactive flag before creating its children, so anything inside a
		// value control is left out of the dump.
		if(pe!=null && pe.interactive){
			visible = false;
			return;
		}
		

		if("ListPicker".equals(controlName)){
			this.selectedItem = element.getAttribute("SelectedItem");
			this.listPickerMode = element.getAttribute("ListPickerMode");				
		}	
		
		if("ListPickerItem".equals(controlName)){
			
			WPElement _le = findAncestorByBaseClass("ListPicker");			
			// An item is kept if its content equals the picker's SelectedItem or the picker's mode
			// is "Expanded"; with no ListPicker ancestor it is hidden.
			if(_le ==null || _le.selectedItem == null || !_le.selectedItem.equals(text)){
				if(_le == null || _le.listPickerMode == null || !_le.listPickerMode.equals("Expanded")){
						visible = false;
						return;					
				}					
			}
		}
				
		
		int dev_serial = 0;
		int x = 0;
		int y = 0;
		int w = 0;
		int h = 0;
		
		if(tagName.equals("ApplicationBar")){
			// A top-level element is appended to the dump root by its parent rather than to the
			// parent itself.
			this.topLevel = true;
		}		
		
		
			
		
		// Application bar entries and dialogs get synthetic bounds instead of their screen
		// rectangle.
		if(tagName.equals("ApplicationBarIconButton") || tagName.equals("ApplicationBarMenuItem") || tagName.equals("MessageBox") || tagName.equals("et:Popup") || tagName.equals("ApplicationBar.MenuItems")){
			// "ApplicationBar.MenuItems" matches the outer test but neither inner one, so it keeps
			// bounds 0,0,0,0.
			if(tagName.equals("ApplicationBarIconButton") || tagName.equals("ApplicationBarMenuItem")){
				// top level elements
				dev_serial = screenState.getSearchDepth();
				// Example: with search depth 0 on an 800-pixel-high screen the first button gets
				// 0,770,20,20 and the second 30,770,20,20, since each button advances the depth by
				// 30.
				y = (int) screenState.getPhysicalScreenSize().getHeight() -30; 
				x = dev_serial;
				h = 20;
				w = 20;
				screenState.setSearchDepth(screenState.getSearchDepth()+30);
				
			}else if(tagName.equals("MessageBox") || tagName.equals("et:Popup")){
				// top level elements
				String [] rect = splitBounds(screenRect);
				x = 10;
				y = 10;
				// Example: a 480-pixel-wide screen gives width 460, leaving 10 pixels on each
				// side; height comes from the fourth rectangle value, or 300 when there is no
				// rectangle.
				w = (int)screenState.getPhysicalScreenSize().getWidth()-20;
				if(rect == null || rect[3] == null)
					h = 300;					
				else
					h = (int) Double.parseDouble(rect[3]);
				
				// The lowercase "text" attribute replaces any Text value read earlier.
				_text = element.getAttribute("text");								
				
			}
			
			
		}else{
			
			String[] rect = splitBounds(screenRect);

			if(rect == null){
				// Returning here skips properties and children but leaves visible true, so the
				// parent still attaches this bare node.
				return; // optimization
			}
			
			// Values are truncated to int; a part that is not a number throws
			// NumberFormatException.
			x =(int) Double.parseDouble(rect[0]);
			y =(int) Double.parseDouble(rect[1]);
			w = (int)Double.parseDouble(rect[2]);
			h = (int)Double.parseDouble(rect[3]);			
			
		}
				
		
		setBounds(new Rectangle(x, y, w, h));
		this.selectedIndex = selectedIndex;	 // selected index
		

		if("ListBoxItem".equalsIgnoreCase(controlName)){
			Rectangle r = findAncestorViewArea();
			// Hidden only when the nearest ancestor view area neither contains nor intersects this
			// item's visible bounds.
			if(r!=null && !r.contains(getVisibleBounds()) && !r.intersects(getVisibleBounds())){
				visible = false;
				return;					
				
			}
		}

		
		
		// Clickable controls without their own Text use Content as their text.
		if(WPConstants.isClickable(controlName) && (_text == null || _text.isEmpty())){
			_text = text;			
		}
		
		// text or content.
		this.setPropertyIfPresent(CONTENT,new PropertyBuilder()
				.setType(CONTENT)
				.setValue(text)
			.build(),false);

		this.setPropertyIfPresent(TEXT,new PropertyBuilder()
											.setType(TEXT)
											.setValue(_text)
			.build(),false);
		
		
		this.setPropertyIfPresent(XamlElement.NAME,new PropertyBuilder()
				.setType(XamlElement.NAME)
				.setValue(elementName)
			.build(),false);
		
		
		this.setPropertyIfPresent(XamlElement.CLASS,new PropertyBuilder()
			.setType(XamlElement.CLASS)
			.setValue(tagName)
			.setExact(false)
		.build(),false);		
		
		

		this.setPropertyIfPresent(XamlElement.BASE_CLASS,new PropertyBuilder()
			.setType(XamlElement.BASE_CLASS)
			.setValue(controlName)
			.setExact(false)
			.setPartial(false)
		.build(),false);		
		
		this.setPropertyIfPresent(XamlElement.EVENT,new PropertyBuilder()
			.setType(XamlElement.EVENT)
			.setValue(boundingEvents)
			.setExact(false)
			.setPartial(false)
		.build(),false);
		
		
		this.setPropertyIfPresent(XamlElement.X,new PropertyBuilder()
			.setType(XamlElement.X)
			.setValue(String.valueOf(x))
		.build(),false);
		
		this.setPropertyIfPresent(XamlElement.Y,new PropertyBuilder()
			.setType(XamlElement.Y)
			.setValue(String.valueOf(y))
		.build(),false);
		
		this.setPropertyIfPresent(XamlElement.HEIGHT,new PropertyBuilder()
			.setType(XamlElement.HEIGHT)
			.setValue(String.valueOf(h))
		.build(),false);
		
		this.setPropertyIfPresent(XamlElement.WIDTH,new PropertyBuilder()
			.setType(XamlElement.WIDTH)
			.setValue(String.valueOf(w))
		.build(),false);
		
		
		// The true flag skips these when the attribute is absent, unlike the false-flag properties
		// above, which are stored even as empty strings.
		this.setPropertyIfPresent(XamlElement.VIEWPORT_HEIGHT,new PropertyBuilder()
			.setType(XamlElement.VIEWPORT_HEIGHT)
			.setValue(String.valueOf(dVHeight))
		.build(),true);

		this.setPropertyIfPresent(XamlElement.VERTICAL_OFFSET,new PropertyBuilder()
			.setType(XamlElement.VERTICAL_OFFSET)
			.setValue(String.valueOf(dVOffset))
		.build(),true);

		this.setPropertyIfPresent(XamlElement.IS_SELECTED,new PropertyBuilder()
			.setType(XamlElement.IS_SELECTED)
			.setValue(dIsSelected)
		.build(),true);		
		
		
			
		
		// The raw screenRect text is kept for getBoundsRect.
		this.setBounds(screenRect);
		
		// These registrations happen before the children loop, so items created there see this
		// Pivot or Panorama in screenState, or this ListBox as their view area.
		if("Pivot".equals(controlName)){
			screenState.setSelection(this);			
		}
		if("Panorama".equals(controlName)){
			screenState.setLastElement(this);			
		}
		if("ListBox".equals(controlName)){
			viewArea = getVisibleBounds();  
		}
		
        NodeList childs = element.getChildNodes();
		
		for(int i = 0; i < childs.getLength(); i++){
			Node node = childs.item(i);
			if(!(node instanceof Element)){
				continue;
			}
			// Each child shares screenState and dumpRoot with this node.
			XamlElement child = new XamlElement(this, (Element) node,this.screenState, this.dumpRoot, null);
			if(child.topLevel){
				dumpRoot.appendChild(child);
			}else if(child.visible){
				this.appendChild(child);
			}					
		}

		// Placed after the children loop so the test-object class is computed from the finished
		// node.
		if(ProductConfig.automationOnly) {
			setProperty("micclass",new PropertyBuilder()
			.setType("micclass")
			.setValue(TestableFactory.getMClass(this).getSimpleName())
			.setExact(false)
			.build());
		}
		
		init = true;
	}
}
