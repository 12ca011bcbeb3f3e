/*
 * Shared core of the wrapper classes. It keeps the underlying node and the NodeMapper, and
 * registers itself in that mapper when built, so later wrapNode calls for the node return this
 * object. Node methods delegate to the underlying node, unwrapping node arguments with
 * toUnderlying and wrapping node results with wrapNode. hasUnmappedNodes walks the subtree to find
 * and log a node with no wrapper, and normalize runs it after merging text.
 */
package com.torlelin.dom.wrapper;

import com.torlelin.utils.StubSupport;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;

public abstract class NodeWrapperBase implements WrapperNode, StubSupport {
    private final Node node;  // The underlying node wrapped by this instance
    /**
     * The same mapper has to be used for registering and for lookup, or wrapNode will not find
     * this wrapper.
     */
    protected final NodeMapper mapper;

    /**
     * Because registration happens in the constructor, creating a wrapper is enough to make it the
     * mapped one for its node; HashMap.put replaces any earlier wrapper in nodeToWrapper.
     */
    protected NodeWrapperBase(Node node, NodeMapper mapper) {
        this.node = node;
        this.mapper = mapper;
        mapper.register(node, this);
    }

    @Override
    public String getNodeName() {
        return node.getNodeName();
    }

    @Override
    public String getNodeValue() {
        return node.getNodeValue();
    }

    @Override
    public void setNodeValue(String nodeValue) {
        node.setNodeValue(nodeValue);
    }

    @Override
    public short getNodeType() {
        return node.getNodeType();
    }

    @Override
    public Node getParentNode() {
        // Navigation results are wrapped on the way out, and a null parent or sibling stays null.
        return mapper.wrapNode(node.getParentNode());
    }

    @Override
    public NodeList getChildNodes() {
        return mapper.wrapNodeList(node.getChildNodes());
    }

    @Override
    public Node getFirstChild() {
        return mapper.wrapNode(node.getFirstChild());
    }

    @Override
    public Node getLastChild() {
        return mapper.wrapNode(node.getLastChild());
    }

    @Override
    public Node getPreviousSibling() {
        return mapper.wrapNode(node.getPreviousSibling());
    }

    @Override
    public Node getNextSibling() {
        return mapper.wrapNode(node.getNextSibling());
    }

    @Override
    public NamedNodeMap getAttributes() {
        return mapper.wrapNamedNodeMap(node.getAttributes());
    }

    @Override
    public Document getOwnerDocument() {
        return (Document) mapper.wrapNode(node.getOwnerDocument());
    }

    @Override
    public Node insertBefore(Node newChild, Node refChild) {
        // A null refChild stays null through toUnderlying, which DOM treats as appending at the
        // end.
        return mapper.wrapNode(this.node.insertBefore(mapper.toUnderlying(newChild), mapper.toUnderlying(refChild)));
    }

    @Override
    public Node replaceChild(Node newChild, Node oldChild) {
        return mapper.wrapNode(this.node.replaceChild(mapper.toUnderlying(newChild), mapper.toUnderlying(oldChild)));
    }

    @Override
    public Node removeChild(Node node) {
        return mapper.wrapNode(this.node.removeChild(mapper.toUnderlying(node)));
    }

    @Override
    public Node appendChild(Node node) {
        return mapper.wrapNode(this.node.appendChild(mapper.toUnderlying(node)));
    }

    @Override
    public boolean hasChildNodes() {
        return node.hasChildNodes();
    }

    @Override
    public Node cloneNode(boolean deep) {
        return (Node)notImplemented("cloneNode");
    }

    @Override
    public void normalize() {
        // Normalizing merges and removes text nodes, so the scan that follows re-checks the
        // subtree. It wraps unmapped text through wrapNode and logs any other unmapped node.
        node.normalize();
        hasUnmappedNodes();
    }

    @Override
    public boolean isSupported(String feature, String version) {
        return node.isSupported(feature, version);
    }

    @Override
    public String getNamespaceURI() {
        return node.getNamespaceURI();
    }

    @Override
    public String getPrefix() {
        return node.getPrefix();
    }

    @Override
    public void setPrefix(String prefix) {
        node.setPrefix(prefix);
    }

    @Override
    public String getLocalName() {
        return node.getLocalName();
    }

    @Override
    public boolean hasAttributes() {
        return node.hasAttributes();
    }

    @Override
    public String getBaseURI() {
        return node.getBaseURI();
    }

    @Override
    public short compareDocumentPosition(Node node) {
        return this.node.compareDocumentPosition(mapper.toUnderlying(node));
    }

    @Override
    public String getTextContent() {
        return node.getTextContent();
    }

    @Override
    public void setTextContent(String textContent) {
        node.setTextContent(textContent);
    }

    @Override
    public boolean isSameNode(Node node) {
        // Unwrapping the argument lets a wrapper of this node compare as the same node.
        return this.node.isSameNode(mapper.toUnderlying(node));
    }

    @Override
    public String lookupPrefix(String namespaceURI) {
        return node.lookupPrefix(namespaceURI);
    }

    @Override
    public boolean isDefaultNamespace(String namespaceURI) {
        return node.isDefaultNamespace(namespaceURI);
    }

    @Override
    public String lookupNamespaceURI(String prefix) {
        return node.lookupNamespaceURI(prefix);
    }

    @Override
    public boolean isEqualNode(Node node) {
        return this.node.isEqualNode(mapper.toUnderlying(node));
    }

    @Override
    public Object getFeature(String feature, String version) {
        return this.node.getFeature(feature, version);
    }

    @Override
    public Object setUserData(String key, Object data, UserDataHandler userDataHandler) {
        return node.setUserData(key, data, userDataHandler);
    }

    @Override
    public Object getUserData(String key) {
        return node.getUserData(key);
    }

    /** Internal method to find unmapped nodes and print related info.
     */
    @Override
    public boolean hasUnmappedNodes() {
        boolean res = false;
        // toUnderlying returns this object only when wrapperToNode has no entry for it.
        if(this.mapper.toUnderlying(this) == this) {
            WrappingDocumentBuilderFactory.LOG.debugLazy(() -> "Failed to map to the underlying node + " + getNodeName() + " of type "+ getNodeType());
            res = true;
        }
        if(!res) {
            // Children are checked first and attributes only if no child failed. The !res
            // conditions stop each loop at the first unmapped node, so a scan reports just the
            // first one it finds, depth first. Null lists, such as the attributes of a
            // non-element, are skipped.
            NodeList nodes = node.getChildNodes();
            for (int i = 0; nodes != null && i < nodes.getLength() && !res; ++i)
                res |= checkNode(nodes.item(i));
            if(!res) {
                NamedNodeMap nnms = node.getAttributes();
                for (int i = 0; nnms != null && i < nnms.getLength() && !res; ++i)
                    res |= checkNode(nnms.item(i));
            }
        }
        return res;
    }

    private boolean checkNode(Node node) {
        // For an unmapped text node, wrapNode creates and registers a TextNodeWrapper, so the scan
        // itself maps loose text. Only a non-text node that comes back unchanged counts as
        // unmapped.
        Node n = mapper.wrapNode(node);
        if (n == node) {
            WrappingDocumentBuilderFactory.LOG.debugLazy(() ->
                    "Failed to map an underlying node + " + node.getNodeName() + " of type " + node.getNodeType());
            return true;
        }
        // A node that maps to a wrapper is checked through that wrapper's own subtree scan.
        return ((n instanceof WrapperNode) && ((WrapperNode) n).hasUnmappedNodes());
    }

}
