package com.torlelin.dom.wrapper;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * {@code NodeMapper} provides mapping between underlying org.w3c.dom instances and their
 * "wrappers" compatible with the same interfaces.
 *
 * The implementation is backed by two hash maps, one maps underlying Nodes to the wrapper nodes and
 * the other does the reversed mapping.
 */
public class NodeMapper {

	/**
	 * Lookups use the nodes' own equals and hashCode; the pair of maps must be updated together in
	 * register.
	 */
	private final Map < Node, WrapperNode > nodeToWrapper = new HashMap <> ();
	private final Map < WrapperNode, Node > wrapperToNode = new HashMap <> ();

	protected NodeMapper() {
	}

	/**
	 * A later registration for the same node replaces the earlier one in nodeToWrapper. The old
	 * wrapper stays in wrapperToNode.
	 */
	void register(Node node, WrapperNode wrapper) {
		nodeToWrapper.put(node, wrapper);
		wrapperToNode.put(wrapper, node);
	}

	/**
	 * Get a wrapper for a given underlying Node.
	 * @param node An underlying node for which we need a wrapper
	 * @return The wrapper for the underlying node. This method guarantees that when
	 * called twice for the same underlying node, it will return the same wrapper,
	 * so several wrapper references referencing to the same underlying node,
	 * are considered the same node with respect to method Node.isSameNode().
	 */
	Node wrapNode(Node node) {
		if(node == null || ! (node instanceof Node))
			return node;
		Node mapped = nodeToWrapper.get(node);
		if(mapped == null) {  // Unmapped text nodes get a new wrapper; other unmapped nodes are returned as they are
			// The new wrapper registers itself in its constructor, so the next call for this Text
			// node returns the same wrapper.
			if(node instanceof Text)
				return new TextNodeWrapper((Text) node, this);
			// Nodes of any other type that were never registered are logged and passed through
			// raw.
			WrappingDocumentBuilderFactory.LOG.debugLazy( () -> "Cannot map an underlying node "+ node + " of type "+ node.getNodeType());
			mapped = node;
		}
		return mapped;
	}

	NodeList wrapNodeList(NodeList arg) {
		return new NodeListWrapper(this, arg);
	}

	NamedNodeMap wrapNamedNodeMap(NamedNodeMap arg) {
		return new NodeMapWrapper(this, arg);
	}

	/**
	 * @return If its parameter is a wrapper node mapped by this {@code NodeMapper}, it will return the underlying
	 * node. For all other arguments this method simply returns its parameter.
	 */
	Node toUnderlying(Node wrapper) {
		// Nodes that are not wrappers, null among them, go through unchanged.
		return wrapper instanceof WrapperNode ? lookupUnderlying( (WrapperNode) wrapper) : wrapper;
	}

	/**
	 * Completes {@code toUnderlying()}, which detects whether its parameter is a wrapper. For
	 * mapped, wrappers this method lookups matching underlying nodes and returns them.
	 * @param wrapper The wrapper, it is assumed to be mapped by this {@code NodeMapper}, or null
	 * @return matching underlying node, if any, for the wrapper, a wrapper for which is unknown
	 * to this mapped, i.e. external one, or the parameter itself.
	 */
	private Node lookupUnderlying(WrapperNode wrapper) {
		if(wrapper == null)
			return null;
		Node node = wrapperToNode.get(wrapper);
		// A wrapper from another mapper is not in this map and is passed through as is.
		if(node == null)
			node = wrapper;  // External wrapper, we just pass it through
		return node;
	}
}
