/*
 * Guava predicate that accepts any non-empty bundle id; a null argument throws
 * NullPointerException from isEmpty.
 */
package com.torlelin.device;

import com.google.common.base.Predicate;

class NonEmptyPredicate implements Predicate<String>{
        final AbstractIosDevice device;

        NonEmptyPredicate(AbstractIosDevice device) {
            this.device = device;
        }

        @Override
        public boolean apply(String bundleId) {
            return !bundleId.isEmpty();
        }
    }
