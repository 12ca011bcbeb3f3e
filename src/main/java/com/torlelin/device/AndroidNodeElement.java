/*
 * Turns one Android UI dump node (AndroidAutomatorNode) into an element tree. init parses the
 * node's bounds, copies its attributes into string properties through PropertyBuilder, and then
 * recurses by appending a new AndroidNodeElement for every child node. When
 * ProductConfig.automationOnly is set, several properties are written under other names, and
 * mapPropertyName translates lookups to match. A web view element passes itself to its first
 * child, which keeps it in webViewParent. The init flag stops the work from running twice on one
 * element.
 */
package com.torlelin.device;

import com.torlelin.config.ProductConfig;
import com.torlelin.device.dump.AndroidAutomatorNode;
import com.torlelin.device.dump.PropertyBuilder;
import com.torlelin.device.dump.UiNode;
import com.torlelin.dom.wrapper.DefaultDumpNode;
import com.torlelin.image.agent.qtpaddin.TestableFactory;

import java.awt.Rectangle;

/**
 * Every element is marked ignored at construction, and nothing in this class clears that mark.
 */
public class AndroidNodeElement extends DefaultDumpNode {
	/**
	 * Screen region used to compute the onScreen property. The same rectangle is handed down
	 * unchanged to every child element.
	 */
	private Rectangle visibleArea;
	/**
	 * Source dump node. When it is null, init returns without setting any property.
	 */
	private AndroidAutomatorNode node = null;
	/**
	 * Set only at the very end of init, so a completed element skips all later init calls.
	 */
	private boolean init = false;
	/**
	 * Filled only through insertChild. It stays null unless a web view parent handed itself to
	 * this element.
	 */
	private UiNode webViewParent;

	/**
	 * Always builds deep, so constructing the root element builds the entire subtree at once.
	 */
	public AndroidNodeElement(UiNode dump, AndroidAutomatorNode node,
			String gid, Rectangle visibleArea) {
		this(dump, node, true, gid, visibleArea);
	}

	/**
	 * Child elements pass their parent element as dump and a null gid. A createDeep of false
	 * leaves init to be called later.
	 */
	private AndroidNodeElement(UiNode dump, AndroidAutomatorNode node,
			boolean createDeep, String gid, Rectangle visibleArea) {
		super(dump, gid);
		this.visibleArea = visibleArea;
		this.node = node;
		setIgnored(true);
		if (createDeep) {
			init();
		}
	}

	@Override
	protected String mapPropertyName(String name) {
		if (ProductConfig.automationOnly) {
			switch (name) {
			case "id":
				name = "identifier";
				break;
			case "contentDescription":
				name = "accessibilitylabel";
				break;
			case "hint":
				name = "placeholder";
				break;
			case "class":
				name = "android_class";
				break;
			default:
				break;
			}
		}
		return super.mapPropertyName(name);
	}

	@Override
	public String getNodeName() {
		String nodeName = super.getNodeName();
		// Keeps only the text before the first '$'. For example, "Foo$Bar" becomes "Foo", and "$x"
		// becomes the empty string.
		if (nodeName.contains("$")) {
			nodeName = nodeName.split("\\$")[0];
		}
		return nodeName;
	}

	@Override
	public void init() {
		if (init) {
			return;
		}
		if (node == null) {
			return;
		}
		// Hands the class name to the inherited init overload before any property is set.
		init(node.getClazz());

		String boundsStr = node.getBounds();
		if (boundsStr != null) {
			// bounds come as "[left,top][right,bottom]"
			String[] split = boundsStr.split("[\\[\\,\\]]");
			// Splitting "[0,10][100,200]" on brackets and commas gives "", "0", "10", "", "100",
			// "200", because the trailing empty string is dropped. Indexes 1, 2, 4 and 5 therefore
			// hold the four numbers.
			int left = Integer.parseInt(split[1]);
			int top = Integer.parseInt(split[2]);
			int right = Integer.parseInt(split[4]);
			int bottom = Integer.parseInt(split[5]);
			// Converts the two corners into a size. The example above yields x 0, y 10, width 100
			// and height 190.
			Rectangle bounds = new Rectangle(left, top, right - left, bottom
					- top);
			setBounds(bounds);
		}
		String id = node.getId();
		if (id != null && !id.isEmpty()) {
			String idShort = id;
			// Keeps the segment after the first '/'. For example, "app:id/button" gives "button"
			// and "a/b/c" gives "b". An id with no '/' is kept whole.
			String[] split = id.split("/");
			if (split.length > 1) {
				idShort = split[1];
			}
			String idProperty = "id";
			if (ProductConfig.automationOnly) {
				idProperty = "identifier";
			}
			setProperty(idProperty, new PropertyBuilder().setType(idProperty)
					.setValue(idShort).setExact(false).build());
			// The full, unshortened id is always stored as well, under resource-id.
			String resourceIdProperty = "resource-id";
			setProperty(
					resourceIdProperty,
					new PropertyBuilder().setType(resourceIdProperty)
							.setValue(id).setExact(false).build());
		}
		String clazz = node.getClazz();
		if (clazz != null) {
			String clazzProperty = "class";
			if (ProductConfig.automationOnly) {
				clazzProperty = "android_class";
			}
			setProperty(clazzProperty, new PropertyBuilder()
					.setType(clazzProperty).setValue(clazz).setExact(false)
					.build());
		}

		String text = node.getText();
		if (text != null && !text.isEmpty()) {
			setProperty("text", new PropertyBuilder().setType("text")
					.setValue(text).setExact(false).build());
		}
		String contentDesc = node.getContentDesc();
		if (contentDesc != null && !contentDesc.isEmpty()) {
			String contentDescString = "contentDescription";
			if (ProductConfig.automationOnly) {
				contentDescString = "accessibilitylabel";
			}
			// Unlike the other properties here, these two are built without setExact(false), so
			// they keep PropertyBuilder's default.
			setProperty(contentDescString, new PropertyBuilder()
					.setType(contentDescString).setValue(contentDesc).build());
			String contentDescDashString = "content-desc";
			setProperty(contentDescDashString, new PropertyBuilder()
					.setType(contentDescDashString).setValue(contentDesc)
					.build());
		}
		boolean enbaled = node.isEnabled();
		setProperty(
				"enabled",
				new PropertyBuilder().setType("enabled")
						.setValue(String.valueOf(enbaled)).setExact(false)
						.build());

		boolean checkable = node.isCheckable();
		setProperty(
				"checkable",
				new PropertyBuilder().setType("checkable")
						.setValue(String.valueOf(checkable)).setExact(false)
						.build());

		// "checked" is written only for checkable nodes, and "focused" below is written only for
		// focusable ones. Lookups on other nodes find no such property.
		if (checkable) {
			boolean checked = node.isChecked();
			setProperty(
					"checked",
					new PropertyBuilder().setType("checked")
							.setValue(String.valueOf(checked)).setExact(false)
							.build());
		}
		boolean focusable = node.isFocusable();
		setProperty(
				"focusable",
				new PropertyBuilder().setType("focusable")
						.setValue(String.valueOf(focusable)).setExact(false)
						.build());

		if (focusable) {
			boolean focused = node.isFocused();
			setProperty(
					"focused",
					new PropertyBuilder().setType("focused")
							.setValue(String.valueOf(focused)).setExact(false)
							.build());
		}
		int index = node.getIndex();
		setProperty(
				"index",
				new PropertyBuilder().setType("index")
						.setValue(String.valueOf(index)).setExact(false)
						.build());
		// Stores the raw bounds string, which is null when the node reported no bounds.
		setProperty("bounds", new PropertyBuilder().setType("bounds")
				.setValue(boundsStr).setExact(false).build());
		// Inverts isVisibleToUser, so a node the user can see gets hidden "false".
		boolean hidden = !node.isVisibleToUser();
		setProperty(
				"hidden",
				new PropertyBuilder().setType("hidden")
						.setValue(String.valueOf(hidden)).setExact(false)
						.build());
		boolean clickable = node.isClickable();
		setProperty(
				"clickable",
				new PropertyBuilder().setType("clickable")
						.setValue(String.valueOf(clickable)).setExact(false)
						.build());
		// The same value is stored under both the dashed and the camel-case name.
		boolean longClickable = node.isLongClickable();
		setProperty(
				"long-clickable",
				new PropertyBuilder().setType("long-clickable")
						.setValue(String.valueOf(longClickable))
						.setExact(false).build());
		setProperty(
				"longClickable",
				new PropertyBuilder().setType("longClickable")
						.setValue(String.valueOf(longClickable))
						.setExact(false).build());
		boolean password = node.isPassword();
		setProperty(
				"password",
				new PropertyBuilder().setType("password")
						.setValue(String.valueOf(password)).setExact(false)
						.build());
		boolean scrollable = node.isScrollable();
		setProperty(
				"scrollable",
				new PropertyBuilder().setType("scrollable")
						.setValue(String.valueOf(scrollable)).setExact(false)
						.build());
		boolean selected = node.isSelected();
		setProperty(
				"selected",
				new PropertyBuilder().setType("selected")
						.setValue(String.valueOf(selected)).setExact(false)
						.build());

		// "top" is "true" only when the child array exists and is empty. A null array or any
		// children leave it "false".
		String topString = "false";
		if (node.getChild() != null) {
			if (node.getChild().length == 0) {
				topString = "true";
			}
			// Each child's whole subtree is built before its next sibling, so recursion depth
			// equals tree depth.
			for (int i = 0; i < node.getChild().length; i++) {
				AndroidAutomatorNode child = node.getChild()[i];
				appendChild(new AndroidNodeElement(this, child, true, null,
						visibleArea));
			}
		}
		setProperty("top", new PropertyBuilder().setType("top")
				.setValue(topString).setExact(false).build());
		String knownSuperClass = node.getKnownSuperClass();
		String knownSuperClassProperty = "knownSuperClass";
		if (ProductConfig.automationOnly) {
			knownSuperClassProperty = "known_class";
		}
		if (knownSuperClass == null) {
			// With no known super class reported, the node's own class name is used.
			knownSuperClass = clazz;
		}
		setProperty(knownSuperClassProperty, new PropertyBuilder()
				.setType(knownSuperClassProperty)
				.setValue(knownSuperClass)
				.setExact(false).build());
		// This block runs only when the inherited visible bounds exist. It reuses topString for
		// the onScreen value.
		if (getVisibleBounds() != null) {
			Rectangle bounds = new Rectangle(getVisibleBounds().x,
					getVisibleBounds().y, getVisibleBounds().width,
					getVisibleBounds().height);
			topString = "false";
			// Example: a visibleArea of (0,0,1080,1920) and bounds of (0,2000,100,100) do not
			// intersect, so onScreen is "false". A null visibleArea also gives "false".
			if (visibleArea != null && visibleArea.intersects(bounds)) {
				topString = "true";
			}
			// The comparison ignores case. The first child here is one of the AndroidNodeElements
			// appended above.
			if (knownSuperClass.equalsIgnoreCase("android.webkit.webview")) {
				// For a web view, the first child is handed this element through insertChild,
				// which sets that child's webViewParent.
				getFirstChild().insertChild(this);
			}
			setProperty(
					"onScreen",
					new PropertyBuilder().setType("onScreen")
							.setValue(topString).setExact(false).build());
			// With automationOnly set, the four geometry properties become dev_x, dev_y, dev_width
			// and dev_height.
			String xPropertyName = "x";
			if (ProductConfig.automationOnly) {
				xPropertyName = "dev_x";
			}
			setProperty(xPropertyName, new PropertyBuilder().setType(
					xPropertyName).setValue(
					String.valueOf(getVisibleBounds().x)).setExact(false)
					.build());
			String yPropertyName = "y";
			if (ProductConfig.automationOnly) {
				yPropertyName = "dev_y";
			}
			setProperty(yPropertyName, new PropertyBuilder().setType(
					yPropertyName).setValue(
					String.valueOf(getVisibleBounds().y)).setExact(false)
					.build());
			String widthPropertyName = "width";
			if (ProductConfig.automationOnly) {
				widthPropertyName = "dev_width";
			}
			setProperty(widthPropertyName, new PropertyBuilder().setType(
					widthPropertyName).setValue(
					String.valueOf(getVisibleBounds().width)).setExact(false)
					.build());
			String heightPropertyName = "height";
			if (ProductConfig.automationOnly) {
				heightPropertyName = "dev_height";
			}
			setProperty(heightPropertyName, new PropertyBuilder().setType(
					heightPropertyName).setValue(
					String.valueOf(getVisibleBounds().height)).setExact(false)
					.build());

		}
		// Added only when true. The property is absent rather than "false" otherwise.
		if (isNafNode()) {
			setProperty("NAF", new PropertyBuilder().setType("NAF")
					.setValue("true").setExact(false).build());
		}
		String packageName = node.getPackageName();
		if (packageName != null) {
			String packagePropertyName = "package";
			setProperty(packagePropertyName, new PropertyBuilder()
					.setType(packagePropertyName).setValue(packageName)
					.setExact(false).build());

		}
		// Computed after every other property has been set on this element.
		if (ProductConfig.automationOnly) {
			setProperty(
					"micclass",
					new PropertyBuilder()
							.setType("micclass")
							.setValue(
									TestableFactory.getMClass(this)
											.getSimpleName()).setExact(false)
							.build());

		}
		init = true;
	}

	// an enabled, clickable node with neither text nor content description
	public boolean isNafNode() {
		// Only null counts as missing, so an empty text or description string makes this return
		// false. It needs a non-null node.
		return node.getContentDesc() == null && node.getText() == null
				&& node.isClickable() && node.isEnabled();
	}

	/**
	 * Null unless insertChild was called on this element.
	 */
	public UiNode getWebViewParent() {
		return webViewParent;
	}

	@Override
	public void insertChild(UiNode node) {
		this.webViewParent = node;
	}
}
