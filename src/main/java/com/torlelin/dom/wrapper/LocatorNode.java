/*
 * A dump node tied to a code location that logs attributes a locator text asks for but the dump
 * lacks, using DumpAttributeCache and LOG. Property reads go through a lazily created
 * OverlookedAttributes store. Child nodes inherit the location, device and dump options. XML
 * output is built through a DocumentFactory, and a resulting WrappedDocument is released before
 * toXml returns.
 */
package com.torlelin.dom.wrapper;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.dump.CodeLocatable;
import com.torlelin.device.dump.DumpAttributeCache;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.UiNode;
import com.torlelin.dumpsupport.RectangleTransform;
import com.torlelin.logging.AbstractLambdaLogger;
import com.google.common.base.Joiner;

import java.util.Collection;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.collections.CollectionUtils;
import org.w3c.dom.Document;

public class LocatorNode extends DumpNode {
  /**
   * Created on the first getPropertyStore call; getNextSibling gives its copy a store from
   * newPropertyStore.
   */
  private OverlookedAttributes attributeState = null;
  private final DumpOptions dumpOptions;
  final CodeLocatable location;
  private final AbstractDevice device;
  static final AbstractLambdaLogger LOG =
      AbstractLambdaLogger.getLogger(LocatorNode.class);

  public LocatorNode(DumpNode parent, RectangleTransform transform,
      String name, CodeLocatable location, AbstractDevice device,
      DumpOptions dumpOptions) {
    super(parent, name, transform);
    this.location = location;
    this.device = device;
    this.dumpOptions = dumpOptions;
  }

  @Override
  public String getNodeName() {
    String key = "class";
    // Falls back to "node" when there is no own "class" property; the check passes localeOnly
    // false, so it does not query the cache.
    return hasOwnProperty(key) ? getPropertyValue(key) : "node";
  }

  @Override
  public UiNode getNextSibling() {
    LocatorNode copy = null;
    try {
      // The sibling is a shallow clone that is released, given a null sibling and a store from
      // newPropertyStore rather than this node's store; if cloning fails, the stack trace is
      // printed and null is returned.
      copy = (LocatorNode) super.clone();
      copy.release();
      copy.addSibling((UiNode) null);
      // The cast holds because getPropertyStore() on this class always returns OverlookedAttributes.
      copy.attributeState = (OverlookedAttributes) getPropertyStore().newPropertyStore();
    } catch (CloneNotSupportedException e) {
      e.printStackTrace();
    }
    return copy;
  }

  @Override
  public UiNode findChild(String name) {
    if (location != null) {
      DumpAttributeCache cache = DumpAttributeCache.getInstance();
      // The cache returns the attribute names referenced by the text that are missing for this
      // location; each message is built inside the lambda passed to errorLazy.
      final Collection missing = cache.requestAttributesFromText(location, name);
      if (CollectionUtils.isNotEmpty(missing)) {
        final String missingNames = Joiner.on(", ").join(missing);
        if (missingNames.contains("IsVisible")) {
          LOG.errorLazy(() -> "For location:" + location
              + " detected missing xpath attribute IsVisible among other missing attributes: " + missingNames);
        } else {
          LOG.errorLazy(() -> "For location:" + location
              + " detected missing xpath attributes: " + missingNames);
        }
      } else {
        // When nothing is missing, IsVisible is still reported if the text asks for it and the
        // dump options do not include it.
        if (cache.requestsIsVisible(name)) {
          if (!dumpOptions.containsIsVisible()) {
            LOG.errorLazy(() -> "For location:" + location
                + " detected missing xpath attribute IsVisible");
          }
        }
      }
    }
    // Returns this node itself, whatever the name and whether or not anything was logged.
    return this;
  }

  @Override
  protected PropertyStore getPropertyStore() {
    if (attributeState == null) {
      attributeState = new OverlookedAttributes(this);
    }
    return attributeState;
  }

  @Override
  protected DumpNode newNode() {
    // Children get this node as parent and a null name, and share its transform, location, device
    // and options.
    return new LocatorNode(this, getTransform(), null, location, device,
        dumpOptions);
  }

  @Override
  public boolean hasOwnProperty(String name) {
    // Passing localeOnly false keeps OverlookedAttributes from asking the cache about the name.
    return lookupProperty(name, null, false);
  }

  @Override
  public Document toXml(boolean lowerCase) {
    Document doc = super.toXml(lowerCase);
    if (doc instanceof WrappedDocument) {
      ((WrappedDocument) doc).release();
    }
    return doc;
  }

  @Override
  protected DocumentBuilderFactory newDocumentBuilderFactory() {
    // Each call builds a new default JAXP factory, wrapped so that the documents it produces pass
    // through DocumentFactory.wrapDocument.
    return new DocumentFactory(this, DocumentBuilderFactory.newInstance());
  }
}
