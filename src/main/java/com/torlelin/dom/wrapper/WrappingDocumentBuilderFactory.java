/*
 * DocumentBuilderFactory that forwards attributes and features to a delegate factory and returns
 * WrappingDocumentBuilder instances; subclasses define wrapDocument, which the builders call on
 * each new or parsed document.
 */
package com.torlelin.dom.wrapper;

import com.torlelin.logging.AbstractLambdaLogger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public abstract class WrappingDocumentBuilderFactory extends DocumentBuilderFactory {
	static final AbstractLambdaLogger LOG = AbstractLambdaLogger.getLogger(WrappingDocumentBuilderFactory.class);

	final DocumentBuilderFactory delegate;

	protected abstract Document wrapDocument(Document delegate);

	public WrappingDocumentBuilderFactory(DocumentBuilderFactory delegate) {
		this.delegate = delegate;
	}

	@Override
	public DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		// Each call makes a new builder, which creates its own delegate builder from the current
		// delegate settings.
		return new WrappingDocumentBuilder(this);
	}

	@Override
	public void setAttribute(String name, Object value){
		delegate.setAttribute(name, value);
	}

	@Override
	public Object getAttribute(String name){
		return delegate.getAttribute(name);
	}

	@Override
	public void setFeature(String name, boolean value) throws ParserConfigurationException{
		delegate.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name) throws ParserConfigurationException{
		return delegate.getFeature(name);
	}
}
