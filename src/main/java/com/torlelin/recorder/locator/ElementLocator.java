/*
 * Describes a UI element so it can be found again. It holds an ordered attribute map (a unique or
 * best xpath plus the node's properties, or text and id from a recording), the element's visible
 * bounds, the point that selected it, and whether matching relies on a hint or placeholder.
 * fromPoint hit-tests a dump tree at a point and passes the chosen node to fromElement, which
 * takes its xpath from the xpath service or falls back to the recorder's selector. fromRecording
 * rebuilds a locator from a "0::0"-separated line without a tree, so its root and search element
 * stay null.
 */
package com.torlelin.recorder.locator;

import com.torlelin.device.dump.NameFilter;
import com.torlelin.device.dump.NodeProperty;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.deviceactions.analyzer.ViewSelector;
import com.torlelin.image.xpath.ElementFinder;
import com.torlelin.image.xpath.UniqueXPathGenerator;
import com.torlelin.image.xpath.XPathService;
import com.torlelin.recorder.ElementSelector;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class ElementLocator {
	private static final Logger _log = Logger
			.getLogger(ElementLocator.class);
	private static final String XPATH_KEY = "xpath";
	/**
	 * Insertion-ordered, so the xpath entry added first stays first when the attributes are
	 * iterated; a repeated key overwrites the value but keeps its original position.
	 */
	private LinkedHashMap<String,String> attributes = new LinkedHashMap<String,String>();
	private Point position = null;
	private Rectangle rec = null;
	/**
	 * Set when the chosen locator depends on a hint or placeholder attribute.
	 */
	private boolean hintMatch = false;
	private UiNode searchElement = null;
	private UiNode root = null;

	public UiNode getSearchElement() {
		return searchElement;
	}

	public void setSearchElement(UiNode searchElement) {
		this.searchElement = searchElement;
	}

	/**
	 * Returns null when nothing lies at the point, including when the search throws, because that
	 * failure is swallowed and the array stays empty.
	 */
	public static ElementLocator fromPoint(UiNode root, Point pt) {
		UiNode[] validNode = new UiNode[0];
		try {
			validNode = ElementFinder.getInstance().findAtPoint(pt, root, true, false);

		} catch (Exception e) {
		}

		if (validNode.length < 1) {
			return null;
		}

		// Several nodes can contain the point; the selector picks the one to describe.
		UiNode eNode = ViewSelector.findViewAt(validNode, pt, null);
		
		ElementLocator elocator = fromElement(root, eNode);
		elocator.setPosition(pt);
		
		return elocator;
	}
	
	public static ElementLocator fromElement(UiNode root, UiNode target) {
		UniqueXPathGenerator ex = null;
		try{
			// A failure here is logged and leaves ex null, which sends the code to the fallback
			// selector below.
			ex = XPathService.getInstance().captureNode(target);				
		}catch (Exception e) {
			_log.error("An error while calculating a unique xpath", e);
		}				

		ElementLocator locator = new ElementLocator();
		locator.root = root;
		locator.searchElement = root;
		locator.setBounds(target.getVisibleBounds());
		if(ex != null){
			String uniqueXPath = ex.getXPath();
			locator.addAttribute(XPATH_KEY, uniqueXPath);
			if(uniqueXPath != null && (uniqueXPath.contains("@hint=") || uniqueXPath.contains("@placeholder=")))
				locator.hintMatch = true;
		}else{
			ElementSelector best = null;
			try {
				// Fallback from the recorder package; a strict result is stored as an xpath, and
				// any other result as its single key and value pair.
				best = com.torlelin.recorder.ElementLocator.buildXPathLocator(target,root);
			} catch (Exception e) {
				_log.error("An error while calculating the best xpath", e);
			}
			if(best != null){
				if(best.strict){
					locator.addAttribute(XPATH_KEY , best.xpath );
					if(best.xpath.contains("@hint=") || best.xpath.contains("@placeholder="))
						locator.hintMatch = true;
				}else{
					locator.addAttribute(best.key,best.value);
					if(best.key.equals("hint") || best.key.equals("placeholder"))
						locator.hintMatch = true;
				}
			}
		}
		// All node properties are added after the xpath entry, with no filtering.
		for(NodeProperty p: target.getProperties (NameFilter.NONE)){
			locator.addAttribute(p.getType(), p.getValue());
		}
		// searchElement held the root only until this point; callers see the target.
		locator.searchElement = target;
		return locator;
	}

	public static ElementLocator fromRecording(String line, Point point) {
		ElementLocator out = new ElementLocator();
		ArrayList<String> values = new ArrayList<String>();
		// Splits on the literal "0::0" by hand: "1,2,3,40::0ok0::0Save0::0" yields "1,2,3,4",
		// "ok", "Save" and "", which give bounds (1,2,3,4), id "ok" and text "Save".
		int tokenIndex = line.indexOf("0::0");
		while(tokenIndex >= 0){
			String sub = line.substring(0, tokenIndex);
			values.add(sub);
			line = line.substring(tokenIndex + 4);
			tokenIndex = line.indexOf("0::0");
		}
		values.add(line);
		// Needs the bounds, id, text and fallback text; a fifth value, when present, is the hint
		// flag.
		if(values.size() < 4)
			throw new RuntimeException("Failed to analyze recording");
		String rectStr = values.get(0);
		String[] recSplit = rectStr.split(",");
		int x = Integer.valueOf(recSplit[0]);
		int y = Integer.valueOf(recSplit[1]);
		int width = Integer.valueOf(recSplit[2]);
		int height = Integer.valueOf(recSplit[3]);
		out.setBounds(new Rectangle(x, y, width, height));
		out.setPosition(point);

		String dolator = values.get(3);
		String text = values.get(2);
		// The text takes precedence over the fallback text; whichever is used is stored under the
		// "text" key.
		if(!text.isEmpty()){
			out.addAttribute("text",text);
		}else if(!dolator.isEmpty()){
			out.addAttribute("text", dolator);
		}
		String id = values.get(1);
		if(!id.isEmpty() ){
			out.addAttribute("id", id);
		}
		if(values.size() > 4){
			out.hintMatch = "true".equalsIgnoreCase(values.get(4));
		}
		return out;
	}
	
	public void addAttribute(String key,String value){
		attributes.put(key, value);
	}

	public LinkedHashMap<String,String> getAttributes() {
		return attributes;
	}

	public void setAttributes(LinkedHashMap<String,String> attributes) {
		this.attributes = attributes;
	}
	/**
	 * Prefers the text over the id, and returns null when neither was recorded.
	 */
	public String getLabel(){
		if(attributes.containsKey("text"))
			return attributes.get("text");
		if(attributes.containsKey("id"))
			return attributes.get("id");
		return null;
	}

	public String getXpath() {
		return attributes.get(XPATH_KEY);
	}

	public Point getPosition() {
		return position;
	}

	public void setPosition(Point position) {
		this.position = position;
	}

	public Rectangle getBounds() {
		return rec;
	}

	public void setBounds(Rectangle rec) {
		this.rec = rec;
	}

	public boolean isHintMatch() {
		return hintMatch;
	}
	public UiNode getRoot(){
		return root;
	}
}
