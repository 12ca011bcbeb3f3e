/*
 * Wraps an IntCallable as an ObjectCallable, boxing its int to an Integer, for
 * TimedExecution.timeIntNamed.
 */
package com.torlelin.k.util;

final class IntCallableAdapterAlt implements ObjectCallable {
	final IntCallable callable;

	IntCallableAdapterAlt(IntCallable callable) {this.callable = callable;}
	public Integer getAsInteger() {return callable.getAsInt();}

	@Override
	public Object call() {
		return getAsInteger();
	}
}
