package com.torlelin.dom.wrapper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Document wrapper whose elements become WrappedElement, keeping a path back to the factory.
 */
class WrappedDocument extends DocumentWrapper {
  final DocumentFactory factory;
  WrappedDocument(DocumentFactory factory, Document doc) {
    super(doc);
    this.factory = factory;
  }

  @Override
  protected ElementWrapper wrapElement(Element elem, NodeMapper helper) {
    return new WrappedElement(this, elem, helper);
  }

  /** Called once the document is handed out; nothing here is held open, so there is nothing to free. */
  void release() {
  }
}
