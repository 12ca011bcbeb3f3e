/*
 * Synchronized variant on a ReentrantReadWriteLock, with syncEnabled true so that derived and
 * rebuilt maps keep this variant.
 */
package com.torlelin.utils;

import java.util.concurrent.locks.ReentrantReadWriteLock;

class ReentrantMapWithCollection<K,V> extends MapWithCollection<K,V> {

    ReentrantMapWithCollection(CollectionFactory<V> collectionFactory) {
        super(collectionFactory,new ReentrantReadWriteLock(),true);
    }
}
