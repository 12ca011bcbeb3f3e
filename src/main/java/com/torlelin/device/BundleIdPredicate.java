/*
 * Guava predicate that accepts an app whose bundle identifier occurs in the bundleIds string.
 */
package com.torlelin.device;

import com.torlelin.imagestudio.app.AppItem;
import com.google.common.base.Predicate;

class BundleIdPredicate implements Predicate<AppItem> {
    final AbstractIosDevice device;
    final String bundleIds;

    BundleIdPredicate(AbstractIosDevice device, String bundleIds) {
        this.device = device;
        this.bundleIds = bundleIds;
    }

    public boolean matchesBundle(AppItem bundle) {
        // bundleIds is one String, so contains is a substring test, e.g. "com.a" matches inside
        // "com.a.b,com.c"; a null bundleIds matches no app.
        return bundleIds != null && bundleIds.contains(bundle.getBundleIdentifier());
    }

    @Override
    public boolean apply(AppItem bundle) {
        return matchesBundle(bundle);
    }
}
