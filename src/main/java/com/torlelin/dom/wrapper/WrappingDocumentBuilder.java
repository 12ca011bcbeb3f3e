/*
 * DocumentBuilder that does its work through a builder made by the factory's delegate and hands
 * every document it produces to the factory's wrapDocument. Settings calls are forwarded
 * unchanged.
 */
package com.torlelin.dom.wrapper;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

class WrappingDocumentBuilder extends DocumentBuilder {
	private final DocumentBuilder delegate;
	final WrappingDocumentBuilderFactory factory;

	WrappingDocumentBuilder(WrappingDocumentBuilderFactory factory) throws ParserConfigurationException {
		this.factory = factory;
		// The delegate builder is created once here, so factory features and attributes set before
		// this point apply and later changes to the factory do not.
		this.delegate = factory.delegate.newDocumentBuilder();
	}

	@Override
	public Document parse(InputSource is) throws IOException, SAXException {
		// The base class's other parse overloads build an InputSource and land here, so every
		// parsed document is wrapped.
		return factory.wrapDocument(delegate.parse(is));
	}

	@Override
	public boolean isNamespaceAware() {
		return delegate.isNamespaceAware();
	}

	@Override
	public boolean isValidating() {
		return delegate.isValidating();
	}

	@Override
	public void setEntityResolver(EntityResolver er) {
		delegate.setEntityResolver(er);
	}

	@Override
	public void setErrorHandler(ErrorHandler eh) {
		delegate.setErrorHandler(eh);
	}

	@Override
	public Document newDocument() {
		return factory.wrapDocument(delegate.newDocument());
	}

	@Override
	public DOMImplementation getDOMImplementation() {
		return delegate.getDOMImplementation();
	}
}
