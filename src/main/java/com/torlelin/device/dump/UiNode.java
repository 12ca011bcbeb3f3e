/*
 * Contract for one node of a UI hierarchy tree. Nodes are linked through getParent, getFirstChild,
 * getNextSibling and the getChildren list, and are changed through appendChild, insertChild,
 * addSibling and removeFromTree. Each node keeps named NodeProperty values that it either holds
 * itself or, going by containsProperty versus hasOwnProperty, can also resolve from elsewhere;
 * getProperties narrows them with a NameFilter. The interface also covers state flags (visible,
 * busy, web, ignored), an order index and screen geometry, and it round-trips through DOM: readXml
 * fills a node from an Element and toXml builds a Document, with or without the children. The
 * default methods derive answers from the abstract getters, so implementations only need to supply
 * those getters.
 */
package com.torlelin.device.dump;

import java.awt.Rectangle;
import java.util.LinkedHashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A UI element node in a hierarchy tree
 */
public interface UiNode extends Cloneable
{
    boolean isSameNode(UiNode aNode);

    boolean matches(UiNode aUiNode, boolean aMatchAll);

    // ***************************************************************************************************
    // Composite node implementation methods
    // ***************************************************************************************************

    void addSibling(UiNode aNode);

    void appendChild(UiNode aNode);

    void insertChild(UiNode aNodeToInsert);

    void removeProperty(String aKey);

    void removeFromTree();

    void release();

    void prepare();

    void init();

    void readXml(Element aXmlNode, Document aDocument);

    // ***************************************************************************************************
    // Node properties methods
    // ***************************************************************************************************

    boolean hasChildren();

    boolean containsProperty(String aName);

    boolean hasOwnProperty(String aName);

    NodeProperty getProperty(String aName);

    Iterable<NodeProperty> getProperties(NameFilter propertyFilter);

    void setProperty(String aName, NodeProperty aValue);

    LinkedHashMap<String, NodeProperty> getHandlerClass();

    List<UiNode> getChildren();

    // ***************************************************************************************************
    // Node getter methods
    // ***************************************************************************************************

    String getPropertyValue(String aName);

    Rectangle getVisibleBounds();

    /**
     * Returns a new empty rectangle (0, 0, 0, 0) on every call unless an implementation overrides
     * it.
     */
    default Rectangle getBounds() {
        return new Rectangle();
    }

    /**
     * Nodes are not scrollable unless an implementation overrides this.
     */
    default boolean isScrollable() {
        return false;
    }

    Rectangle getScreenBounds();

    String getSource();

    void setIgnored(boolean aIgnored);


    void setOrder(int aOrder);

    void setBusy(boolean aIsBusy);

    void setVisible(boolean aVisible);

    void setWeb(boolean aIsWeb);

    boolean isEnabled();

    boolean isKeyboardOpen();

    boolean isClickable();

    boolean isIgnored();

    boolean isVisible();

    boolean isWeb();

    /** True when the node's elements are better told apart by XPath than by their class: web nodes. */
    default boolean prefersXpath() {
        return isWeb();
    }

    boolean isBusy();

    int getOrder();

    String getActivity();

    /**
     * True when the node belongs to a Chrome activity, as the web dump is then read from Chrome.
     */
    default boolean isChromeView() {
        // getActivity is called twice, so a null result yields false before the lowercasing; the
        // match is a substring test on the name lowercased in the default locale.
        return getActivity() != null && getActivity().toLowerCase().contains("chrome");
    }

    String getKnownSuperClass();

    UiNode getParent();

    UiNode getNextSibling();

    UiNode getFirstChild();

    // ***************************************************************************************************
    // XML methods
    // ***************************************************************************************************

    String getNodeName();

    Document toXml(boolean aWithChildren);

    UiNode findChild(final String name);
}
