package com.torlelin.image.xpath;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * A namespace context that binds one prefix to one namespace URI, besides the standard xml and
 * xmlns prefixes.
 */
public class SimpleNamespaceContext implements NamespaceContext {

	private final String prefix;
	private final String namespaceURI;

	public SimpleNamespaceContext(String prefix, String namespaceURI) {
		this.prefix = prefix;
		this.namespaceURI = namespaceURI;
	}

	@Override
	public String getNamespaceURI(String p) {
		if (p == null) {
			throw new IllegalArgumentException("prefix is null");
		}
		if (p.equals(prefix)) {
			return namespaceURI;
		}
		if (XMLConstants.XML_NS_PREFIX.equals(p)) {
			return XMLConstants.XML_NS_URI;
		}
		if (XMLConstants.XMLNS_ATTRIBUTE.equals(p)) {
			return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
		}
		return XMLConstants.NULL_NS_URI;
	}

	@Override
	public String getPrefix(String uri) {
		if (uri == null) {
			throw new IllegalArgumentException("namespace URI is null");
		}
		if (uri.equals(namespaceURI)) {
			return prefix;
		}
		if (XMLConstants.XML_NS_URI.equals(uri)) {
			return XMLConstants.XML_NS_PREFIX;
		}
		if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(uri)) {
			return XMLConstants.XMLNS_ATTRIBUTE;
		}
		return null;
	}

	@Override
	public Iterator<String> getPrefixes(String uri) {
		String p = getPrefix(uri);
		return p == null ? Collections.<String>emptyIterator() : Collections.singletonList(p).iterator();
	}
}
