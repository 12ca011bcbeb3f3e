/*
 * Wraps a StringCallable as an ObjectCallable so TimedExecution.timeString can time it through
 * timeInternal.
 */
package com.torlelin.k.util;

final class StringCallableAdapter implements ObjectCallable {
	final StringCallable callable;

	StringCallableAdapter(StringCallable callable) {this.callable = callable;}
	public String getAsString() {return callable.getAsString();}

	@Override
	public Object call() {
		return getAsString();
	}
}
