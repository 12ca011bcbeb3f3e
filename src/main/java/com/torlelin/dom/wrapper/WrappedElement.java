/*
 * Element wrapper bound to its WrappedDocument; each attribute it wraps becomes a WrappedAttr that
 * points back to this element.
 */
package com.torlelin.dom.wrapper;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

class WrappedElement  extends ElementWrapper {
  final WrappedDocument document;
  WrappedElement(WrappedDocument document, Element element, NodeMapper helper) {
    super(element, helper);
    this.document = document;
  }

  @Override
  protected WrappingAttr wrapAttr(Attr attr, NodeMapper helper) {
    return new WrappedAttr(this, attr, helper);
  }
}
