/*
 * Adapts a ValueResolver to StringCallable. Each getAsString call resolves the stored attribute on
 * the stored device again, so no value is cached between calls.
 */
package com.torlelin.device;

import com.torlelin.k.util.StringCallable;

final class ResolvedValueSupplier implements StringCallable {

	final ValueResolver resolver;
	final Device device;
	final String attribute;

	ResolvedValueSupplier(ValueResolver resolver, Device device, String attribute) {
		this.resolver = resolver;
		this.device = device;
		this.attribute = attribute;
	}

	@Override
	public String getAsString() {
		return resolver.resolveValue(device, attribute);
	}
}
