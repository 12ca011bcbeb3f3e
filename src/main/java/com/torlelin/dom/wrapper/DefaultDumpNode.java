package com.torlelin.dom.wrapper;

import com.torlelin.device.dump.NodeProperty;
import com.torlelin.device.dump.UiNode;
import com.torlelin.dumpsupport.RectangleTransform;

/**
 * Dump node with a plain attribute store and no location checks; the root uses identity bounds.
 */
public class DefaultDumpNode extends DumpNode {
  private PropertyStore state = null;
  /** Marks a root whose elements all hang straight under it, as a flat agent dump gives them; nothing reads the mark. */
  public void setFlatHierarchy(boolean flat) {
  }

  public DefaultDumpNode(UiNode delegate, String text) {
    super(delegate, text, new IdentityBoundsMapper());
  }

  public DefaultDumpNode(DumpNode parent, RectangleTransform transform,
                   String name) {
    super(parent, name, transform);
  }

  @Override
  public String getNodeName() {
    NodeProperty name = getProperty("class");
    return name == null ? "node" : name.getValue();
  }

  /**
   * Clone detached from siblings, with an empty store of the same kind; null if cloning fails.
   */
  public DefaultDumpNode copy() {
    DefaultDumpNode copy = null;
    try {
      copy = (DefaultDumpNode) super.clone();
      copy.release();
      copy.addSibling((UiNode)null);
      copy.state = getPropertyStore().newPropertyStore();
      copy.prepare();
    } catch (CloneNotSupportedException e) {
      e.printStackTrace();
    }
    return copy;
  }

  @Override
  public UiNode findChild(String name) {
    return this;
  }

  @Override
  protected DumpNode newNode() {
    return new DefaultDumpNode(this, null);
  }

  @Override
  public boolean hasOwnProperty(String name) {
    return containsProperty(name);
  }

  /**
   * Synchronized so that concurrent first calls share a single lazily created store.
   */
  @Override
  protected synchronized PropertyStore getPropertyStore() {
    if (state == null) {
      state = new DefaultAttributeState();
    }
    return state;
  }

  @Override
  public UiNode getNextSibling() {
    // Each call produces a new copy, so repeated calls never return the same object.
    return copy();
  }
}
