/*
 * Attr that forwards each call to a wrapped delegate and registers itself with the NodeMapper, so
 * later mapping of that delegate yields this wrapper.
 */
package com.torlelin.dom.wrapper;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.TypeInfo;

public abstract class WrappingAttr extends NodeWrapperBase implements Attr {
	private final Attr delegate;
	final WrappingDocumentBuilderFactory factory;

	protected WrappingAttr(WrappingDocumentBuilderFactory factory, Attr delegate, NodeMapper mapper) {
		super(delegate, mapper);
		this.factory = factory;
		this.delegate = delegate;
		// Runs after the base constructor so the mapper gets a fully built wrapper.
		mapper.register(delegate, this);
	}

	@Override
	public String getName() {
		return delegate.getName();
	}

	@Override
	public boolean getSpecified() {
		return delegate.getSpecified();
	}

	@Override
	public String getValue() {
		return delegate.getValue();
	}

	@Override
	public void setValue(String value) {
		delegate.setValue(value);
	}

	@Override
	public Element getOwnerElement() {
		// The owner element goes through mapper.wrapNode so callers get the wrapping Element
		// rather than the delegate's.
		return (Element)mapper.wrapNode(delegate.getOwnerElement());
	}

	@Override
	public TypeInfo getSchemaTypeInfo() {
		return delegate.getSchemaTypeInfo();
	}

	@Override
	public boolean isId() {
		return delegate.isId();
	}
}
