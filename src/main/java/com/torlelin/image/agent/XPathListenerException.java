/*
 * Unchecked exception that carries a LocatorInfo in its public listener field.
 */
package com.torlelin.image.agent;

class XPathListenerException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	public LocatorInfo listener = null;
}
