/*
 * Locates UiNode elements by XPath over a device dump and turns a chosen match into an
 * ImageRegion. evaluateXPath is the core path and is used through one shared instance. It
 * normalizes the expression and marks nodes on screen. It then renders the dump to a DOM document,
 * evaluates the expression with a cmd:matches function available, and maps the DOM results back to
 * UiNode objects. findAtPoint, findElement and hasMatches build on it, and findElement filters
 * results through isVisible, whose rule depends on the match mode.
 */
package com.torlelin.image.xpath;

import com.torlelin.config.ProductConfig;
import com.torlelin.device.IosDumpNode;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.ImageRegion;
import com.torlelin.image.agent.InternalException;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.StudioConfiguration;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class ElementFinder  
{		
	/**
	 * Created eagerly; the constructor is private, so getInstance is the only way to reach it.
	 */
	private static ElementFinder instance = new ElementFinder();
	
	public static ElementFinder getInstance(){
		return instance;
	}
	
	private ElementFinder(){
	}
	
	private static Logger _log = Logger.getLogger(ElementFinder.class);

	/**
	 * LEGACY_MODE acts as a sentinel: while it is set, getMatchMode reads the level from the
	 * studio configuration instead of returning this field.
	 */
	private VisibilityLevel matchMode = VisibilityLevel.LEGACY_MODE;
	   
	public UiNode[] findAtPoint(Point p, UiNode node, boolean isVisible, boolean isActive){
		
		// When ProductConfig.automationOnly is on, the dev_ prefixed attributes are compared
		// instead of the plain coordinate attributes.
		String x = ProductConfig.automationOnly ? "dev_x" : "x";
		String y = ProductConfig.automationOnly ? "dev_y" : "y";
		String width = ProductConfig.automationOnly ? "dev_width" : "width";
		String height = ProductConfig.automationOnly ? "dev_height" : "height";
		// Selects non-hidden nodes whose box contains the point, edges included, that have no
		// non-hidden descendant also containing it, so only the deepest hits remain. For p = (50,
		// 80), a node with x=40 and width=20 passes the horizontal test since 40 <= 50 and 60 >=
		// 50.
		String xpath = "//*[not(@hidden='true' or @parentHidden='true') " 
				+"and @" + x + " <= " + p.x
				+" and (@" + x + "+@" + width + ") >= " + p.x
				+" and @" + y + " <= " + p.y
				+" and (@" + y + "+@" + height + ") >= " + p.y
				+" and not(./descendant::*[not(@hidden='true' or @parentHidden='true') "
				+"and @" + x + " <= " + p.x
				+" and (@" + x + "+@" + width + ") >= " + p.x
				+" and @" + y + " <= " + p.y
				+" and (@" + y + "+@" + height + ") >= " + p.y
				+"])]";
		// isVisible is passed as the includeChildren flag and isActive as skipHidden, so an active
		// search also returns its results sorted.
		return evaluateXPath(xpath, node, isVisible, isActive);
	}
	
	   public void setMatchMode(VisibilityLevel matchMode) {
	        this.matchMode = matchMode;
	    }	    
	    
	    public VisibilityLevel getMatchMode() {
	        if (VisibilityLevel.LEGACY_MODE.equals(matchMode)) {
	            return VisibilityLevel.getLevel(StudioConfiguration
	                    .getInstance().getStringProperty(
	                            ProjectProperty.ELEMENT_VISIBILITY_LEVEL));
	        }
	        return matchMode;
	    }

	
	public List<UiNode> evaluateXPathAsList(String xpath, UiNode startRoot,
			boolean includeChildren, boolean skipHidden) {
		// Arrays.asList wraps the array in a fixed-size list, so callers cannot add or remove
		// entries.
		return Arrays.asList(evaluateXPath(xpath, startRoot, includeChildren,
				skipHidden));
	}

	public UiNode[] evaluateXPath(String xpath, UiNode startRoot,
			boolean includeChild, boolean skipHidden) {
		return evaluateXPath(xpath, startRoot, OptionsFactory.withVisible(
				includeChild).setSkipHidden(skipHidden));
	}

	   /**
     * 
     * @param area
     *            the area used when located element
     * @param element
     *            the element bounds
     * @param fullVisible
     *            whether an intersection with the area is enough
     * @return whether the element counts as visible in the area under the
     *         current match mode
     */
    public boolean isVisible(Rectangle area, Rectangle element,
            boolean fullVisible) {
        // The center uses integer division, so an element at (0, 0) sized 11x7 has its center at
        // (5, 3).
        Point center = new Point(element.x + element.width / 2, element.y
                + element.height / 2);
        boolean isValid = false;

        // With fullVisible set, any overlap with the area already counts; otherwise isValid stays
        // false and only the mode's own test decides.
        isValid = fullVisible && area.intersects(element);
        
        // LEGACY_MODE and FULL need the whole element inside the area, CENTER only its center
        // point, and NONE accepts everything; any other level relies on the overlap test alone.
        switch (getMatchMode()) {
        case LEGACY_MODE:            
            return isValid || area.contains(element);
        case FULL:
            return isValid || area.contains(element);
        case CENTER:
            return isValid || area.contains(center);
        case NONE:
            return true;
        default:
            return isValid;
        }

    }

	
	public ImageRegion findElement(final int index, final Rectangle area,
			final boolean intersects, final Rectangle origArea,
			final String xpath, UiNode node) {
		// Stays null when node is null, when index is out of range, or when no visible match
		// reaches index, so callers must check for null.
		ImageRegion rect = null;

		if (node != null) {
			// Evaluated with includeChildren off and skipHidden on, so the matches arrive sorted
			// and index counts in that sorted order.
			final UiNode[] newElemens = evaluateXPath(xpath, node, false, true);

			// Without an area, or when the mode is NONE, visibility is not checked and index picks
			// straight from all matches.
			if (area == null || getMatchMode().equals(VisibilityLevel.NONE)) {
				boolean found = true;
				if (newElemens.length <= index) {
					_log.debug("The index provided by user is higher than the number of matching elements found.(Found = "
							+ newElemens.length
							+ " matching elements)");
					found = false;
				}
				if (found) {
				    UiNode newElement = newElemens[index];
				    // A scrollable element uses its full bounds, truncated from doubles to int;
				    // others use their visible bounds. In both cases the center is the left or top
				    // edge plus half the size, rounded down.
				    if (newElement.isScrollable()) {
	                    rect = ImageRegion
	                            .builder()
	                            .setLocation((int) newElement.getBounds().getX(),
	                                    (int) newElement.getBounds().getY())
	                            .setWidth((int) newElement.getBounds().getWidth())
	                            .setHeight((int) newElement.getBounds().getHeight())
	                            .setCenter(new Point(
	                                    (int) newElement.getBounds().getX()
	                                            + ((int)newElement.getBounds().getWidth() / 2),
	                                    (int)newElement.getBounds().getY()
	                                            + ((int)newElement.getBounds().getHeight() / 2)))
	                            .setSearchElement(newElement).build();
	                } 
	                else {
	                    rect = ImageRegion
	                            .builder()
	                            .setLocation(newElement.getVisibleBounds().x,
	                                    newElement.getVisibleBounds().y)
	                            .setWidth(newElement.getVisibleBounds().width)
	                            .setHeight(newElement.getVisibleBounds().height)
	                            .setCenter(new Point(
	                            		newElement.getVisibleBounds().x
	                                            + (newElement.getVisibleBounds().width / 2),
	                            		newElement.getVisibleBounds().y
	                                            + (newElement.getVisibleBounds().height / 2)))
	                            .setSearchElement(newElement).build();
	                }
				}
			} else {
				int i = 0;
				for (UiNode newElement : newElemens) {
					// When intersects is set, origArea is tested and overlap alone is enough;
					// otherwise the element must pass the mode rule against area.
					boolean isVisible = isVisible(intersects ? origArea : area, 
										new Rectangle(newElement.getVisibleBounds().x,newElement.getVisibleBounds().y,newElement.getVisibleBounds().width,newElement.getVisibleBounds().height),
										intersects);
					
					// Elements that fail the test are skipped before counting, so index is a
					// position among visible matches only: with index 1, the first visible match
					// raises i to 1 and the second visible one is returned.
					if (!isVisible) {
						_log.warn("Element identified by xpath: " + xpath + " is found but not wholly visible on screen.");
						continue;
					} else {
						if (i != index) {
							i++;
							continue;
						}
						else {
							rect = ImageRegion
									.builder()
									.setLocation(newElement.getVisibleBounds().x,
											newElement.getVisibleBounds().y)
									.setWidth(newElement.getVisibleBounds().width)
									.setHeight(newElement.getVisibleBounds().height)
									.setCenter(new Point(
											  newElement.getVisibleBounds().x
													+ (newElement.getVisibleBounds().width / 2),
											  newElement.getVisibleBounds().y
													+ (newElement.getVisibleBounds().height / 2)))
									.setSearchElement(newElement).build();
							break;						
							}
					}

				}

				if (rect == null) {
					_log.warn("Element identified by xpath: " + xpath + " is not found.");
				}
			}	
		}
		return rect;
	}
	
	public boolean hasMatches(UiNode root, String expression, OptionsBuilder options) {
		final UiNode[] elements = ElementFinder.getInstance().evaluateXPath(expression, root, options);
		return elements != null && elements.length > 0;
	}
	  
	public UiNode[] evaluateXPath(String xpath, UiNode startRoot, OptionsBuilder optionsBuilder) {
		xpath = xpath.replace("\\n", "\n");
		xpath = xpath.replaceFirst("(?i)^xpath[:]?=", "");
		// The document is built from whatever findChild returns for the expression, not from
		// startRoot directly.
		final UiNode dumRoot = startRoot.findChild(xpath);

		XPathFactory xpFactory = XPathFactory.newInstance();
		XPath xpath1 = xpFactory.newXPath();
		
		// The two-argument QName takes the namespace URI first and the local part second, so the
		// function's namespace URI is cmd; the context receives prefix cmd and that URI so that
		// expressions can call cmd:matches(node, regex).
		QName matchQName = new QName("cmd", "matches");
		NamedFunctionResolver functionResolver = new NamedFunctionResolver(this, matchQName);
		SimpleNamespaceContext namespaceContext = new SimpleNamespaceContext("cmd", matchQName.getNamespaceURI());
		xpath1.setNamespaceContext(namespaceContext);
		xpath1.setXPathFunctionResolver(functionResolver);

		Document document = null;
		try {
			// Nodes are marked with the option bounds before toXml renders the document; an
			// exception in either step is rethrown as an InternalException of type INTERNAL_ERROR.
			IosDumpNode.markOnScreen(dumRoot, optionsBuilder.getBounds());
			
			document = dumRoot.toXml(optionsBuilder.isIncludeChildren());
		} catch (Exception e) {
			String errorMessage = "Fail to create document";
			_log.error(errorMessage, e);
			throw new InternalException(e, errorMessage,InternalException.INTERNAL_ERROR);
		}

		NodeList nodeList = null;
		try {
			XPathExpression compiledExp = xpath1.compile(xpath);
			nodeList = (NodeList) compiledExp.evaluate(document, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			_log.error("Exception while compiling xpath '" + xpath + "'", e);
			throw new InternalException(e, "Exception while compiling xpath '"+xpath+"': " + e.getCause().getMessage(),
					InternalException.USER_INPUT_ERROR);
		}		
		List<UiNode> alwaysOnScreenElements = new ArrayList<UiNode>();
		for (int i = 0; i < nodeList.getLength(); i++) {
			// Each DOM node carries its source UiNode as user data under a fixed key, which is how
			// results map back; nodes flagged as ignored are dropped here.
			UiNode el = (UiNode) nodeList.item(i).getUserData("experitest");
			if (el.isIgnored()) {
				continue;
			}
			alwaysOnScreenElements.add(el);
		}
		
		UiNode[] elementsArray = alwaysOnScreenElements.toArray(new UiNode[0]);
		
		// Sorting happens only when skipHidden is set; otherwise the results keep the order of the
		// returned node set.
		if (optionsBuilder.isSkipHidden()) {
			//Sort - process elements in order
			Arrays.sort(elementsArray, new BoundsComparator(this));
		}
		return elementsArray;
		
	}
}
