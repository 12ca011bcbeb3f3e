/*
 * Guava predicate that accepts every input, including null, so a filter that uses it keeps all
 * elements.
 */
package com.torlelin.lcmt.ui.field;

import com.google.common.base.Predicate;

import javax.annotation.Nullable;

class AcceptAllPredicate implements Predicate {
	final FormField formField;
	
	AcceptAllPredicate(FormField formField) { 
		this.formField = formField;
	}
	
	@Override
	public boolean apply(@Nullable Object input) {
		return true;
	}
	
}
