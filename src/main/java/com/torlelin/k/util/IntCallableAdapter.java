/*
 * Wraps an IntCallable as an ObjectCallable, boxing its int to an Integer, for
 * TimedExecution.timeInt.
 */
package com.torlelin.k.util;

final class IntCallableAdapter implements ObjectCallable {
	final IntCallable callable;

	IntCallableAdapter(IntCallable callable) {this.callable = callable;}
	public Integer getAsInteger() {return callable.getAsInt();}

	@Override
	public Object call() {
		return getAsInteger();
	}
}
