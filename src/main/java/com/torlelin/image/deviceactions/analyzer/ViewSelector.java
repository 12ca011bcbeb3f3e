/*
 * Helpers over UI dump trees. buildActivityInfo summarizes the foreground activity from a dump
 * root for AnalyzerCommand.prepare. findViewAt keeps the visible, non-ignored, non-hidden nodes
 * whose bounds contain a point and sets keyboard-window, known-class and image-view nodes aside in
 * a reserve. If exactly one preferred candidate remains, it is returned directly. Otherwise the
 * reserve is appended and candidates are compared by distance from their center to the point and
 * by area.
 */
package com.torlelin.image.deviceactions.analyzer;

import com.torlelin.device.Device;
import com.torlelin.device.ForegroundAppInfo;
import com.torlelin.device.WebElementNode;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.agent.qtpaddin.MImageView;
import com.torlelin.image.agent.qtpaddin.TestableFactory;
import com.torlelin.image.agent.wp.WPDevice;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class ViewSelector {
	
	private static ViewSelector instance = new ViewSelector();
	
	public static ViewSelector getInstance() {
		return instance; 
	}
	
	private static Logger _log = Logger.getLogger(ViewSelector.class);

	/**
	 * Returns null if there is no root or no activity; otherwise the root must have at least one
	 * child, whose visible bounds are stored and whose count becomes windowCount.
	 */
	static ForegroundAppInfo buildActivityInfo(UiNode rootNode) {
		if (rootNode == null)
			return null;
		
		final String component = rootNode.getActivity();
		if (component == null)
			return null;
		
		final boolean isKeyboardOpen = rootNode.isKeyboardOpen();

        UiNode c = rootNode.getChildren().get(0);
        Rectangle b = c.getVisibleBounds();
	    
	    int duplicates = rootNode.getChildren().size();
        
    	ForegroundAppInfo ret = new ForegroundAppInfo();
    	ret.component = component;
    	ret.keyboardOpen = isKeyboardOpen;
    	ret.bounds = b;
    	ret.windowCount = duplicates;

		return ret;
	}
	
	
	
	
	public static UiNode findViewAt(UiNode[] nodes, Point p, Device device){
		List<UiNode> byArea = new LinkedList<UiNode>();
		for (UiNode node : nodes) {
			if (!node.isVisible() || node.isIgnored() || 
					"true".equalsIgnoreCase(node.getPropertyValue("hidden")) || 
					"true".equalsIgnoreCase(node.getPropertyValue("parentHidden")))
				continue;
			Rectangle b = node.getVisibleBounds();
			if (!b.contains(p))
				continue;
			byArea.add(node);
		}
		
		if (byArea.isEmpty())
			return null;

		//prefer children
        Collections.reverse(byArea);

        // Keyboard windows, known-class nodes and image views are held back, not discarded; a sole
        // preferred node is taken as is, else they are scored behind the preferred ones.
        Set<UiNode> reserve = new HashSet<UiNode>();
        UiNode child;
        for (Iterator<UiNode> iter = byArea.iterator(); iter.hasNext();) {
            child = iter.next();
            
            // Nodes classed as web views skip the keyboard and known-class test, but the
            // image-view test still applies to any node that is not a WebElementNode.
            if (!ElementClassifier.isWebElement(child)){
            	if (isTextEffectsWindow(child) || ElementClassifier.isKnownClassElement(child)){
            		reserve.add(child);
            		continue;
            	}
            }
            	
            if (!(child instanceof WebElementNode) && TestableFactory.getMClass(child) == MImageView.class){
                reserve.add(child);
            }
        }
        for (UiNode node : reserve)
        	byArea.remove(node);
        
		// On a WPDevice with several candidates, nodes whose bounds equal one of these four fixed
		// rectangles at the origin go to the reserve.
		if (byArea.size()>1 && device != null && device instanceof WPDevice){
			List<UiNode> droppedNodes = new ArrayList<UiNode>();
			Rectangle[] ignorableBounds = new Rectangle[]{ new Rectangle(800,480), new Rectangle(480,800), new Rectangle(854,480), new Rectangle(480,854)};
			for (UiNode dN : byArea){
				for (Rectangle rec : ignorableBounds){
	        		if (dN.getVisibleBounds().equals(rec)) droppedNodes.add(dN);
	        	}
			}
			byArea.removeAll(droppedNodes);
			reserve.addAll(droppedNodes);
		}
		
		
		int lSize = byArea.size();
		if (lSize>1 && device != null && device instanceof WPDevice){
			List<UiNode> droppedNodes = new ArrayList<UiNode>();
			Rectangle[] allowableBounds = new Rectangle[]{ new Rectangle(800,480), new Rectangle(480,800), new Rectangle(854,480), new Rectangle(480,854)};
			for (UiNode dN : byArea){
				for (Rectangle rec : allowableBounds){
	        		if (dN.getVisibleBounds().equals(rec)) droppedNodes.add(dN);
	        	}
			}
			
			byArea.removeAll(droppedNodes);
			reserve.addAll(droppedNodes);
		} else if (lSize == 1) {
			// A single remaining candidate is returned without scoring, even when reserved nodes
			// exist.
			return byArea.get(0);
		}
		
	
        // Reserved nodes are appended in HashSet order, so a preferred node starts as the best
        // candidate; if none is left, the first reserved node starts instead.
        byArea.addAll(reserve);
        UiNode ret = byArea.get(0);
        double dist = distanceToCenter(ret, p);
        int area = getArea(ret);
        int area2;
        double dist2;
        
        for (UiNode node : byArea) {
            if (ret == node) {
                continue;
            }
            
            dist2 = distanceToCenter(node, p);
            area2 = getArea(node);
            // Both measures are relative to the pair's mean: distances 10 and 12 give 2/11, about
            // 0.18, a near tie; areas 100 and 300 give 200/200 = 1.
            double relDist = (dist2 - dist) / ((dist2 + dist) / 2);
            double relArea = (double) (area2 - area) / ((area + area2) / 2);
            double edsilon = 0.2;
            double AreaEdsilon = 1;
            
            // In a near tie (relDist within 0.2, relArea within 1), the candidate replaces the
            // best only if the best lacks text. Otherwise a node under a third of the best's area
            // wins, one over three times larger is skipped, and else a clearly closer node
            // (relDist below -0.2) wins.
            if (0 != relArea || 0 != relDist){ //case not equal areas & not equal distances
            	if ((relDist < edsilon && relDist > -edsilon) &&     //case similar distances and similar areas
            		(relArea < AreaEdsilon && relArea > -AreaEdsilon) ){ 
	            	//select the one who has text param                
	                if (ret.getPropertyValue("text") == null){
	                    ret = node;
	                    dist = dist2;
	                    area = area2;
	                }
            	}else if (relArea > AreaEdsilon){ //preference by area size, for non-similar distances
            		continue;
            	}else if (relArea < -AreaEdsilon) {
            		ret = node;
                    dist = dist2;
                    area = area2;
            	}else if (!(relDist > edsilon) && relDist < -edsilon){
            		ret = node;
                    dist = dist2;
                    area = area2;
            	}
            }else if (node instanceof WebElementNode && !(ret instanceof WebElementNode)){
            	ret = node;
            }
        }
        
		return ret;
	}

	/**
	 * Climbs the parents looking for one whose toString is UITextEffectsWindow in any case;
	 * reaching the root returns false.
	 */
	private static boolean isTextEffectsWindow(UiNode node){
		if (node == null) return false;
		if (node.toString().equalsIgnoreCase("UITextEffectsWindow"))
			return true;
		else if (node.getParent() == null)
			return false;
		else 
			return isTextEffectsWindow(node.getParent());
				
	}
	
	private static int getArea(UiNode node){
		return (node.getVisibleBounds().height * node.getVisibleBounds().width);
	}
	
	/**
	 * Uses the same round-down center as AnalyzerCommand.getCenter, measured by straight-line
	 * distance to p.
	 */
	private static double distanceToCenter(UiNode node, Point p){
		Point center = new Point(node.getVisibleBounds().x + node.getVisibleBounds().width/2,
				node.getVisibleBounds().y + node.getVisibleBounds().height/2);
		
		double dist = Point.distance(center.x, center.y, p.x, p.y);
		
		return dist;
	}
	
}
