/*
 * Attribute wrapper that keeps its owning WrappedElement and takes its factory from that element's
 * document; the value getters only delegate.
 */
package com.torlelin.dom.wrapper;

import org.w3c.dom.Attr;

class WrappedAttr extends WrappingAttr {
  final WrappedElement element;
  WrappedAttr(WrappedElement element, Attr attr, NodeMapper helper) {
    super(element.document.factory, attr, helper);
    this.element = element;
  }

  @Override
  public String getNodeValue() {
     return super.getNodeValue();
  }
  @Override
  public String getValue() {
    return super.getValue();
  }
}
