/*
 * Turns a UiNode tree into either a DOM Document or a JSONObject by walking it depth-first, with
 * one recursive call per node. Both paths clean up values with attributeValue and name children
 * the same way: the "html_tag" or "nodeName" property is chosen by ProductConfig.automationOnly
 * and has any iframe suffix stripped, with a fall back to getNodeName, and web names are
 * lowercased. Visible bounds become x, y, width and height entries, prefixed "dev_" in
 * automation-only mode. A failure on one property is logged and skipped, so it does not abort the
 * dump.
 */
package com.torlelin.dom.wrapper;

import com.torlelin.config.ProductConfig;
import com.torlelin.device.WebElementNode;
import com.torlelin.device.dump.NameFilter;
import com.torlelin.device.dump.NodeProperty;
import com.torlelin.device.dump.UiNode;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DumpSerializer {

  private static Logger _log = Logger.getLogger(DumpSerializer.class);

  @SneakyThrows
  public static Document toXml(UiNode root, boolean toLowerCase,
      DocumentBuilderFactory documentBuilderFactory) {
    Document doc =
        documentBuilderFactory.newDocumentBuilder().newDocument();
    final Element topL =
        doc.createElement(root.getNodeName());
    // Each element stores its source UiNode as DOM user data under a fixed key with no handler, so
    // elements can be mapped back to nodes.
    topL.setUserData("experitest", root, null);
    doc.appendChild(topL);
    appendXml(root, topL, doc, toLowerCase);
    return doc;
  }

  private static String attributeValue(NodeProperty attr, UiNode node,
      boolean toLowerCase) {
    // A null property value yields null, and appendXml and appendJson then leave that attribute
    // out.
    if (attr.getValue() == null)
      return null;
    String attr_value = attr.getValue();
    if (node.isWeb()) {
      // For web nodes the value comes from stripIframeSuffix instead of the raw value, and any
      // lowercasing is applied after that.
      attr_value = WebElementNode.stripIframeSuffix(attr, node);
    }
    return toLowerCase ? attr_value.toLowerCase() : attr_value;
  }

  private static void appendXml(UiNode node, Element domNode, Document doc,
      boolean toLowerCase) {
    Rectangle hitRectangle = node.getVisibleBounds();
    if (hitRectangle != null) {
      // Example: bounds (10, 20, 300, 40) give x="10" y="20" width="300" height="40", or dev_x,
      // dev_y, dev_width and dev_height in automation-only mode; the values are stored as decimal
      // strings.
      domNode.setAttribute(
          (ProductConfig.automationOnly ? "dev_x" : "x"), ""
              + hitRectangle.x);
      domNode.setAttribute(
          (ProductConfig.automationOnly ? "dev_y" : "y"), ""
              + hitRectangle.y);
      domNode.setAttribute(
          (ProductConfig.automationOnly ? "dev_width" : "width"), ""
              + hitRectangle.width);
      domNode.setAttribute(
          (ProductConfig.automationOnly ? "dev_height" : "height"), ""
              + hitRectangle.height);
    }
    Iterable<NodeProperty> attributes = node.getProperties(NameFilter.NONE);
    for (NodeProperty attr : attributes) {
      String attr_value = attributeValue(attr, node, toLowerCase);
      try {
        // Properties with a null name or value are left out; a setAttribute failure, such as a
        // name that is not legal in XML, is logged and the loop moves on.
        if (attr_value != null && attr.getType() != null) {
          domNode.setAttribute(attr.getType(), attr_value);
        }
      } catch (Exception ex) {
        _log.error(
            "Unable to set value for " + attr.getType() + "=" + attr_value,
            ex);
      }
    }

    // The text property becomes the element's text content; this runs before any child is
    // appended, because setTextContent replaces all existing children.
    if (node.hasOwnProperty("text")) {
      String attr_value =
          attributeValue(node.getProperty("text"), node, toLowerCase);
      try {
        domNode.setTextContent(attr_value);
      } catch (Exception ex) {
        _log.error("Unable to set content for " + attr_value, ex);
      }
    }
    int childCount = node.getChildren().size();
    if (childCount > 0) {
      for (Iterator<UiNode> iterator =
          node.getChildren().iterator(); iterator.hasNext();) {
        UiNode currentChildNode = iterator.next();
        // The tag comes from the html_tag or nodeName property, then from getNodeName if that
        // yields null; web tags are lowercased.
        String nodeName = WebElementNode.stripIframeSuffix(currentChildNode
            .getProperty(ProductConfig.automationOnly ? "html_tag" : "nodeName"),
            currentChildNode);
        if (nodeName == null) {
          nodeName = currentChildNode.getNodeName();
        }
        if (currentChildNode.isWeb()) {
          nodeName = nodeName.toLowerCase();
        }
        Element currentDomNode = null;
        try {
          // createElement throws for names that are not valid XML names, for example one
          // containing a space, and such a child is written as an element named "node" so its
          // subtree is still kept.
          currentDomNode = doc.createElement(nodeName);
        } catch (Exception ex) {

          _log.warn("illegal node name: " + nodeName
              + " will use 'node' as node name", ex);
          currentDomNode = doc.createElement("node");
        }
        currentDomNode.setUserData("experitest", currentChildNode, null);
        domNode.appendChild(currentDomNode);
        // Recursion depth equals tree depth, and children keep their iteration order.
        appendXml(currentChildNode, currentDomNode, doc, toLowerCase);
      }
    }
  }

  public static JSONObject toJson(UiNode rootNode, boolean toLowerCase) {
    String rootNodeName = rootNode.getNodeName();
    // The root's name comes only from getNodeName, while children are named by the property rule
    // in appendJson.
    JSONObject rootJSON = new JSONObject();
    rootJSON.put("nodeName", rootNodeName);
    appendJson(rootNode, rootJSON, toLowerCase);
    return rootJSON;
  }

  private static void appendJson(UiNode node, JSONObject curr_domNode,
      boolean toLowerCase) {
    Rectangle hitRectangle = node.getVisibleBounds();
    if (hitRectangle != null) {
      // Here the bounds are put as JSON numbers, not as strings.
      curr_domNode.put((ProductConfig.automationOnly ? "dev_x" : "x"),
          hitRectangle.x);
      curr_domNode.put((ProductConfig.automationOnly ? "dev_y" : "y"),
          hitRectangle.y);
      curr_domNode.put(
          (ProductConfig.automationOnly ? "dev_width" : "width"),
          hitRectangle.width);
      curr_domNode.put((ProductConfig.automationOnly ? "dev_height" : "height"),
          hitRectangle.height);
    }
    Iterable<NodeProperty> attributes = node.getProperties(NameFilter.ANY);
    for (NodeProperty attr : attributes) {
      String attr_value = attributeValue(attr, node, toLowerCase);
      try {
        if (attr_value != null && attr.getType() != null) {
          curr_domNode.put(attr.getType(), attr_value);
        }
      } catch (Exception ex) {
        _log.error(
            "Unable to set value for " + attr.getType() + "=" + attr_value,
            ex);
      }
    }

    // Text is written under the key "textContext", next to the regular properties.
    if (node.containsProperty("text")) {
      String attr_value =
          attributeValue(node.getProperty("text"), node, toLowerCase);
      try {
        curr_domNode.put("textContext", attr_value);
      } catch (Exception ex) {
        _log.error("Unable to set content for " + attr_value, ex);
      }
    }
    // Web nodes are WEB; other nodes are INSTRUMENTED when they have no children and
    // NONINSTRUMENTED otherwise, so a native leaf gives INSTRUMENTED and a native node with two
    // children gives NONINSTRUMENTED.
    String dumpElementType = "";
    if (node.isWeb()) {
      dumpElementType = "WEB";
    } else {
      if (!node.hasChildren()) {
        dumpElementType = "INSTRUMENTED";
      } else {
        dumpElementType = "NONINSTRUMENTED";
      }
    }
    curr_domNode.put("dumpElementType", dumpElementType);
    int childCount = node.getChildren().size();
    if (childCount > 0) {
      ArrayList<JSONObject> childrenJsonObjects = new ArrayList<JSONObject>();
      for (Iterator<UiNode> iterator =
          node.getChildren().iterator(); iterator.hasNext();) {
        UiNode currentChildNode = iterator.next();
        String nodeName = WebElementNode.stripIframeSuffix(currentChildNode
            .getProperty(ProductConfig.automationOnly ? "html_tag" : "nodeName"),
            currentChildNode);
        if (nodeName == null) {
          nodeName = currentChildNode.getNodeName();
        }
        if (currentChildNode.isWeb()) {
          nodeName = nodeName.toLowerCase();
        }
        JSONObject currentDomNode = new JSONObject();
        // A null name falls back to "node", as in the XML path.
        currentDomNode.put("nodeName",
            (nodeName != null ? nodeName : "node"));
        childrenJsonObjects.add(currentDomNode);
        appendJson(currentChildNode, currentDomNode, toLowerCase);
      }
      // org.json stores the list as a JSON array; for leaf nodes the key is absent rather than
      // empty.
      if (childrenJsonObjects.size() > 0) {
        curr_domNode.put("children", childrenJsonObjects);
      }
    }
  }
}
