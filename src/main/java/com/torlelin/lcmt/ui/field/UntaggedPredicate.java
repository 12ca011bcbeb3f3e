/*
 * The completion filter for TagField. It accepts a candidate only when that candidate is not a key
 * in the tag map.
 */
package com.torlelin.lcmt.ui.field;

import com.google.common.base.Predicate;

import javax.annotation.Nullable;

class UntaggedPredicate implements Predicate {

  final TagField owner;

  UntaggedPredicate(final TagField tagField) {
    owner = tagField;
  }

  @Override
  public boolean apply(@Nullable final Object candidate) {
    return !owner.tagsMap.containsKey(candidate);
  }

}
