/*
 * Plain property store whose copies are again DefaultAttributeState instances.
 */
package com.torlelin.dom.wrapper;

class DefaultAttributeState extends PropertyStore {

  @Override
  protected PropertyStore newPropertyStore() {
    return new DefaultAttributeState();
  }
}
