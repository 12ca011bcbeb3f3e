/*
 * Wraps a whole DOM document and creates the NodeMapper that the wrappers of its tree share. Node
 * arguments are turned back into underlying nodes with toUnderlying, the underlying document does
 * the work, and node results go through wrapNode. As a result, a registered node always comes back
 * as the same wrapper. Elements created here are wrapped by the subclass's wrapElement, while
 * other created nodes and plain values come straight from the underlying document.
 */
package com.torlelin.dom.wrapper;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.UserDataHandler;

public abstract class DocumentWrapper extends NodeWrapperBase implements WrapperNode, Document {
    /**
     * Typed handle on the underlying document for Document-only calls; the base class holds the
     * same object as a plain Node.
     */
    protected final Document document;

    /**
     * Each document wrapper starts its own NodeMapper, and the base constructor registers the
     * document in it, so wrapNode on the underlying document returns this wrapper.
     */
    protected DocumentWrapper(Document document) {
        super(document, new NodeMapper());
        this.document = document;
        this.mapper.register(document, this);
    }

    /**
     * Subclasses choose the element wrapper type here; they receive this document's mapper, and
     * the ElementWrapper constructor registers the new wrapper in those same maps.
     */
    protected abstract ElementWrapper wrapElement(Element element, NodeMapper mapper);

    @Override
    public Element createElement(String tagName) {
        // The new element is wrapped at once, so later navigation that reaches it through wrapNode
        // finds this same wrapper.
        return wrapElement(document.createElement(tagName), mapper);
    }

    @Override
    public DocumentType getDoctype() {
        return document.getDoctype();
    }

    @Override
    public DOMImplementation getImplementation() {
        return document.getImplementation();
    }

    @Override
    public Element getDocumentElement() {
        // wrapNode gives the registered wrapper or, if none exists, the underlying element itself,
        // so the cast holds either way; with no root element both the lookup and the result are
        // null.
        return (Element)mapper.wrapNode(document.getDocumentElement());
    }

    @Override
    public DocumentFragment createDocumentFragment() {
        return document.createDocumentFragment();
    }

    @Override
    public Text createTextNode(String data) {
        // Text nodes are returned unwrapped here; when a wrapper's navigation later reaches one,
        // wrapNode creates and registers a TextNodeWrapper for it on first access.
        return document.createTextNode(data);
    }

    @Override
    public Comment createComment(String data) {
        return document.createComment(data);
    }

    @Override
    public CDATASection createCDATASection(String data) {
        return document.createCDATASection(data);
    }

    @Override
    public ProcessingInstruction createProcessingInstruction(String target, String data) {
        return document.createProcessingInstruction(target, data);
    }

    @Override
    public Attr createAttribute(String name) {
        return document.createAttribute(name);
    }

    @Override
    public EntityReference createEntityReference(String name) {
        return document.createEntityReference(name);
    }

    @Override
    public NodeList getElementsByTagName(String name) {
        // The live node list is wrapped rather than copied, so each item read is mapped at that
        // moment and reflects later changes to the tree.
        return mapper.wrapNodeList(document.getElementsByTagName(name));
    }

    @Override
    public Node importNode(Node importedNode, boolean deep) {
        // The argument is unwrapped so the underlying document works on the node it wraps. The
        // imported copy is a new node with no mapping, so wrapNode returns it unchanged unless it
        // is text, which gets a fresh TextNodeWrapper.
        return mapper.wrapNode(document.importNode(mapper.toUnderlying(importedNode), deep));
    }

    @Override
    public Element createElementNS(String namespaceURI, String qualifiedName) {
        return wrapElement(document.createElementNS(namespaceURI, qualifiedName), mapper);
    }

    @Override
    public Attr createAttributeNS(String namespaceURI, String qualifiedName) {
        return document.createAttributeNS(namespaceURI, qualifiedName);
    }

    @Override
    public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
        return mapper.wrapNodeList(document.getElementsByTagNameNS(namespaceURI, localName));
    }

    @Override
    public Element getElementById(String elementId) {
        return (Element)mapper.wrapNode(document.getElementById(elementId));
    }

    @Override
    public String getInputEncoding() {
        return document.getInputEncoding();
    }

    @Override
    public String getXmlEncoding() {
        return document.getXmlEncoding();
    }

    @Override
    public boolean getXmlStandalone() {
        return document.getXmlStandalone();
    }

    @Override
    public void setXmlStandalone(boolean xmlStandalone) {
        document.setXmlStandalone(xmlStandalone);
    }

    @Override
    public String getXmlVersion() {
        return document.getXmlVersion();
    }

    @Override
    public void setXmlVersion(String xmlVersion) {
        document.setXmlVersion(xmlVersion);
    }

    @Override
    public boolean getStrictErrorChecking() {
        return document.getStrictErrorChecking();
    }

    @Override
    public void setStrictErrorChecking(boolean strictErrorChecking) {
        document.setStrictErrorChecking(strictErrorChecking);
    }

    @Override
    public String getDocumentURI() {
        return document.getDocumentURI();
    }

    @Override
    public void setDocumentURI(String documentURI) {
        document.setDocumentURI(documentURI);
    }

    @Override
    public Node adoptNode(Node node) {
        // Adopting moves the underlying node instead of copying it, so a node that was already
        // registered comes back as its existing wrapper.
        return mapper. wrapNode(document.adoptNode(mapper.toUnderlying(node)));
    }

    @Override
    public DOMConfiguration getDomConfig() {
        return document.getDomConfig();
    }

    @Override
    public void normalizeDocument() {
        document.normalizeDocument();
    }

    @Override
    public Node renameNode(Node node, String namespaceURI, String qualifiedName) {
        // The underlying document may rename in place or return a replacement node; only the
        // in-place case finds an existing wrapper in the mapper.
        return mapper.wrapNode(document.renameNode(mapper.toUnderlying(node), namespaceURI, qualifiedName));
    }

    @Override
    public String getNodeName() {
        return document.getNodeName();
    }

    @Override
    public String getNodeValue() {
        return document.getNodeValue();
    }

    @Override
    public void setNodeValue(String nodeValue) {
        document.setNodeValue(nodeValue);
    }

    @Override
    public short getNodeType() {
        return document.getNodeType();
    }

    @Override
    public Node getParentNode() {
        return mapper.wrapNode(document.getParentNode());
    }

    @Override
    public NodeList getChildNodes() {
        return mapper.wrapNodeList(document.getChildNodes());
    }

    @Override
    public Node getFirstChild() {
        return mapper.wrapNode(document.getFirstChild());
    }

    @Override
    public Node getLastChild() {
        return mapper.wrapNode(document.getLastChild());
    }

    @Override
    public Node getPreviousSibling() {
        return mapper.wrapNode(document.getPreviousSibling());
    }

    @Override
    public Node getNextSibling() {
        return mapper.wrapNode(document.getNextSibling());
    }

    @Override
    public NamedNodeMap getAttributes() {
        return mapper.wrapNamedNodeMap(document.getAttributes());
    }

    @Override
    public Document getOwnerDocument() {
        // A Document node has no owner document in DOM, so this is null, which wrapNode passes
        // through.
        return (Document)mapper.wrapNode(document.getOwnerDocument());
    }

    @Override
    public Node insertBefore(Node newChild, Node refChild) {
        // Both arguments are unwrapped so the underlying document gets the nodes it knows. A null
        // refChild stays null through toUnderlying, which DOM treats as appending at the end.
        return mapper.wrapNode(document.insertBefore(mapper.toUnderlying(newChild), mapper.toUnderlying(refChild)));
    }

    @Override
    public Node replaceChild(Node newChild, Node oldChild) {
        return mapper.wrapNode(document.replaceChild(mapper.toUnderlying(newChild), mapper.toUnderlying(oldChild)));
     }

    @Override
    public Node removeChild(Node node) {
        return mapper.wrapNode(document.removeChild(mapper.toUnderlying(node)));
    }

    @Override
    public Node appendChild(Node node) {
        return mapper.wrapNode(document.appendChild(mapper.toUnderlying(node)));
    }

    @Override
    public boolean hasChildNodes() {
        return document.hasChildNodes();
    }

    @Override
    public Node cloneNode(boolean deep) {
        // The clone comes straight from the underlying document, so neither it nor its descendants
        // are registered in this mapper.
        return document.cloneNode(deep);
    }

    @Override
    public boolean isSupported(String feature, String version) {
        return document.isSupported(feature, version);
    }

    @Override
    public String getNamespaceURI() {
        return document.getNamespaceURI();
    }

    @Override
    public String getPrefix() {
        return document.getPrefix();
    }

    @Override
    public void setPrefix(String prefix) {
        document.setPrefix(prefix);
    }

    @Override
    public String getLocalName() {
        return document.getLocalName();
    }

    @Override
    public boolean hasAttributes() {
        return document.hasAttributes();
    }

    @Override
    public String getBaseURI() {
        return document.getBaseURI();
    }

    @Override
    public short compareDocumentPosition(Node node) {
        return document.compareDocumentPosition(mapper.toUnderlying(node));
    }

    @Override
    public String getTextContent() {
        return document.getTextContent();
    }

    @Override
    public void setTextContent(String textContent) {
        document.setTextContent(textContent);
    }

    @Override
    public boolean isSameNode(Node node) {
        // Unwrapping the argument lets a wrapper match its own node: isSameNode(this) maps this
        // back to the underlying document through wrapperToNode and returns true.
        return document.isSameNode(mapper.toUnderlying(node));
    }

    @Override
    public String lookupPrefix(String namespaceURI) {
        return document.lookupPrefix(namespaceURI);
    }

    @Override
    public boolean isDefaultNamespace(String namespaceURI) {
        return document.isDefaultNamespace(namespaceURI);
    }

    @Override
    public String lookupNamespaceURI(String prefix) {
        return document.lookupNamespaceURI(prefix);
    }

    @Override
    public boolean isEqualNode(Node node) {
        return document.isEqualNode(mapper.toUnderlying(node));
    }

    @Override
    public Object getFeature(String feature, String version) {
        return document.getFeature(feature, version);
    }

    @Override
    public Object setUserData(String key, Object data, UserDataHandler userDataHandler) {
        return document.setUserData(key, data, userDataHandler);
    }

    @Override
    public Object getUserData(String key) {
        return document.getUserData(key);
    }

}
