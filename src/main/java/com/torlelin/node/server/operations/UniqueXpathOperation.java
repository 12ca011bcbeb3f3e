/*
 * Looks up an earlier dump by id in the shared cache, finds the node matching a name and exact
 * visible bounds, and returns that node's text from XPathService. It returns null when the dump is
 * no longer cached, for instance after eviction, or when no node matches.
 */
package com.torlelin.node.server.operations;

import com.torlelin.device.dump.UiNode;
import com.torlelin.image.xpath.DumpTreeOverlay;
import com.torlelin.image.xpath.XPathService;
import com.torlelin.node.server.operations.data.UniqueXpathProperties;

import java.util.LinkedList;
import java.util.Queue;

public class UniqueXpathOperation extends Operation {

	@Override
	public String getType() {
		return "unique";
	}

	@Override
	public String operate(String data) {
		UniqueXpathProperties properties = parseProperties(data,UniqueXpathProperties.class);
		DumpEntry dumpObj = DumpCache.getInstance().get(properties.getDumpId());
		if(dumpObj == null)return null;
		
		UiNode node = findNode(dumpObj.getDump(), properties.getNodeName(), properties.getX(), properties.getY(), properties.getW(), properties.getH());
		if(node==null)return null;
		else return XPathService.getInstance().getNodeText(node, false, true);
		 
	}

	/**
	 * Breadth-first search from the root: each polled node is compared, and only non-matching
	 * nodes have their children queued, so the first match in level order wins.
	 */
	UiNode findNode(DumpTreeOverlay dump, String nodeName,int x,int y, int w, int h) {
		Queue<UiNode> nodes = new LinkedList<>();
					
		 // A null dump or root leaves the queue empty, so the method returns null.
		 if(dump!=null && dump.getRoot()!=null) nodes.add(dump.getRoot());
			
		while(!nodes.isEmpty()){
			UiNode uiNode = nodes.poll();
			// The nodeName property, when present, takes precedence over getNodeName().
			String candidateName = uiNode.getPropertyValue("nodeName");
			if(candidateName==null) candidateName = uiNode.getNodeName();
				
			// All four bounds must be equal: x=10, y=20, w=100, h=40 matches only a node with
			// exactly those visible bounds. A null nodeName never matches.
			if(nodeName!=null && nodeName.equals(candidateName) && uiNode.getVisibleBounds().getX() == x && uiNode.getVisibleBounds().getY() == y &&
					uiNode.getVisibleBounds().getWidth() == w && uiNode.getVisibleBounds().getHeight() == h){
				return uiNode;
			}else{
				if(uiNode.getChildren() != null)nodes.addAll(uiNode.getChildren());
			}
			
				
		}
			
		return null;
	}
}
