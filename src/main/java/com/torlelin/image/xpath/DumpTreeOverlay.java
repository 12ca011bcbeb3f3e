/*
 * Holds a UI dump tree and a selected node, and draws their visible bounds as colored outlines
 * onto a scaled Graphics. It also picks the node under a clicked point. Selection changes and
 * refreshes are pushed to registered SelectionListeners in insertion order. refresh and syncDump
 * prepare the dump and mark on-screen and top nodes, using a web dump fetcher, before listeners
 * are told. The tree can be saved to and loaded from XML under a "nodes" element, and the
 * selection can optionally be exported to element.xml.
 */
package com.torlelin.image.xpath;

import com.torlelin.device.IosDumpNode;
import com.torlelin.device.WebElementNode;
import com.torlelin.device.dump.NameFilter;
import com.torlelin.device.dump.NodeProperty;
import com.torlelin.device.dump.UiNode;
import com.torlelin.dom.wrapper.DefaultDumpNode;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpFetcher;
import com.torlelin.imagestudio.ErrorReporter;
import com.torlelin.imagestudio.model.FileUtils;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.StudioConfiguration;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DumpTreeOverlay {

	protected UiNode selectedNode = null;
	protected UiNode root = null;
	/**
	 * Keyed by caller-chosen names; putting the same key again replaces that listener but keeps
	 * its original position in the iteration order.
	 */
	private LinkedHashMap<String, SelectionListener> listeners = new LinkedHashMap<String, SelectionListener>();
	/**
	 * Counts calls to refresh, so callers can detect that the model changed.
	 */
	private int updateCount = 0;
	private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

	public DumpTreeOverlay(UiNode root) {
		this.root = root;
	}

	public UiNode getRoot() {
		return this.root;
	}

	public void putProperty(String name, Object value) {
		properties.put(name, value);
	}

	public void setRoot(UiNode root) {
		this.root = root;

	}

	public UiNode getSelectedNode() {
		return selectedNode;
	}

	/**
	 * Listeners are notified even when the new selection is null or is the same node as before.
	 */
	public void setSelectedNode(UiNode selectedNode) {
		if (this.selectedNode != null) {
			this.selectedNode = null;
		}
		this.selectedNode = selectedNode;
		for (SelectionListener listener : listeners.values()) {
			listener.setSelectedNode(this.selectedNode);
		}
	}

	/**
	 * The whole tree is drawn first, then the selected node again without its children, so its
	 * outline is painted last.
	 */
	public void paint(Graphics g, double scaleX, Rectangle clip, int xOffset, int yOffset) {
		if (root == null) {
			return;
		}
		drawNode(this.root, g, scaleX, clip, xOffset, yOffset, true);
		if (selectedNode != null) {
			drawNode(this.selectedNode, g, scaleX, clip, xOffset, yOffset, false);
		}
	}

	private void drawNode(UiNode node, Graphics g, double scaleX, Rectangle clip, int xOffset, int yOffset,
			boolean drawChildren) {
		Graphics2D g2 = (Graphics2D) g;
		// init runs before the visibility and enabled checks that depend on it.
		node.init();
		if (!node.isVisible()) {
			return;
		}
		// Only nodes for which isEnabled() returns false are outlined, but their children are
		// still visited below.
		if (!(node.isEnabled())) {
			// Drawing goes to a copy, so the stroke and color set here do not leak into g or into
			// sibling nodes.
			Graphics2D g2_new = (Graphics2D) g2.create();

			if (selectedNode == node) {
				g2_new.setStroke(new BasicStroke(2));
				g2_new.setColor(Color.green);
			} else {
				if (node.isWeb()) {
					g2_new.setColor(Color.blue);
				} else if (node.hasChildren()) {
					g2_new.setColor(Color.orange);
				} else {
					g2_new.setColor(Color.red);
				}
			}
			if (node.getVisibleBounds() != null && !node.isIgnored()) {
				// Bounds are clipped to the clip rectangle before scaling.
				Rectangle inter = intersect(clip, node.getVisibleBounds());
				// Model coordinates are scaled and then offset; for example, x=100 with scale 0.5
				// and xOffset 10 is drawn at 60.
				g2_new.drawRect((int) (inter.x * scaleX) + xOffset, (int) (inter.y * scaleX) + yOffset,
						(int) (inter.width * scaleX), (int) (inter.height * scaleX));
			}
			g2_new.dispose();
		}
		if (drawChildren) {
			for (UiNode c : node.getChildren()) {
				// Children receive the original g2, not the disposed copy.
				drawNode(c, g2, scaleX, clip, xOffset, yOffset, true);
			}
		}
	}

	private static Rectangle intersect(Rectangle r1, Rectangle r2) {
		// When r1 fully contains r2, r2 itself is returned. Otherwise the cast holds because
		// Rectangle.createIntersection returns a Rectangle when given a Rectangle.
		return r1.contains(r2) ? r2 : (Rectangle) r1.createIntersection(r2);
	}

	public static void syncDump(WebDumpFetcher wdump, Rectangle screenBounds, UiNode dump) {
		if (dump != null) {
			dump.prepare();
		}
		// The web extractor is built even when dump is null. Only prepare is guarded.
		WebElementNode webExtractor = new WebElementNode(dump, wdump, null);
		IosDumpNode.markOnScreen(dump, screenBounds);
		IosDumpNode.markOnScreen(webExtractor, screenBounds);
		// markTop runs after both on-screen passes, so it sees the on-screen flags already set on
		// both trees.
		IosDumpNode.markTop(dump, webExtractor);
	}

	public void refresh(WebDumpFetcher wdump, Rectangle screenBounds) {
		syncDump(wdump, screenBounds, root);
		// The counter is bumped before listeners run, so a listener reading getUpdateCount sees
		// the new value.
		updateCount++;
		for (SelectionListener listener : listeners.values()) {
			listener.modelUpdated(root);
		}
	}

	public void putListener(String key, SelectionListener listener) {
		listeners.put(key, listener);
	}

	public void removeListener(SelectionListener listener) {
		if (listener != null) {
			// The explicit iterator allows removal while walking, and every key bound to an equal
			// listener is removed.
			Iterator<Map.Entry<String, SelectionListener>> entries = listeners.entrySet().iterator();
			while (entries.hasNext()) {
				Map.Entry<String, SelectionListener> entry = entries.next();
				SelectionListener item = entry.getValue();
				if (listener.equals(item)) {
					entries.remove();
				}
			}
		}

	}

	public void saveTree(File file) {
		Document doc = null;
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder;

			dBuilder = dbFactory.newDocumentBuilder();
			doc = dBuilder.newDocument();
		} catch (ParserConfigurationException e) {
			// Only parser setup failures escape as exceptions; problems during writing are logged
			// below.
			throw new RuntimeException(e);
		}
		// root element
		Element rootElement = doc.createElement("nodes");
		doc.appendChild(rootElement);

		// The node fills rootElement with its subtree.
		this.root.readXml(rootElement, doc);
		try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), "utf-8")) {
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer;
			try {
				transformer = transformerFactory.newTransformer();
			} catch (TransformerConfigurationException e) {
				throw new RuntimeException(e);
			}
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(writer);
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			try {
				transformer.transform(source, result);
			} catch (TransformerException e) {
				// This RuntimeException, and the one above, are caught by the outer catch and
				// logged, so saveTree itself does not throw for write errors.
				throw new RuntimeException(e);
			}
		} catch (Exception e) {
			ErrorReporter.getInstance().logException(e);
		}
	}

	public void selectAt(int x, int y, double scaleX) {
		if (selectedNode != null) {
			selectedNode = null;
		}
		// Screen coordinates are converted back to model coordinates; for example, x=300 at scale
		// 0.5 becomes 600.
		int actualX = (int) (x / scaleX);
		int actualY = (int) (y / scaleX);
		ArrayList<UiNode> contained = new ArrayList<UiNode>();
		// The root itself is never a candidate, because collectAt tests only children.
		collectAt(root, new Point(actualX, actualY), contained);
		// pick the smallest node under the point, skipping hidden parents first
		int minParam = Integer.MAX_VALUE;
		// The smallest area wins, and >= lets a later candidate of equal area replace an earlier
		// one. Because collectAt adds a parent before its descendants, a descendant with the same
		// bounds wins over its parent.
		for (UiNode item : contained) {
			if (item.isEnabled()) {
				continue;
			}
			if (this.skipHiddenParent(item)) {
				continue;
			}
			// The area is computed as a long, so 1080 by 1920 gives 2073600 without int overflow,
			// and it is clamped to Integer.MAX_VALUE before being stored. The bounds are non-null
			// because collectAt adds only nodes with bounds.
			long current = (long) item.getVisibleBounds().width * item.getVisibleBounds().height;
			if (minParam >= current) {
				selectedNode = item;
				minParam = current > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) current;
			}
		}
		// This fallback runs only when the first pass found nothing, and it drops the
		// hidden-parent filter. minParam is still Integer.MAX_VALUE here, and the strict > keeps
		// the first of several candidates with equal area.
		if (selectedNode == null) {
			for (UiNode item : contained) {
				if (item.isEnabled()) {
					continue;
				}
				long current = (long) item.getVisibleBounds().width * item.getVisibleBounds().height;
				if (minParam > current) {
					selectedNode = item;
					minParam = current > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) current;
				}
			}
		}
		for (SelectionListener listener : listeners.values()) {
			listener.setSelectedNode(selectedNode);
		}

		// The export runs only when the configuration property is set and the selection is a
		// DefaultDumpNode; export errors do not affect the selection.
		if ("true".equals(StudioConfiguration.getInstance2().getProperty("dump.selected.element"))) {
			// A fixed file name, so each qualifying selection overwrites the previous export.
			File saveFile = new File(com.torlelin.utils.TempFileManager.getInstance().getProductDir(), "element.xml");
			if (selectedNode instanceof DefaultDumpNode) {
				try {
					exportElementXml(selectedNode, saveFile);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private boolean skipHiddenParent(UiNode node) {
		ProjectModel pModel = ProjectModel.getInstance();
		// When the project enables this option, nodes are never skipped.
		if (pModel.getProject().getBooleanProperty(ProjectProperty.OBJECTSPY_SELECT_IGNOREPARENTS)) {
			return false;
		}
		String parentHidden = node.getPropertyValue("parentHidden");
		return "true".equalsIgnoreCase(parentHidden);
	}

	private static void collectAt(UiNode node, Point point, ArrayList<UiNode> contained) {
		for (UiNode child : node.getChildren()) {
			// Recursion continues into every child whether or not that child contains the point,
			// so descendants whose bounds lie outside their parent's bounds are still found. Nodes
			// are added in pre-order.
			if (child.getVisibleBounds() != null && child.getVisibleBounds().contains(point) && (child.isVisible())) {
				contained.add(child);
			}
			collectAt(child, point, contained);
		}

	}

	public static DumpTreeOverlay load(File file) {
		try {
			final Document doc = FileUtils.parseXmlFile(file.getAbsolutePath(), false);
			// The node is built from the raw file text as well as from the parsed "nodes" element.
			DefaultDumpNode root = new DefaultDumpNode(null, FileUtils.read(new FileInputStream(file)));
			NodeList nodes = doc.getElementsByTagName("nodes");
			// A file with no "nodes" element yields null instead of an empty overlay, and so does
			// any exception.
			if (nodes.getLength() <= 0) {
				return null;
			}
			root.parseXml((Element) nodes.item(0));
			return new DumpTreeOverlay(root);
		} catch (Exception e) {
			ErrorReporter.getInstance().logException(e);
			return null;
		}
	}

	public int getUpdateCount() {
		return updateCount;
	}

	private void exportElementXml(UiNode selectedNode, File saveFile) throws ParserConfigurationException {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element rootElement = doc.createElement("element");
		doc.appendChild(rootElement);

		for (NodeProperty property : selectedNode.getProperties(NameFilter.ANY)) {
			// Each property becomes an attribute named by its type; a later property with the same
			// type overwrites the earlier one.
			rootElement.setAttribute(property.getType(), property.getValue());
		}
		rootElement.setAttribute("xpath", "xpath=" + XPathService.getInstance().getNodeText(selectedNode, false, true));
		// A new random uuid is written on every export, so two exports of the same node differ.
		rootElement.setAttribute("uuid", UUID.randomUUID().toString());

		try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(saveFile), "utf-8")) {
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer;
			try {
				transformer = transformerFactory.newTransformer();
			} catch (TransformerConfigurationException e) {
				throw new RuntimeException(e);
			}
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(writer);
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			try {
				transformer.transform(source, result);
			} catch (TransformerException e) {
				throw new RuntimeException(e);
			}
		} catch (Exception e) {
			ErrorReporter.getInstance().logException(e);
		}
	}
}
