/*
 * Builds a dump-node tree from an iOS UIElement hierarchy and provides static passes that annotate
 * a built tree. The constructor calls init, which recursively creates child nodes for subviews,
 * derives bounds from the accessibility frame and copies element fields into properties. Property
 * names depend on DumpFlags.devNaming. The static passes work on any UiNode tree: hidden
 * propagation, on-screen and visible marking, and selection of "top" nodes. markTopElements reads
 * the onScreen property that markOnScreen writes, so its result depends on that pass having run.
 */
package com.torlelin.device;

import com.torlelin.dumpsupport.DumpFlags;
import com.torlelin.dumpsupport.RectangleTransform;
import com.torlelin.dom.wrapper.DumpNode;
import com.torlelin.dom.wrapper.DefaultDumpNode;
import com.torlelin.device.dump.PropertyBuilder;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.agent.appiphone.uinative.UIElement;
import com.torlelin.image.agent.appiphone.uinative.UiaElementType;
import com.torlelin.image.agent.qtpaddin.TestableFactory;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.StudioConfiguration;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/** Represents tree object
 */

public class IosDumpNode extends DefaultDumpNode {
	private static Logger log = Logger.getLogger(IosDumpNode.class);
	/**
	 * May be null, in which case init falls back to the superclass initialization.
	 */
	private UIElement element = null;
	/**
	 * Set only at the end of a full init, so a later init call on a built node returns at once.
	 */
	private boolean init = false;

	/**@param newElement data from ios
	 */

	public IosDumpNode(UIElement newElement, DumpNode parent, RectangleTransform transform, String poiner) {
		super(parent, transform, poiner);
		element = newElement;
		// Only a non-null element can mark the node as ignored.
		if (element != null)
			setIgnored(element.isAutomator);
		// Because init recurses through subviews, the whole subtree exists when the root
		// constructor returns.
		init();
	}

	UIElement getElement() {
		return element;
	}

	@Override
	protected String mapPropertyName(String name) {
		// For example, with devNaming on, "accessibilityIdentifier" becomes "identifier" before
		// the superclass mapping is applied to the result.
		if (DumpFlags.devNaming) {
			switch (name) {
			case "accessibilityLabel":
				name = "accessibilitylabel";
				break;
			case "accessibilityIdentifier":
				name = "identifier";
				break;
			case "class":
				name = "ios_class";
				break;
			case "textColor":
				name = "foreground";
				break;
			case "backgroundColor":
				name = "background";
				break;
			default:
				break;
			}
		}
		return super.mapPropertyName(name);
	}


	@Override
	public void init() {
		if (init) {
			return;
		}
		if (element == null) {
			super.init();
			return;
		}
		init(element.clazz);

		UIElement[] elements = element.subviews;
		// A null subviews array is treated as empty.
		for (UIElement e : elements != null ? elements : new UIElement[0]) {
			// Children share this node's transform and get a null pointer argument.
			IosDumpNode child = new IosDumpNode(e, this, getTransform(), null);
			// Children for which isIgnoredWebView holds are still built, with their own subtrees,
			// but are not attached.
			if (!isIgnoredWebView(child)) {
				this.appendChild(child);
			}
		}

		// A missing frame still leaves non-null clip bounds, namely an empty rectangle at the
		// origin.
		if (element.accessibilityFrame == null) {
			setClipBounds(new Rectangle());
			log.debug("got element in dump without accessibilityFrame, will initiate with Rectangle(0,0,0,0)");
		} else {
			// Casting truncates the float values, so an x of 10.7 becomes 10.
			setClipBounds(new Rectangle((int) element.accessibilityFrame.origin.x, (int) element.accessibilityFrame.origin.y,
				(int) element.accessibilityFrame.size.width, (int) element.accessibilityFrame.size.height));
		}

		setBounds(getTransform().transform(getScreenBounds()));

		// Children are appended above, so putProperty's hasChildren test already reflects the
		// final tree when it chooses the exact flag.
		if (element.accessibilityLabel != null)
			putProperty(DumpFlags.devNaming ? "accessibilitylabel" : "accessibilityLabel", element.accessibilityLabel);

		if (element.accessibilityIdentifier != null)
			putProperty(DumpFlags.devNaming ? "identifier" : "accessibilityIdentifier", element.accessibilityIdentifier);

		if (element.value != null)
			putProperty("value", element.value);

		if (element.text != null)
			putProperty("text", element.text);

		// The value -1 means no state. 0 maps to "off" and any other value to "on", under
		// "checked" or "status" depending on the naming flag.
		if (element.checked != -1)
			putProperty(DumpFlags.devNaming ? "checked" : "status", element.checked == 0 ? "off" : "on");

		if (element.xcElementType != null)
			putProperty("XCElementType", element.xcElementType);

		if (element.name != null)
			putProperty("name", element.name);

		if (element.label != null)
			putProperty("label", element.label);

		if (element.placeholder != null)
			putProperty("placeholder", element.placeholder);

		// tag, focused and alpha are always stored as exact, whether or not the node has children.
		if (element.tag != null)
			setProperty("tag",element.tag,  true);

		if (element.clazz != null)
			putProperty(DumpFlags.devNaming ? "ios_class" : "class", element.clazz);

		if (element.knownSuperClass != null)
			putProperty(DumpFlags.devNaming ? "known_class" : "knownSuperClass", element.knownSuperClass);

		// Only the value 1 yields a focused property; otherwise none is written.
		if (element.isFirstResponder == 1)
			setProperty("focused", "true", true);

		if (element.alpha != null && !element.alpha.isEmpty())
			setProperty("alpha", element.alpha, true);

		// Each 0..1 component is scaled by 255, truncated, masked to a byte and written as two
		// upper-case hex digits. For example, red 1.0, green 0.5 and blue 0 give 255, 127 and 0,
		// so the result is "0xFF7F00". Any exception silently drops the property.
		if (element.experi_textColor != null) {
			try {
				StringBuilder sb = new StringBuilder();
				sb.append("0x");
				String txt;
				txt = Integer.toString((int) (element.experi_textColor.red * 255.0) & 0xff, 16).toUpperCase();
				if (txt.length() == 1)
					txt = "0" + txt;
				sb.append(txt);
				txt = Integer.toString((int) (element.experi_textColor.green * 255.0) & 0xff, 16).toUpperCase();
				if (txt.length() == 1)
					txt = "0" + txt;
				sb.append(txt);
				txt = Integer.toString((int) (element.experi_textColor.blue * 255.0) & 0xff, 16).toUpperCase();
				if (txt.length() == 1)
					txt = "0" + txt;
				sb.append(txt);
				setProperty(DumpFlags.devNaming ? "foreground" : "textColor", sb.toString(), false);
			} catch (Exception e) {
			}
		}
		if (element.experi_backgroundColor != null) {
			try {
				StringBuilder sb = new StringBuilder();
				sb.append("0x");
				String txt;

				txt = Integer.toString((int) (element.experi_backgroundColor.red * 255.0) & 0xff, 16).toUpperCase();
				if (txt.length() == 1)
					txt = "0" + txt;
				sb.append(txt);
				txt = Integer.toString((int) (element.experi_backgroundColor.green * 255.0) & 0xff, 16).toUpperCase();
				if (txt.length() == 1)
					txt = "0" + txt;
				sb.append(txt);
				txt = Integer.toString((int) (element.experi_backgroundColor.blue * 255.0) & 0xff, 16).toUpperCase();
				if (txt.length() == 1)
					txt = "0" + txt;
				sb.append(txt);
				setProperty(DumpFlags.devNaming ? "background" : "backgroundColor", sb.toString(), false);
			} catch (Exception e) {
			}
		}

		// Always written: "true" only when isEnabled equals 1, and "false" for every other value.
		setProperty("enabled", String.valueOf(element.isEnabled == 1).toLowerCase(), true);


		// Position and size come from the visible bounds, not from the raw accessibility frame.
		if (getVisibleBounds() != null) {
			setProperty(DumpFlags.devNaming ? "dev_x" : "x", String.valueOf(getVisibleBounds().x), false);
			setProperty(DumpFlags.devNaming ? "dev_y" : "y", String.valueOf(getVisibleBounds().y), false);
			setProperty(DumpFlags.devNaming ? "dev_width" : "width", String.valueOf(getVisibleBounds().width), false);
			setProperty(DumpFlags.devNaming ? "dev_height" : "height", String.valueOf(getVisibleBounds().height), false);
		}
		// Always written, so propagateHidden can read an own hidden property on every node built
		// here.
		setProperty("hidden", String.valueOf(UIElement.isHidden(element)), false);
		if (DumpFlags.devNaming) {
			setProperty("micclass", TestableFactory.getMClass(this).getSimpleName(), false);
		}

		// Reached only when nothing above threw, so an interrupted init can run again.
		init = true;
	}

	/**
	 * Wraps the value in a built property whose exact flag is end, and stores it under the given
	 * name.
	 */
	private void setProperty(String property, String value, boolean end) {
		PropertyBuilder propertyBuilder = new PropertyBuilder().setType(property).setValue(value).setExact(end);
		setProperty(property, propertyBuilder.build());
	}

	private void putProperty(String property, String value) {
		// Exact only for leaf nodes.
		final boolean end = !this.hasChildren();
		setProperty(property, value, end);
	}

	@Override
	public String getNodeName() {
		// The XCElementType property serves as the node name when present and non-empty; otherwise
		// the default name is used.
		String value = this.getPropertyValue("XCElementType");
		if (value == null || value.isEmpty()) {
			value = super.getNodeName();
		}
		return value;
	}

	public static void markHidden(UiNode node, boolean hidden) {
		propagateHidden(node, hidden, false);
	}

	/**
	 * With ignoreTopScrollViews false, a node whose own hidden property is "true" passes
	 * hidden=true downward. Every descendant then gets parentHidden=true, while the hidden node
	 * itself does not.
	 */
	public static void propagateHidden(UiNode node, boolean hidden, boolean ignoreTopScrollViews) {
		if (hidden && !ignoreTopScrollViews) {
			PropertyBuilder propertyBuilder = new PropertyBuilder().setType("parentHidden").setValue(Boolean.TRUE.toString()).setExact(false);
			node.setProperty("parentHidden", propertyBuilder.build());
		} else {
			String curHiddenStr = node.hasOwnProperty("hidden") ? node.getPropertyValue("hidden") : null;
			String clazz = "";
			if (node.hasOwnProperty("class")) {
				clazz = node.getPropertyValue("class");
			}
			if (Boolean.TRUE.toString().equalsIgnoreCase(curHiddenStr) 
				&& !(ignoreTopScrollViews && UiaElementType.UIAScrollView.name().equals(clazz))) {
				hidden = true;
			}
		}

		for (UiNode iNode : node.getChildren()) {
			propagateHidden(iNode, hidden, ignoreTopScrollViews);
		}
	}

	public static void markOnScreen(UiNode node, Rectangle screen) {
		// When screen is null, the first child's visible bounds stand in for the screen, and that
		// rectangle is passed unchanged to all descendants.
		if (screen == null && node.getFirstChild() != null) {
			screen = node.getFirstChild().getVisibleBounds();
		}
		String value = "false";
		String propName = DumpFlags.devNaming ? "on_screen" : "onScreen";
		Rectangle visibleBounds = node.getVisibleBounds();
		if (visibleBounds != null && screen != null) {
			// For example, a screen of (0,0,375,667) and a node at (400,0,50,50) do not intersect,
			// so the node gets "false". Null bounds also give "false".
			if (screen.intersects(visibleBounds)) {
				value = "true";
			}
		}
		// A node that already has the property stops the pass for its whole subtree, because the
		// recursion below is skipped too.
		boolean hasOwnProperty = node.hasOwnProperty(propName);
		if (hasOwnProperty) {
			return; // if already been calculated onScreen for this node,
					// doesn't need to be calculated again
		}
		PropertyBuilder propertyBuilder = new PropertyBuilder().setType(propName).setValue(value).setExact(false);
		node.setProperty(propName, propertyBuilder.build());
		// visible always mirrors the onScreen value.
		setVisibleProperty(node, value);
		for (UiNode iNode : node.getChildren()) {
			markOnScreen(iNode, screen);
		}
	}

	private static void setVisibleProperty(UiNode node, String value) {
		PropertyBuilder pv = new PropertyBuilder().setType("visible").setValue(value).setExact(false);
		node.setProperty("visible", pv.build());
	}

	public static void markTop(final UiNode node, final WebElementNode webRoot) {
		UiNode root = node;
		// When node already contains a top property, the pass runs from webRoot instead.
		if (node.containsProperty("top")) {
			root = webRoot;
		}
		markTopFromRoot(root);
	}

	public static void markTopLegacy(UiNode root) {
		LinkedList<UiNode> nodes = new LinkedList<>();
		// Every node is first set to top=false. Candidates need non-zero area, must not be
		// clickable and must not be marked off screen. A candidate is top unless its class is
		// ignored or its center lies inside a node already in tops. The exception is when the
		// containing entry isSameNode the candidate and the candidate has an overlay class.
		collectPostOrder(root, nodes); // getChildren in reverse
		Set<UiNode> tops = new HashSet<>();
		// if an element is in this array and it satisfies it will be marked as
		// top

		for (UiNode node : nodes) {
			PropertyBuilder topProperty = new PropertyBuilder().setType("top").setValue(Boolean.FALSE.toString()).setExact(false);
			node.setProperty("top", topProperty.build());
			Rectangle bounds = node.getVisibleBounds();
			String knownClass = node.getPropertyValue(DumpFlags.devNaming ? "known_class" : "knownSuperClass");
			if (knownClass == null) {
				knownClass = node.getPropertyValue("class");
			}
			if (bounds != null) {
				Point p = new Point((int) bounds.getCenterX(), (int) bounds.getCenterY());
				boolean isLeaf = true;
				// A zero width or height, for example 0x44, excludes the node.
				if (node.getVisibleBounds().getWidth() * node.getVisibleBounds().getHeight() == 0) {
					isLeaf = false;
				} else if (node.isClickable()) {
					isLeaf = false;
				} else if ("false".equals(node.getPropertyValue(DumpFlags.devNaming ? "on_screen" : "onScreen"))) {
					isLeaf = false;
				}
				if (isLeaf) {
					boolean top = !(TopClassFilter.getInstance().isIgnoredForTop(knownClass));
					boolean childAlreadyExist = false;

					for (UiNode top2 : tops) {
						if (top2.getVisibleBounds().contains(p)) {
							top = false;
							if (top2.isSameNode(node)) {
								if (TopClassFilter.getInstance().isOverlayClass(knownClass)) {
									top = true;
								}
								childAlreadyExist = true;
							}
						}
					}

					if (top) {
						PropertyBuilder raisedTopProperty = new PropertyBuilder().setType("top").setValue(Boolean.TRUE.toString()).setExact(false);
						node.setProperty("top", raisedTopProperty.build());
					}
					if (top || childAlreadyExist) {
						tops.add(node);
					}
				}
			}
		}
	}

	/**
	 * For a root with children A and B, where A has child A1, the order is B, A1, A, root:
	 * children come in reverse, and each parent follows its subtree.
	 */
	private static void collectPostOrder(UiNode root, List<UiNode> nodes) {
		List<UiNode> children = new LinkedList<>(root.getChildren());
		Collections.reverse(children);
		for (UiNode child : children) {
			collectPostOrder(child, nodes);
		}
		nodes.add(root);
	}

	/**
	 * Always requests reversed child order.
	 */
	public static void markTopFromRoot(final UiNode root) {
		boolean order = true;
		markTopElements(root, order);
	}

	public static void markTopElements(final UiNode root, boolean order) {
		// A TOP_VERSION setting of exactly "8.3" switches to the legacy algorithm.
		if ("8.3".equals(StudioConfiguration.getInstance().getStringProperty(ProjectProperty.TOP_VERSION))) {
			markTopLegacy(root);
			return;
		}
		LinkedList<UiNode> nodes = new LinkedList<>();
		collectNodes(root, nodes, order);
		Set<UiNode> tops = new HashSet<>();
		// if an element is in this array and it satisfies it will be marked as
		// top

		for (UiNode node : nodes) {
			// since we assume we run on clean screen with no top attribute.
			// this code check if we already ran in this screen.
			if (node.hasOwnProperty("top")) {
				// Nodes handled earlier in this run keep the top values already written to them.
				log.warn("Some elements already have 'top' property. Returning.");
				return;
			}
			// hasChildren gives the root's automator flag, set for a dump that is not instrumented:
			// then every node is marked true and the detailed check below is skipped.
			boolean markTopOnChildren = root.hasChildren();
			PropertyBuilder topProperty = new PropertyBuilder().setType("top").setValue(Boolean.toString(markTopOnChildren)).setExact(false);
			node.setProperty("top", topProperty.build());
			// When the root reports children, every node keeps top=true and the detailed check is
			// skipped.
			if (root.hasChildren()) {
				continue;
			}
			Rectangle bounds = node.getVisibleBounds();
			String knownClass = node.getPropertyValue(DumpFlags.devNaming ? "known_class" : "knownSuperClass");
			if (knownClass == null) {
				knownClass = node.getPropertyValue("class");
			}
			if (bounds != null) {
				Point p = new Point((int) bounds.getCenterX(), (int) bounds.getCenterY());
				boolean isLeaf = true;
				if (node.getVisibleBounds().getWidth() * node.getVisibleBounds().getHeight() == 0) {
					isLeaf = false;
				} else if (node.isClickable()) {
					isLeaf = false;
				} else if ("false".equals(node.getPropertyValue(DumpFlags.devNaming ? "on_screen" : "onScreen"))) {
					isLeaf = false;
				}
				if (isLeaf) {
					boolean top = !(TopClassFilter.getInstance().isIgnoredForTop(knownClass));
					boolean childAlreadyExist = false;

					// A tops entry that isSameNode the candidate sets childAlreadyExist, unless
					// the candidate's first child has class UIAStatusBar or UIAKeyboard. A missing
					// first child or class throws, and the catch also counts this as already
					// existing.
					for (UiNode parent : tops) {
						if (parent.isSameNode(node)) {
							try {
								if (!node.getChildren().get(0).getPropertyValue("class").equals("UIAStatusBar")
									&& !node.getChildren().get(0).getPropertyValue("class").equals("UIAKeyboard"))
									childAlreadyExist = true;
							} catch (Exception err) {
								childAlreadyExist = true;
							}
						}
						if (parent.getVisibleBounds().contains(p)) {
							top = false;
							if (parent.isSameNode(node)) {
								String parentKnownClass = parent
									.getPropertyValue(DumpFlags.devNaming ? "known_class" : "knownSuperClass");
								if (parentKnownClass == null) {
									parentKnownClass = parent.getPropertyValue("class");
								}
								// An overlay-class candidate regains top only when the matching
								// tops entry is not itself an overlay class.
								if (TopClassFilter.getInstance().isOverlayClass(knownClass)) {
									if (!TopClassFilter.getInstance().isOverlayClass(parentKnownClass))
										top = true;
								}
							} else if (node.isSameNode(parent))
								top = true;
						}
					}
					if (top) {
						PropertyBuilder raisedTopProperty = new PropertyBuilder().setType("top").setValue(Boolean.TRUE.toString()).setExact(false);
						node.setProperty("top", raisedTopProperty.build());
					}
					// Entries in tops demote every later candidate whose center falls inside their
					// visible bounds.
					if (top || childAlreadyExist) {
						tops.add(node);
					}

				}
			}
		}
	}

	/**
	 * Children of the root are always reversed; other nodes' children are reversed only when order
	 * is true. A null child list adds just the node.
	 */
	private static void collectNodes(UiNode root, List<UiNode> nodes, boolean order) {
		if (root.getChildren() != null) {
			List<UiNode> children = new LinkedList<>(root.getChildren());
			// children are visited in reverse order when requested, and always for the root
			if (order || root.getParent() == null)  
				Collections.reverse(children);
			for (UiNode child : children) {
				collectNodes(child, nodes, order);
			}
		}
		nodes.add(root);
	}

}
