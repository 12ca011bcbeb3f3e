/*
 * Declares a callback that creates a fresh collection for values of type V.
 */
package com.torlelin.utils;

import java.util.Collection;

public interface CollectionFactory<V>
{
    Collection<V> allocateCollection();
}
