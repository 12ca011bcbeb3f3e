/*
 * Plain variant in which one lock serves both reads and writes, with syncEnabled set to false.
 */
package com.torlelin.utils;

class PlainMapWithCollection<K,V> extends MapWithCollection<K,V> {

    PlainMapWithCollection(CollectionFactory<V> collectionFactory) {
        super(collectionFactory, new SingleLockReadWriteLock(),false);
    }
}
