package com.torlelin.dom.wrapper;

import com.torlelin.image.agent.InternalException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.UserDataHandler;

/**
 * Element wrapper that keeps attribute nodes and children mapped as they are created through it.
 */
public abstract class ElementWrapper extends NodeWrapperBase implements WrapperNode, Element {
    private final Element element;

    /**
     * Registers itself, so the mapper returns this wrapper for the element from now on.
     */
    protected ElementWrapper(Element element, NodeMapper mapper) {
        super(element, mapper);
        this.element = element;
        mapper.register(element, this);
    }

    /**
     * Subclasses pick the attribute wrapper; it registers itself with the mapper it is given.
     */
    protected abstract WrappingAttr wrapAttr(Attr attr, NodeMapper mapper);

    @Override
    public String getTagName() {
        return element.getTagName();
    }

    @Override
    public String getAttribute(String s) {
        return element.getAttribute(s);
    }

    @Override
    public void setAttribute(String s, String s1) {
        element.setAttribute(s, s1);
        // Wraps the attribute node just set, so navigation through getAttributes() finds a
        // registered wrapper. Calling it again for the same name registers a new wrapper in place
        // of the old one.
        wrapAttr(element.getAttributeNode(s), mapper);
    }

    @Override
    public void removeAttribute(String s) {
        element.removeAttribute(s);
    }

    @Override
    public Attr getAttributeNode(String s) {
        return element.getAttributeNode(s);
    }

    @Override
    public Attr setAttributeNode(Attr attr) {
        // The underlying element returns raw attributes, so the result is wrapped unless it is
        // already a wrapper.
        Attr res = element.setAttributeNode((Attr)mapper.toUnderlying(attr));
        return (res instanceof WrapperNode ? res : wrapAttr(res, mapper));
    }

    @Override
    public Attr removeAttributeNode(Attr attr) {
        // The removed attribute is wrapped the same way as in setAttributeNode.
        Attr res = element.removeAttributeNode((Attr)mapper.toUnderlying(attr));
        return (res instanceof WrapperNode ? res : wrapAttr(res, mapper));
    }

    @Override
    public NodeList getElementsByTagName(String s) {
        return mapper.wrapNodeList(element.getElementsByTagName(s));
    }

    @Override
    public String getAttributeNS(String s, String s1) {
        return element.getAttributeNS(s, s1);
    }

    @Override
    public void setAttributeNS(String s, String s1, String s2) {
        element.setAttributeNS(s, s1, s2);
    }

    @Override
    public void removeAttributeNS(String s, String s1) {
        element.removeAttributeNS(s, s1);
    }

    @Override
    public Attr getAttributeNodeNS(String s, String s1) {
        Attr res = element.getAttributeNodeNS(s, s1);
        // An attribute that is already a wrapper is returned as is, not wrapped twice.
        return ((res instanceof WrapperNode) ? res : wrapAttr(res, mapper));
    }

    @Override
    public Attr setAttributeNodeNS(Attr attr) {
        Attr res = element.setAttributeNodeNS((Attr)mapper.toUnderlying(attr));
        return (res instanceof WrapperNode ? res : wrapAttr(res, mapper));
    }

    @Override
    public NodeList getElementsByTagNameNS(String s, String s1) {
        return mapper.wrapNodeList(element.getElementsByTagNameNS(s, s1));
    }

    @Override
    public boolean hasAttribute(String s) {
        return element.hasAttribute(s);
    }

    @Override
    public boolean hasAttributeNS(String s, String s1) {
        return element.hasAttributeNS(s, s1);
    }

    @Override
    public TypeInfo getSchemaTypeInfo() {
        return element.getSchemaTypeInfo();
    }

    @Override
    public void setIdAttribute(String s, boolean b) {
        element.setIdAttribute(s, b);
    }

    @Override
    public void setIdAttributeNS(String s, String s1, boolean b) {
        element.setIdAttributeNS(s, s1, b);
    }

    @Override
    public void setIdAttributeNode(Attr attr, boolean b) {
        element.setIdAttributeNode(attr, b);
    }

    @Override
    public String getNodeName() {
        return element.getNodeName();
    }

    @Override
    public String getNodeValue() {
        return element.getNodeValue();
    }

    @Override
    public void setNodeValue(String s) {
        element.setNodeValue(s);
    }

    @Override
    public short getNodeType() {
        return element.getNodeType();
    }

    @Override
    public Node getParentNode() {
        return mapper.wrapNode(element.getParentNode());
    }

    @Override
    public NodeList getChildNodes() {
        return mapper.wrapNodeList(element.getChildNodes());
    }

    @Override
    public Node getFirstChild() {
        return mapper.wrapNode(element.getFirstChild());
    }

    @Override
    public Node getLastChild() {
        return mapper.wrapNode(element.getLastChild());
    }

    @Override
    public Node getPreviousSibling() {
        return mapper.wrapNode(element.getPreviousSibling());
    }

    @Override
    public Node getNextSibling() {
        return mapper.wrapNode(element.getNextSibling());
    }

    @Override
    public NamedNodeMap getAttributes() {
        return mapper.wrapNamedNodeMap(element.getAttributes());
    }

    @Override
    public Document getOwnerDocument() {
        return (Document)mapper.wrapNode(element.getOwnerDocument());
    }

    @Override
    public Node insertBefore(Node node, Node node1) {
        return mapper.wrapNode(element.insertBefore(mapper.toUnderlying(node), mapper.toUnderlying(node1)));
    }

    @Override
    public Node replaceChild(Node node, Node node1) {
        return mapper.wrapNode(element.replaceChild(mapper.toUnderlying(node), mapper.toUnderlying(node1)));
    }

    @Override
    public Node removeChild(Node node) {
        return mapper.wrapNode(element.removeChild(mapper.toUnderlying(node)));
    }

    @Override
    public Node appendChild(Node node) {
        return mapper.wrapNode(element.appendChild(mapper.toUnderlying(node)));
    }

    @Override
    public boolean hasChildNodes() {
        return element.hasChildNodes();
    }

    @Override
    public Node cloneNode(boolean b) {
        throw new InternalException(null, "ElementWrapperBase.cloneNode() is not yet implemented", InternalException.INTERNAL_ERROR);
    }

    @Override
    public boolean isSupported(String s, String s1) {
        return element.isSupported(s, s1);
    }

    @Override
    public String getNamespaceURI() {
        return element.getNamespaceURI();
    }

    @Override
    public String getPrefix() {
        return element.getPrefix();
    }

    @Override
    public void setPrefix(String s) {
        element.setPrefix(s);
    }

    @Override
    public String getLocalName() {
        return element.getLocalName();
    }

    @Override
    public boolean hasAttributes() {
        return element.hasAttributes();
    }

    @Override
    public String getBaseURI() {
        return element.getBaseURI();
    }

    @Override
    public short compareDocumentPosition(Node node) {
        return element.compareDocumentPosition(mapper.toUnderlying(node));
    }

    @Override
    public String getTextContent() {
        return element.getTextContent();
    }

    @Override
    public void setTextContent(String textContent) {
        // Setting text content replaces all children with at most one new Text node. An empty or
        // null string leaves no children, so the loop then does nothing.
        element.setTextContent(textContent);
        NodeList list = element.getChildNodes();
        for(int i = 0; i < list.getLength(); ++i) {
            Node node = list.item(i);
            // wrapNode returns its own argument only for a node it could not map, so only such
            // nodes go through this branch.
            if(mapper.wrapNode(node) == node) {
                if(node instanceof Text) {
                    new TextNodeWrapper((Text)node, mapper);
                } else
                    WrappingDocumentBuilderFactory.LOG.debugLazy(() -> "Failed to map an underlying node + " + node.getNodeName() + " of type " + node.getNodeType());
            }
        }
    }

    @Override
    public boolean isSameNode(Node node) {
        return element.isSameNode(mapper.toUnderlying(node));
    }

    @Override
    public String lookupPrefix(String s) {
        return element.lookupPrefix(s);
    }

    @Override
    public boolean isDefaultNamespace(String s) {
        return element.isDefaultNamespace(s);
    }

    @Override
    public String lookupNamespaceURI(String s) {
        return element.lookupNamespaceURI(s);
    }

    @Override
    public boolean isEqualNode(Node node) {
        return element.isEqualNode(mapper.toUnderlying(node));
    }

    @Override
    public Object getFeature(String s, String s1) {
        return element.getFeature(s, s1);
    }

    @Override
    public Object setUserData(String s, Object o, UserDataHandler userDataHandler) {
        return element.setUserData(s, o, userDataHandler);
    }

    @Override
    public Object getUserData(String s) {
        return element.getUserData(s);
    }

}
