/*
 * Wraps a document-builder factory, keeps its owning LocatorNode and wraps each document given to
 * wrapDocument in a WrappedDocument that points back to this factory.
 */
package com.torlelin.dom.wrapper;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

class DocumentFactory extends WrappingDocumentBuilderFactory {
  final LocatorNode owner;

  public DocumentFactory(LocatorNode owner, DocumentBuilderFactory wrappedFactory) {
    super(wrappedFactory);
    this.owner = owner;
  }

  @Override
  protected Document wrapDocument(Document doc) {
    return new WrappedDocument(this, doc);
  }
}
