/*
 * Node of a dumped UI tree that keeps its properties in a store supplied by a subclass, its
 * children in a linked list, and optional visible and clip rectangles. Changes such as setBounds,
 * appendChild, addChildAt, removeChild and release call prepare, which drops the cached XML
 * Document on this node and on every ancestor, so toXml on the root rebuilds after any change
 * below it. readXml writes the node recursively into DOM elements, and parseXml rebuilds a subtree
 * from that shape, creating children through newNode. Property reads pass through mapPropertyName,
 * which depends on the global DumpFlags.devNaming switch, and child attachment filters hidden web
 * views according to a stored configuration value.
 */
package com.torlelin.dom.wrapper;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.device.WebElementNode;
import com.torlelin.device.dump.NameFilter;
import com.torlelin.device.dump.NodeProperty;
import com.torlelin.device.dump.PropertyBuilder;
import com.torlelin.device.dump.UiNode;
import com.torlelin.dumpsupport.DumpFlags;
import com.torlelin.dumpsupport.RectangleTransform;
import com.torlelin.utils.StubSupport;

import java.awt.Rectangle;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * A hierarchy of name-value pairs.
 * 
 * Bounds are optional.
 */
public abstract class DumpNode implements UiNode, StubSupport {

	private static final String UNKNOWN = "Unknown";

	/**
	 * Configuration key read by isIgnoredWebView; any stored value other than the exact string
	 * "false", including no value at all, keeps the filter on.
	 */
	private static final String IGNORE_HIDDEN_WEB_VIEW = "ios.dump.ignore.hidden.web.view";

	static Logger _log = Logger.getLogger(DumpNode.class);

	/**
	 * Cached result of toXml, cleared by prepare; documentWithHidden records which withHidden flag
	 * it was built with, so a request with the other flag forces a rebuild.
	 */
	private Document document;
	private boolean documentWithHidden;

	private final String source;

	@Override
	public String getSource() {
		return source;
	}

	/**
	 * Stores a copy, so later edits to the caller's rectangle don't move this node, then clears
	 * cached XML up to the root.
	 */
	protected void setBounds(Rectangle bounds)
	{
		this.bounds = new Rectangle(bounds);
		prepare();
	}

	/**
	 * A node with a parent always takes the parent's source and ignores the argument; only a root
	 * keeps the source passed in.
	 */
	protected DumpNode(UiNode parent, String source, RectangleTransform transform) {
		this.parent = parent;
		this.transform = transform;
		if (parent != null) {
			this.source = parent.getSource();
		} else {
			this.source = source;
		}
	}

	/**
	 * Only with devNaming on and a non-null name is the element name recorded, as a non-exact
	 * "class" property; otherwise the store is left untouched.
	 */
	public void init(String elementName)
	{
		if (DumpFlags.devNaming && (elementName != null)) {
			getPropertyStore().putProperty("class", new PropertyBuilder().setType("class").setValue(elementName).setExact(false).build());
		}
	}

	@Override
	public void init()
	{
	}

	@Override
	public void insertChild(UiNode child)
	{
		notImplemented("setWebviewElement");
	}

	private List<UiNode> children = newChildList();

	@Override
	public List<UiNode> getChildren()
	{
		return Collections.unmodifiableList(children);
	}

	@Override
	public void appendChild(UiNode child)
	{
		attachChild(child, children::add);
	}

	protected void addChildAt(int idx, UiNode child)
	{
		attachChild(child, element -> children.add(idx, element));
	}

	/**
	 * Removes the child before inserting, so a node already in the list is moved, not duplicated.
	 * For addChildAt the index applies to the list after removal: with [A, B, C], addChildAt(2, A)
	 * removes A to give [B, C], then inserts at 2, giving [B, C, A]. A child rejected by
	 * isIgnoredWebView is dropped silently and no cache is cleared.
	 */
	private void attachChild(UiNode child, Consumer<UiNode> consumer) {
		if (children != null) {
			if (isIgnoredWebView(child)) {
				return;
			}
			children.remove(child);
			consumer.accept(child);
			prepare();
		}
	}

	/**
	 * True only when the filter is enabled, the child is non-null and not a WebElementNode, its
	 * "class" property equals the web-view class literal, and either its "hidden" property is
	 * exactly "true" or its isClickable check holds. attachChild and parseXml both use it, so such
	 * nodes never reach the children list.
	 */
	protected static boolean isIgnoredWebView(UiNode child) {
		if (!"false".equals(AppConfiguration.getInstance2().getStoredProperty(IGNORE_HIDDEN_WEB_VIEW)) && (null != child)
				&& !(child instanceof WebElementNode)) {
			String classProp = child.getPropertyValue("class");
			String knownSuperClass = child.getPropertyValue("knownsuperclass");
			String hidden = child.getPropertyValue("hidden");
			if ("WKWebView".equals(classProp) && (("true".equals(hidden)) || child.isClickable())) {
				_log.debug("ignoring element with class " + classProp + ", knownSuperClass " + knownSuperClass + ", hidden " + hidden);
				return true;
			}
		}
		return false;
	}

	public void removeChild(UiNode child)
	{
		if (children != null) {
			children.remove(child);
			prepare();
		}
	}

	/**
	 * Detaches this node from its parent's children.
	 */
	@Override
	public void removeFromTree()
	{
		// Only a DumpNode parent is asked to drop this node; with any other parent type the call
		// does nothing.
		if (parent instanceof DumpNode) {
			((DumpNode) parent).removeChild(this);
		}
	}

	/**
	 * Replaces the list instead of clearing it, so unmodifiable views returned earlier by
	 * getChildren still show the old children.
	 */
	@Override
	public void release()
	{
		children = newChildList();
		prepare();
	}

	private static List<UiNode> newChildList()
	{
		return new LinkedList<>();
	}

	/**
	 * Every property read and write in this class goes through the store returned here.
	 */
	protected abstract PropertyStore getPropertyStore();

	@Override
	public final Iterable<NodeProperty> getProperties(NameFilter filter) {
		return getPropertyStore().getValues(filter);
	}

	/**
	 * Returns the current map and leaves the node with a fresh empty one, so property reads
	 * afterwards find nothing until values are set again.
	 */
	@Override
	public final LinkedHashMap<String, NodeProperty> getHandlerClass() {
		return getPropertyStore().swapProperties();
	}

	private Rectangle bounds = null;
	private Rectangle clipBounds = null;

	@Override
	public Rectangle getVisibleBounds() {
		return bounds;
	}

	// Can be null (only on root)
	private UiNode parent;

	@Override
	public UiNode getParent() {
		return parent;
	}

	@Override
	public Rectangle getScreenBounds() {
		return clipBounds;
	}

	protected void setClipBounds(Rectangle clip) {
		this.clipBounds = new Rectangle(clip);
	}

	/**
	 * Writes this node into dumpElement: bounds as x, y, w and h attributes only when bounds are
	 * set, the ignored and web flags, a "properties" element with one "property" per entry in
	 * store order, then a "children" element holding one "node" per child, each filled
	 * recursively. The properties element must precede the children element because parseXml takes
	 * the first descendant with each tag name.
	 */
	@Override
	public void readXml(Element dumpElement, Document doc) {
		init();
		if (bounds != null) {
			dumpElement.setAttribute("x", Integer.toString(bounds.x));
			dumpElement.setAttribute("y", Integer.toString(bounds.y));
			dumpElement.setAttribute("w", Integer.toString(bounds.width));
			dumpElement.setAttribute("h", Integer.toString(bounds.height));
		}

		// save ignored attribute
		dumpElement.setAttribute("ignored", Boolean.toString(ignored));
		dumpElement.setAttribute("web", Boolean.toString(web));

		// Insert properties.
		Element properties = doc.createElement("properties");
		dumpElement.appendChild(properties);
		for (NodeProperty prop : getProperties(NameFilter.NONE)) {
			Element property = doc.createElement("property");
			property.setAttribute("type", prop.getType());
			property.setAttribute("value", prop.getValue());
			properties.appendChild(property);
		}

		// Insert children.
		Element children = doc.createElement("children");
		dumpElement.appendChild(children);
		for (UiNode child : getChildren()) {
			Element node = doc.createElement("node");
			children.appendChild(node);
			child.readXml(node, doc);
		}
	}

	/**
	 * Reads the shape readXml writes; prepare runs first to drop cached XML. When "x" is present,
	 * y, w and h must be present and numeric or Integer.parseInt throws NumberFormatException; a
	 * missing web or ignored attribute reads as false.
	 */
	public void parseXml(Element dumpElement) {
		prepare();
		if (dumpElement.hasAttribute("x")) {
			bounds = new Rectangle(Integer.parseInt(dumpElement.getAttribute("x")), Integer.parseInt(dumpElement.getAttribute("y")),
					Integer.parseInt(dumpElement.getAttribute("w")), Integer.parseInt(dumpElement.getAttribute("h")));
		}
		// get web attribute according to source
		setWebFlag("true".equals(dumpElement.getAttribute("web")));

		// get ignored attribute according to source
		setIgnoredFlag("true".equals(dumpElement.getAttribute("ignored")));

		// getElementsByTagName searches all descendants in document order; item(0) is this node's
		// own properties element because readXml places it ahead of the children element.
		NodeList properties = dumpElement.getElementsByTagName("properties");
		if (properties.getLength() > 0) {
			properties = properties.item(0).getChildNodes();
			for (int i = 0; i < properties.getLength(); i++) {
				Node property = properties.item(i);
				if (property instanceof Element) {
					Element propertyElement = (Element) property;
					NodeProperty p = new PropertyBuilder().setType(propertyElement.getAttribute("type"))
							.setValue(propertyElement.getAttribute("value")).build();
					// Stored under the type exactly as written in the dump, without going through
					// mapPropertyName.
					setProperty(p.getType(), p);
				}
			}
		}

		NodeList children = dumpElement.getElementsByTagName("children");
		if (children.getLength() > 0) {
			children = children.item(0).getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				Node node = children.item(i);
				if (node instanceof Element) {
					Element nodeElement = (Element) node;
					if (nodeElement.getTagName().equals("node")) {
						// Each child is parsed fully before the filter runs, since
						// isIgnoredWebView reads its properties; accepted children go straight
						// into the list, skipping the removal step of attachChild.
						DumpNode dumpNode = newNode();
						dumpNode.parseXml(nodeElement);
						if (!isIgnoredWebView(dumpNode)) {
							this.children.add(dumpNode);
						}

					}
				}
			}
		}
	}

	protected abstract DumpNode newNode();

	@Override
	public final void setProperty(String name, NodeProperty value) {
		getPropertyStore().putProperty(name, value);
	}

	@Override
	public final void removeProperty(String name) {
		getPropertyStore().remove(name);
	}

	@Override
	public final String getPropertyValue(String name) {
		NodeProperty prop = getProperty(name);
		return (prop == null) ? null : prop.getValue();
	}

	/**
	 * result may be null when only presence is needed, as in containsProperty.
	 */
	protected boolean lookupProperty(String name, MutableObject<NodeProperty> result, boolean handleLegacy) {
		name = mapPropertyName(name);
		return getPropertyStore().lookupProperty(name, result, handleLegacy);
	}

	@Override
	public final NodeProperty getProperty(String name) {
		MutableObject<NodeProperty> holder = new MutableObject<>();
		lookupProperty(name, holder, true);
		return holder.getValue();
	}

	@Override
	public final boolean containsProperty(String name) {
		return lookupProperty(name, null, true);
	}

	@Override
	public abstract boolean hasOwnProperty(String name);

	/**
	 * Example: with devNaming on, "width" becomes "dev_width" and "onScreen" becomes "on_screen";
	 * other names, and every name with devNaming off, pass through unchanged.
	 */
	protected String mapPropertyName(String name) {
		if (DumpFlags.devNaming) {
			switch (name) {
			case "x":
				name = "dev_x";
				break;
			case "y":
				name = "dev_y";
				break;
			case "width":
				name = "dev_width";
				break;
			case "height":
				name = "dev_height";
				break;
			case "onScreen":
				name = "on_screen";
				break;
			default:
				break;
			}
		}
		return name;
	}

	/**
	 * A missing property yields defaultValue; a present but non-numeric value throws
	 * NumberFormatException. The name is mapped through getPropertyValue.
	 */
	private Integer getIntProperty(String propertyName, Integer defaultValue) {
		String propertyValue = getPropertyValue(propertyName);
		if (propertyValue != null) {
			return Integer.parseInt(propertyValue);
		}
		return defaultValue;
	}

	private boolean web = false;

	@Override
	public boolean isWeb() {
		return web;
	}

	public void setWebFlag(boolean web) {
		this.web = web;
	}

	private boolean ignored = false;

	@Override
	public boolean isIgnored() {
		return ignored;
	}

	public void setIgnoredFlag(boolean ignored) {
		this.ignored = ignored;
	}

	/**
	 * Picks the first usable label in a fixed order: text that isn't only whitespace, nodeName,
	 * hint, html_tag, placeholder, then the last dot-separated part of class, so "a.b.Button"
	 * gives "Button"; "Unknown" otherwise.
	 */
	@Override
	public String toString() {
		if (hasOwnProperty("text") && !getPropertyValue("text").trim().isEmpty()) {
			return getPropertyValue("text");
		} else if (hasOwnProperty("nodeName") && !getPropertyValue("nodeName").isEmpty()) {
			return getPropertyValue("nodeName");
		} else if (hasOwnProperty("hint") && !getPropertyValue("hint").isEmpty()) {
			return getPropertyValue("hint");
		} else if (hasOwnProperty("html_tag") && !getPropertyValue("html_tag").isEmpty()) {
			return getPropertyValue("html_tag");
		} else if (hasOwnProperty("placeholder") && !getPropertyValue("placeholder").isEmpty()) {
			return getPropertyValue("placeholder");
		} else if (hasOwnProperty("class")) {
			String className = getPropertyValue("class");
			if (className != null) {
				String[] classNameSplit = className.split("\\.");
				return classNameSplit[classNameSplit.length - 1];
			}
		}
		return UNKNOWN;
	}

	private boolean visible = true;

	@Override
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Applies the same flag recursively to every descendant, overwriting any value a child had.
	 */
	@Override
	public void setVisible(boolean visible) {
		this.visible = visible;
		for (UiNode uiNode : getChildren()) {
			uiNode.setVisible(visible);
		}
	}

	private boolean busy = false;

	@Override
	public boolean hasChildren() {
		return isAutomator;
	}

	private boolean isAutomator = false;

	@Override
	public void setIgnored(boolean isAutomator) {
		this.isAutomator = isAutomator;
	}

	@Override
	public boolean equals(Object object) {
		return (object instanceof UiNode) && (matches((UiNode) object, false));
	}

	/**
	 * Nodes match only when they share the concrete class, the same properties in both directions,
	 * equal-length child lists that match pairwise, and the same index in their parents. Without
	 * force, non-null bounds must also be equal; with force, bounds are skipped and positional or
	 * visibility properties are ignored, so two nodes differing only in "x" match with force but
	 * not without.
	 */
	@Override
	public boolean matches(UiNode object, boolean force) {
		if (object == null) {
			return false;
		}
		if (!object.getClass().equals(getClass())) {
			return false;
		}
		if (object == this) {
			return true;
		}
		if (!force && (bounds != null) && !bounds.equals(object.getVisibleBounds())) {
			return false;
		}
		// Checked from both sides, so a property present on only one node fails the match.
		for (NodeProperty prop : getProperties(NameFilter.NONE)) {
			String name = prop.getType();
			if (!prop.equals(object.getProperty(name))) {
				if (force && (name.equals("x") || name.equals("y") || name.equals("dev_x") || name.equals("dev_y") || name.equals("dev_width")
						|| name.equals("dev_height") || name.equals("width") || name.equals("height") || name.equals("hidden") || name.equals("on_screen")
						|| name.equals("onScreen") || name.equals("parentHidden"))) {
					// Ignore these properties.
				} else {
					return false;
				}
			}
		}
		for (NodeProperty prop : object.getProperties(NameFilter.NONE)) {
			String name = prop.getType();
			if (!prop.equals(getProperty(name))) {
				if (force && (name.equals("x") || name.equals("y") || name.equals("dev_x") || name.equals("dev_y") || name.equals("dev_width")
						|| name.equals("dev_height") || name.equals("width") || name.equals("height") || name.equals("hidden") || name.equals("on_screen")
						|| name.equals("onScreen") || name.equals("parentHidden"))) {
					// Ignore these properties.
				} else {
					return false;
				}
			}
		}
		// Children are compared in order and recursively with the same force value.
		if (children.size() != object.getChildren().size()) {
			return false;
		}
		for (int i = 0; i < children.size(); i++) {
			if (!children.get(i).matches(object.getChildren().get(i), force)) {
				return false;
			}
		}
		// This node must be found in its own parent's list, for example not already removed, and
		// the other node must sit at the same index in its parent.
		if (parent != null) {
			// Compare index within parent
			int myIndex = 0;
			while (myIndex < parent.getChildren().size()) {
				if (parent.getChildren().get(myIndex) == this) {
					break;
				}
				myIndex++;
			}
			if (myIndex == parent.getChildren().size()) {
				return false;
			}
			UiNode otherParent = object.getParent();
			if ((otherParent == null) || (myIndex >= otherParent.getChildren().size())
					|| (otherParent.getChildren().get(myIndex) != object)) {
				return false;
			}
		}

		return true;
	}

	@Override
	public void addSibling(UiNode sibling) {
		this.parent = sibling;
	}

	private boolean markedHidden = false;

	@Override
	public boolean isEnabled() {
		return markedHidden;
	}

	@Override
	public void setWeb(boolean enabled) {
		this.markedHidden = enabled;
	}

	/**
	 * Only ever sets the flag: a node whose "hidden" property parses as true gets setWeb(true),
	 * others keep their current value; with propagate the whole subtree is visited.
	 */
	public static void applyHidden(UiNode node, boolean propagate) {
		if (Boolean.parseBoolean(node.getPropertyValue("hidden"))) {
			node.setWeb(true);
		}
		if (propagate) {
			for (UiNode child : node.getChildren()) {
				applyHidden(child, true);
			}
		}
	}

	/**
	 * Unlike applyHidden, overwrites every node in the subtree with the given value.
	 */
	public static void propagateMarkedHidden(UiNode node, boolean hidden) {
		node.setWeb(hidden);
		for (UiNode child : node.getChildren()) {
			propagateMarkedHidden(child, hidden);
		}
	}

	private String activity = null;

	/**
	 * When unset, takes the nearest ancestor's value and caches it here, so a later setActivity on
	 * an ancestor is not seen by descendants that already cached; a null result is not kept and is
	 * looked up again next call.
	 */
	@Override
	public String getActivity() {
		if ((activity == null) && (getParent() != null)) {
			return (activity = getParent().getActivity());
		} else {
			return activity;
		}
	}

	public void setActivity(String activity) {
		this.activity = activity;
	}

	@Override
	public boolean isKeyboardOpen() {
		return false;
	}

	private String knownSuperClass = null;

	@Override
	public String getKnownSuperClass() {
		return knownSuperClass;
	}

	protected void setKnownSuperClass(String knownSuperClass) {
		this.knownSuperClass = knownSuperClass;
	}

	private int order = 0;

	@Override
	public int getOrder() {
		return order;
	}

	@Override
	public void setOrder(int order) {
		this.order = order;
	}

	/**
	 * True when hidden or parentHidden is "true" ignoring case, or when width or height (mapped
	 * under devNaming) is zero or less; a missing dimension defaults to Integer.MAX_VALUE and so
	 * never counts.
	 */
	@Override
	public boolean isClickable() {
		return "true".equalsIgnoreCase(getPropertyValue("hidden"))
				|| "true".equalsIgnoreCase(getPropertyValue("parentHidden"))
				|| getIntProperty("width", Integer.MAX_VALUE) <= 0
				|| getIntProperty("height", Integer.MAX_VALUE) <= 0;
	}

	@Override
	public UiNode getFirstChild() {
		UiNode child = this;
		UiNode curr = this;
		while (curr != null) {
			child = curr;
			curr = curr.getParent();
		}
		return child;
	}

	@Override
	public boolean isSameNode(UiNode iNode) {
		UiNode currNode = this;
		while (currNode.getParent() != null) {
			currNode = currNode.getParent();
			if (iNode == currNode) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Clears the cache on each ancestor in turn; the recursion ends at the root, whose parent is
	 * null.
	 */
	@Override
	public void prepare() {
		document = null;
		if (parent != null) {
			parent.prepare();
		}
	}

	/**
	 * Reuses the cached Document only when it was built with the same flag: toXml(true) twice
	 * returns one instance, and a following toXml(false) clears this node and its ancestors
	 * through prepare and builds a new one.
	 */
	@Override
	public Document toXml(boolean withHidden) {
		init();
		if (document != null && (documentWithHidden != withHidden)) {
			prepare();
		}
		if (document == null) {
			documentWithHidden = withHidden;
			document = DumpSerializer.toXml(this, withHidden, newDocumentBuilderFactory());
		}
		return document;
	}

	/**
	 * Overridable hook; the default uses the standard JAXP factory lookup.
	 */
	protected DocumentBuilderFactory newDocumentBuilderFactory() {
		return DocumentBuilderFactory.newInstance();
	}

	@Override
	public boolean isBusy() {
		return busy;
	}

	@Override
	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	private RectangleTransform transform;

	public void setTransform(RectangleTransform transform) {
		this.transform = transform;
	}

	protected RectangleTransform getTransform() {
		return transform;
	}

	/**
	 * Insertion order decides the order in which properties are iterated, serialized and compared.
	 */
	static LinkedHashMap<String, NodeProperty> newPropertyMap() {
		return new LinkedHashMap<>();
	}
}
