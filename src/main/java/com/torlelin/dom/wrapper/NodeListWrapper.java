/*
 * Presents a DOM node list through a NodeMapper: the length comes straight from the list, and each
 * item is mapped when it is read.
 */
package com.torlelin.dom.wrapper;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class NodeListWrapper implements NodeList {
	final NodeList list;
	final NodeMapper mapper;

	NodeListWrapper(NodeMapper mapper, NodeList list) {
		this.mapper = mapper;
		this.list = list;
	}

	@Override
	public Node item(int i) {
		return mapper.wrapNode(list.item(i));
	}

	@Override
	public int getLength() {
		return list.getLength();
	}
}
