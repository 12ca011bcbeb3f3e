package com.torlelin.dom.wrapper;

import com.torlelin.device.dump.Property2;
import com.torlelin.device.dump.UiNode;
import com.torlelin.dumpsupport.RectangleTransform;

/**
 * Dump node with a plain attribute store and no location checks; the root uses identity bounds.
 */
public class DumpNode2 extends DumpNode {
  private PropertyStore state = null;
  /** Marks a root whose elements all hang straight under it, as a flat agent dump gives them; nothing reads the mark. */
  public void setFlatHierarchy(boolean flat) {
  }

  public DumpNode2(UiNode delegate, String text) {
    super(delegate, text, new IdentityBoundsMapper());
  }

  public DumpNode2(DumpNode parent, RectangleTransform transform,
                   String name) {
    super(parent, name, transform);
  }

  @Override
  public String getNodeName() {
    Property2 name = getProperty("class");
    return name == null ? "node" : name.getValue();
  }

  /**
   * Clone detached from siblings, with an empty store of the same kind; null if cloning fails.
   */
  public DumpNode2 copy() {
    DumpNode2 copy = null;
    try {
      copy = (DumpNode2) super.clone();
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
    return new DumpNode2(this, null);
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
