/*
 * Locates UI elements in a UiNode tree in two ways. buildXPathLocator serialises the tree to XML
 * and tries the element's attributes in a fixed priority order until one gives an XPath matching
 * exactly one node, falling back to a class-qualified or positional expression when values repeat.
 * findElementAt maps a screen point to a node by collecting the visible nodes under it, ranking
 * them, and then preferring the nearest ancestor with a placeholder.
 */
package com.torlelin.recorder;

import com.torlelin.device.WebElementNode;
import com.torlelin.device.dump.UiNode;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class ElementLocator
{
	private static Logger _log = Logger.getLogger(ElementLocator.class);
	/**
	 * Earlier attributes win: a unique match on placeholder is returned before text or id are
	 * tried, and class is the last resort.
	 */
	private static String[] lookupAttributes = {"placeholder","hint","contentDescription","accessibilityIdentifier","text","id","accessibilityLabel","class"} ;  //order is important!
	
	/**
	 * Build an XPath locator for UiNode with the given UiTree
	 * @param e - The element to locate in the current UI
	 * @param tree - The UiTree containing the element
	 * @return An {@link ElementSelector} instance corresponding to the element, or null when only its class is known
	 */
	public static ElementSelector buildXPathLocator(UiNode e, UiNode tree)
	{
		ElementSelector sd = null;
		ElementSelector classOnly =  null;
		Document doc = tree.toXml(false);
		
		String locator_lowPriority = null;
        for (String lookupAttribute : lookupAttributes)
        {
            String key = lookupAttribute;
            if (!e.containsProperty(key)) continue;
            // Attributes missing from e, or whose value is null or empty after stripIframeSuffix,
            // are skipped.
            String value =  WebElementNode.stripIframeSuffix(e.getProperty(key),e);
            if (value == null || value.isEmpty()) continue;

            XPath xPath = XPathFactory.newInstance().newXPath();
            String expression = "//*[@" + key + "=" + toXPathLiteral(value) + "]";
            NodeList nodes = null;
            try
            {
				nodes = (NodeList) xPath.compile(expression).evaluate(doc, XPathConstants.NODESET);
                if (nodes.getLength()==0)
                {
                    _log.error("Xpath wasn't found '" + expression + "'");
                    continue;
                } else if (nodes.getLength() == 1)
                {
                	sd = new ElementSelector();
                	sd.xpath = expression;
                	
                    // don't use value-only locator when there are sub elements that are more distinct
                    if (e.hasChildren())
                    {
                    	// An element with children gets a strict selector holding only the xpath,
                    	// with key and value left unset.
                    	sd.strict = true;
                        return sd;
                    }
                    sd.strict = false;
                    sd.key=key;
                    sd.value=value;
                    return sd;
                } else // element duplicated
                {
                    // if class is also specified, then use it - it's more distinct
                    if (!"class".equals(key) && e.getPropertyValue("class") != null)
                    {
                        String classExpression = "//*[@" + key + "=" + toXPathLiteral(value) + " and @class=" + toXPathLiteral(e.getPropertyValue("class")) + "]";
                        try
                        {
                            NodeList classNodes = (NodeList) xPath.compile(classExpression).evaluate(doc, XPathConstants.NODESET);
                            // Only a single match is accepted; two or more class-qualified matches
                            // fall through to the positional fallback.
                            if (classNodes.getLength() == 1)
                            {
                            	sd = new ElementSelector();
                            	sd.xpath = classExpression;
                            	
                                // don't use value-only locator when there are sub elements that are more distinct
                                if (e.hasChildren())
                                {
                                	sd.strict = true;
                                    return sd;
                                }
                                sd.strict = false;
                                sd.key=key;
                                sd.value=value;
                                return sd;
                            }
                        }
                        catch (Exception e1) {}
                    }

                    // fall back to the element's position among the matches
                    if (locator_lowPriority == null)
                    {
                        for (int index = 0; index < nodes.getLength(); index++)
                        {
                            // A DOM node matches when its user data under this key equals e.
                            if (e.equals(nodes.item(index).getUserData("experitest")))
                            {
                                locator_lowPriority = "(" + expression + ")[" + (index + 1) + "]";
                                break;
                            }
                        }
                    }

                    _log.error("Element could not be identified in the document '" + expression + "'");
                }
			} catch (XPathExpressionException exp)
            {
                _log.error("Exception while compiling xpath '" + expression + "'", exp);
            }
        }
        // Reached only after every attribute failed to give a unique match; the positional result
        // is always strict.
        if (locator_lowPriority != null)
        {
        	sd = new ElementSelector();
        	sd.strict = true;
        	sd.xpath = locator_lowPriority;
        	return sd;
        }
        // no locator at all
        String className = e.getPropertyValue("class");
        if (className != null  && !className.isEmpty())
        {
            return null;
        }
        _log.error("No class field was found " + e.toString());
        throw new RuntimeException("Element doesn't have a class");
    }
	
	public static UiNode findElementAt(UiNode tree,Point point_)
	{
		ArrayList<UiNode> list = new ArrayList<>();
		collectVisible(tree, point_, list);
		UiNode closet = pickClosest(list, point_);
		UiNode lastModified = closet;
		while(true)
		{
			// The first node with a placeholder, starting with the closest node itself, is
			// returned instead of the closest node.
			if(lastModified.getPropertyValue("placeholder")!=null) return lastModified;
			lastModified = lastModified.getParent();
			if (lastModified==null) break;
		}
		return closet;
	}
	
	private static void collectVisible(UiNode node,Point p,ArrayList<UiNode> list)
	{
		// Nodes without visible bounds are always kept and searched; a node whose bounds miss the
		// point, or which is hidden, is dropped together with its whole subtree.
		if(node.getVisibleBounds()==null || (node.getVisibleBounds().contains(p) && node.isVisible()))
		{
			list.add(node);
			for(UiNode n:node.getChildren())
			{
				collectVisible(n, p, list);
			}
		}
	}
	
	/**
	 * Keeps the node that isCloser ranks best; on a full tie the earlier node in list order stays.
	 */
	private static UiNode pickClosest(ArrayList<UiNode> list,Point p)
	{
		UiNode ret = null;
		for(UiNode tmp : list)
		{
			if(isCloser(ret,tmp,p)) ret = tmp;
		}
		return ret;
	}


	private static boolean isCloser(UiNode old, UiNode newElement,Point p)
	{
		// Ranking: leaves beat nodes with children, then the higher order wins, then the smaller
		// distance from p to the centre of the visible bounds.
		if(old ==null) return true;
		if(old.getChildren().size()==0 && newElement.getChildren().size()> 0) return false;
		if(old.getChildren().size() > 0 && newElement.getChildren().size()==0) return true;
		if(old.getOrder() < newElement.getOrder()) return true;
		if(old.getOrder() > newElement.getOrder()) return false;
		Rectangle r1 =  old.getVisibleBounds();
		if(r1==null) return true;
		Point p1 = new Point(r1.x + r1.width/2,r1.y + r1.height/2);
		double d1 = Math.sqrt(Math.pow(p.getX() - p1.getX(),2) + Math.pow(p.getY() - p1.getY(),2));
		Rectangle r2 = newElement.getVisibleBounds();
		Point p2 = new Point(r2.x + r2.width/2,r2.y + r2.height/2);
		double d2 = Math.sqrt(Math.pow(p.getX() - p2.getX(),2) + Math.pow(p.getY() - p2.getY(),2));
		// E.g. with p=(10,10), an old centre of (20,20) gives about 14.1 and a new centre of
		// (12,10) gives 2, so the new node wins; equal distances keep the old node.
		if(d2 < d1) return true;
		return false;
	}

	// quotes a value as an XPath string literal, using concat() when it holds both quote kinds
	private static String toXPathLiteral(String value)
	{
		if (value.indexOf('\'') < 0) return "'" + value + "'";
		if (value.indexOf('"') < 0) return "\"" + value + "\"";
		// Each ' is split out as a double-quoted piece: It's "x" becomes concat('It',"'",'s "x"').
		return "concat('" + value.replace("'", "',\"'\",'") + "')";
	}

}
