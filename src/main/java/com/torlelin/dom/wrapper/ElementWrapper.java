/*
 * Wraps one DOM element so that nodes returned through it come from the document's shared
 * NodeMapper. Node arguments are unwrapped with toUnderlying before delegation, and node results
 * pass through wrapNode. Attribute nodes returned by the set, remove and namespaced get methods go
 * through the subclass's wrapAttr instead. Name, value and plain attribute accessors go straight
 * to the underlying element. setAttribute and setTextContent also do extra mapping work after they
 * delegate.
 */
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

public abstract class ElementWrapper extends NodeWrapperBase implements WrapperNode, Element {
    /**
     * Typed handle on the wrapped element for Element-only calls; the base class holds the same
     * object as a Node.
     */
    private final Element element;

    /**
     * Pass the mapper owned by the surrounding document wrapper, so that wrapNode on this element
     * anywhere in that tree returns this object.
     */
    protected ElementWrapper(Element element, NodeMapper mapper) {
        super(element, mapper);
        this.element = element;
        mapper.register(element, this);
    }

    /**
     * Subclass hook that builds attribute wrappers; it receives the shared mapper in the same way
     * as the document's wrapElement.
     */
    protected abstract WrappingAttr wrapAttr(Attr attr, NodeMapper mapper);

    @Override
    public String getTagName() {
        return element.getTagName();
    }

    @Override
    public String getAttribute(String name) {
        return element.getAttribute(name);
    }

    @Override
    public void setAttribute(String name, String value) {
        // The attribute is set first and then fetched back with getAttributeNode, because the
        // underlying element creates or reuses the Attr node itself. The wrapper that wrapAttr
        // returns is not kept, so the call matters only for its effect through the mapper.
        element.setAttribute(name, value);
        wrapAttr(element.getAttributeNode(name), mapper);
    }

    @Override
    public void removeAttribute(String name) {
        element.removeAttribute(name);
    }

    @Override
    public Attr getAttributeNode(String name) {
        return element.getAttributeNode(name);
    }

    @Override
    public Attr setAttributeNode(Attr attr) {
        // The argument is unwrapped so the underlying element stores its own Attr, and the result
        // is the attribute that was replaced. A result that is already a WrapperNode, such as an
        // external wrapper that toUnderlying passed through, is returned as is; any other result
        // goes through wrapAttr.
        Attr res = element.setAttributeNode((Attr)mapper.toUnderlying(attr));
        return (res instanceof WrapperNode ? res : wrapAttr(res, mapper));
    }

    @Override
    public Attr removeAttributeNode(Attr attr) {
        // The removed attribute comes back as the underlying node, so it is rewrapped by wrapAttr
        // unless it is already a WrapperNode.
        Attr res = element.removeAttributeNode((Attr)mapper.toUnderlying(attr));
        return (res instanceof WrapperNode ? res : wrapAttr(res, mapper));
    }

    @Override
    public NodeList getElementsByTagName(String name) {
        return mapper.wrapNodeList(element.getElementsByTagName(name));
    }

    @Override
    public String getAttributeNS(String namespaceURI, String localName) {
        return element.getAttributeNS(namespaceURI, localName);
    }

    @Override
    public void setAttributeNS(String namespaceURI, String qualifiedName, String value) {
        element.setAttributeNS(namespaceURI, qualifiedName, value);
    }

    @Override
    public void removeAttributeNS(String namespaceURI, String localName) {
        element.removeAttributeNS(namespaceURI, localName);
    }

    @Override
    public Attr getAttributeNodeNS(String namespaceURI, String localName) {
        Attr res = element.getAttributeNodeNS(namespaceURI, localName);
        // The attribute that is found is wrapped here, using the same WrapperNode check as
        // setAttributeNode.
        return ((res instanceof WrapperNode) ? res : wrapAttr(res, mapper));
    }

    @Override
    public Attr setAttributeNodeNS(Attr attr) {
        Attr res = element.setAttributeNodeNS((Attr)mapper.toUnderlying(attr));
        return (res instanceof WrapperNode ? res : wrapAttr(res, mapper));
    }

    @Override
    public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
        return mapper.wrapNodeList(element.getElementsByTagNameNS(namespaceURI, localName));
    }

    @Override
    public boolean hasAttribute(String name) {
        return element.hasAttribute(name);
    }

    @Override
    public boolean hasAttributeNS(String namespaceURI, String localName) {
        return element.hasAttributeNS(namespaceURI, localName);
    }

    @Override
    public TypeInfo getSchemaTypeInfo() {
        return element.getSchemaTypeInfo();
    }

    @Override
    public void setIdAttribute(String name, boolean isId) {
        element.setIdAttribute(name, isId);
    }

    @Override
    public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) {
        element.setIdAttributeNS(namespaceURI, localName, isId);
    }

    @Override
    public void setIdAttributeNode(Attr attr, boolean isId) {
        element.setIdAttributeNode(attr, isId);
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
    public void setNodeValue(String nodeValue) {
        element.setNodeValue(nodeValue);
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
        // The owner is the underlying document. When this element shares the document wrapper's
        // mapper, that document is registered there, so wrapNode returns the DocumentWrapper and
        // the cast holds.
        return (Document)mapper.wrapNode(element.getOwnerDocument());
    }

    @Override
    public Node insertBefore(Node newChild, Node refChild) {
        // A null refChild stays null through toUnderlying, which DOM treats as appending at the
        // end.
        return mapper.wrapNode(element.insertBefore(mapper.toUnderlying(newChild), mapper.toUnderlying(refChild)));
    }

    @Override
    public Node replaceChild(Node newChild, Node oldChild) {
        return mapper.wrapNode(element.replaceChild(mapper.toUnderlying(newChild), mapper.toUnderlying(oldChild)));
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
    public Node cloneNode(boolean deep) {
        throw new InternalException(null, "ElementWrapperBase.cloneNode() is not yet implemented", InternalException.INTERNAL_ERROR);
    }

    @Override
    public boolean isSupported(String feature, String version) {
        return element.isSupported(feature, version);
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
    public void setPrefix(String prefix) {
        element.setPrefix(prefix);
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
        // Under DOM rules, setting text content removes all children and, for non-empty text, puts
        // one new Text node in their place; that node has no wrapper yet, and an empty or null
        // string leaves no children.
        element.setTextContent(textContent);
        NodeList list = element.getChildNodes();
        // Calling wrapNode on each child creates a TextNodeWrapper for an unmapped text node, and
        // its constructor registers it, so later navigation returns that same wrapper.
        for(int i = 0; i < list.getLength(); ++i) {
            Node node = list.item(i);
            // A child that wrapNode hands back unchanged is one it could not map, and it is logged
            // at debug level.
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
        // The argument is unwrapped so that a wrapper and its own underlying element compare as
        // the same node.
        return element.isSameNode(mapper.toUnderlying(node));
    }

    @Override
    public String lookupPrefix(String namespaceURI) {
        return element.lookupPrefix(namespaceURI);
    }

    @Override
    public boolean isDefaultNamespace(String namespaceURI) {
        return element.isDefaultNamespace(namespaceURI);
    }

    @Override
    public String lookupNamespaceURI(String prefix) {
        return element.lookupNamespaceURI(prefix);
    }

    @Override
    public boolean isEqualNode(Node node) {
        return element.isEqualNode(mapper.toUnderlying(node));
    }

    @Override
    public Object getFeature(String feature, String version) {
        return element.getFeature(feature, version);
    }

    @Override
    public Object setUserData(String key, Object data, UserDataHandler userDataHandler) {
        return element.setUserData(key, data, userDataHandler);
    }

    @Override
    public Object getUserData(String key) {
        return element.getUserData(key);
    }

}
