/*
 * Wraps a StringCallable as an ObjectCallable for TimedExecution.timeStringNamed, which times it
 * through timeInternal.
 */
package com.torlelin.k.util;

final class StringCallableAdapterAlt implements ObjectCallable {
	final StringCallable callable;

	StringCallableAdapterAlt(StringCallable callable) {this.callable = callable;}
	public String getAsString() {return callable.getAsString();}

	@Override
	public Object call() {
		return getAsString();
	}
}
