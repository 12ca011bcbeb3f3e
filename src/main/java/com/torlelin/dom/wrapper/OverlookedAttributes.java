/*
 * A property store for a LocatorNode. On lookups with localeOnly set, it asks DumpAttributeCache
 * whether the attribute is missing for the owner's code location and logs an "Overlooked
 * attribute" error if so. The lookup itself always falls through to the base PropertyStore, so the
 * check does not change results.
 */
package com.torlelin.dom.wrapper;

import com.torlelin.device.dump.CodeLocatable;
import com.torlelin.device.dump.DumpAttributeCache;
import com.torlelin.device.dump.NodeProperty;

import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.mutable.MutableObject;

class OverlookedAttributes extends PropertyStore {

  final LocatorNode owner;

  OverlookedAttributes(LocatorNode owner) {
    super();
    this.owner = owner;
  }

  @Override
  protected boolean lookupProperty(String name, MutableObject<NodeProperty> out,
      boolean localeOnly) {
    CodeLocatable helper =
        getOwner().location;
    // Nodes without a location skip the check, and so do lookups with localeOnly false, such as
    // those from LocatorNode.hasOwnProperty.
    if (localeOnly) {
      if (helper != null) {
        Collection missing =
            DumpAttributeCache.getInstance().requestAttribute(helper, name);
        if (CollectionUtils.isNotEmpty(missing)) {
          LocatorNode.LOG.errorLazy(() -> "Overlooked attribute " + name + " in " + helper);
        }
      }
    }

    return super.lookupProperty(name, out, localeOnly);
  }

  @Override
  protected PropertyStore newPropertyStore() {
    // Copies keep the same owner, so they report against the same location.
    return new OverlookedAttributes(owner);
  }

  private LocatorNode getOwner() {
    return owner;
  }

}
