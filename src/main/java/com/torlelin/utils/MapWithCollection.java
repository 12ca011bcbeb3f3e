/*
 * Keeps a multimap in which each key owns a collection built by a supplied CollectionFactory. The
 * keys sit in a LinkedHashMap, so they iterate in first-insertion order. Every public instance
 * operation runs under a ReadWriteLock chosen by the subclass: createSynchronized uses a
 * ReentrantReadWriteLock, and createPlain uses one lock for both reads and writes. Bulk merge and
 * bulk removal first copy the other map under its read lock, then change this map under its write
 * lock. Conversions to arrays-per-key maps and to JSON skip empty collections, and an optional
 * boolean JSON property records which variant fromJsonString should rebuild.
 */
package com.torlelin.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import com.torlelin.logging.AbstractLambdaLogger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses only choose the lock and the syncEnabled flag. A key can map to an empty collection,
 * because addAll with an empty argument still allocates one, so readers test for emptiness rather
 * than mere presence.
 */
public abstract class MapWithCollection<K,V> {

    // Thrown by a transform function to leave the current key or value out of the result
    public static class OmitItException extends RuntimeException {

    }

    private static final Lazy<AbstractLambdaLogger> loggerHolder = new Lazy<>(() -> AbstractLambdaLogger.getLogger(MapWithCollection.class));

    /**
     * Entries are created lazily by add, addAll and merges. They are dropped only by remove,
     * removeAll and removal merges, and the merges drop a key only once its collection is empty.
     */
    private final Map<K, Collection<V>> map;
    private final CollectionFactory<V> allocator;
    private final ReadWriteLock lock;
    /**
     * Copied into maps built by transform so they keep the same variant, and written as the JSON
     * marker by toJsonWithSyncProperty.
     */
    private final boolean syncEnabled;

    public static <K1, V1> MapWithCollection<K1, V1> createSynchronized(CollectionFactory<V1> collectionFactory) {
        return new ReentrantMapWithCollection<>(collectionFactory);
    }

    public static <K1, V1> MapWithCollection<K1, V1> createPlain(CollectionFactory<V1> collectionFactory) {
        return new PlainMapWithCollection<>(collectionFactory);
    }

    protected MapWithCollection(CollectionFactory<V> collectionFactory, ReadWriteLock lock, boolean syncEnabled) {
        this.allocator = collectionFactory;
        this.map = new LinkedHashMap<>();
        this.lock = lock;
        this.syncEnabled = syncEnabled;
    }

    /**
     * Allocates the key's collection on first use, then returns whatever that collection's add
     * reports. With a set-like factory, adding a duplicate returns false and leaves the map
     * unchanged.
     */
    public boolean add(K key, V value) {
        try {
            lock.writeLock().lock();
            Collection<V> collection = map.get(key);
            if (collection == null) {
                collection = allocator.allocateCollection();
                map.put(key, collection);
            }
            return collection.add(value);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Allocates lazily in the same way as add, and the key is created even when value is empty,
     * which leaves an empty collection behind.
     */
    public boolean addAll(K key, Collection<? extends V> value) {
        try {
            lock.writeLock().lock();
            Collection<V> collection = map.get(key);
            if (collection == null) {
                collection = allocator.allocateCollection();
                map.put(key, collection);
            }
            return collection.addAll(value);
        } finally {
            lock.writeLock().unlock();
        }
    }
    

    /**
     * Copies the other's entries into a plain map while holding the other's read lock.
     */
    private MapWithCollection<K, V> copyUnderReadLock(MapWithCollection<? extends K, ? extends V> other) {
        // Built with this map's allocator, so the other map's values are regrouped into this map's
        // collection type. No other thread can see the snapshot yet, so its own lock is not taken.
        MapWithCollection<K, V> snapshot = MapWithCollection.createPlain(allocator);
        other.lock.readLock().lock();
        try {
            snapshot.addEntriesFrom(other);
        }finally{
            other.lock.readLock().unlock();
        }
        return snapshot;
    }

    /**
     * Copies the other's entries under its read lock, then merges the copy under this map's write
     * lock; the two locks are never held together, so passing the same instance also works.
     */
    public boolean addAllFrom(MapWithCollection<? extends K, ? extends V> other) {
        if(other == null)
            return false;
        
        MapWithCollection<K, V> snapshot = copyUnderReadLock(other);
        lock.writeLock().lock();
        try{
            return addEntriesFrom(snapshot);
        }finally{
            lock.writeLock().unlock();
        }
      
        
    }

    /**
     * Merges every non-empty source collection into this map, allocating any missing keys; the
     * caller must hold this map's write lock or own the map alone. The non-short-circuit & keeps
     * merging after a false result. For example, merging {a=[1], b=[2]} into a set-backed map that
     * already holds b=[2] returns false but still adds a=[1].
     */
    private <K1 extends K, V1 extends V> boolean addEntriesFrom( MapWithCollection<K1, V1> collection) {
        
        boolean result = true;

        for(Map.Entry<K1, Collection<V1>> entry : collection.map.entrySet()) {
            Collection<V1> list = entry.getValue();
            if(list.isEmpty())
                continue;

            K1 key = entry.getKey();
            Collection<V> orig = this.map.get(key);
            if(orig == null) {
                orig = this.allocator.allocateCollection();
                this.map.put(key,orig);
            }
            result = result & orig.addAll(list);
        }
        return result;    
    }

    /**
     * Returns true only when the value was present. If that removal leaves the key's collection
     * empty, the key is deleted, so it disappears from iteration and from JSON output.
     */
    public boolean remove(K key, V value) {
        try {
            lock.writeLock().lock();
            Collection<V> collection = map.get(key);
            if (collection != null) {
                if (collection.remove(value)) {
                    if (collection.isEmpty()) {
                        map.remove(key);
                    }
                    return true;
                } else {
                    return false;
                }
            }
            return false;
        } finally {
            lock.writeLock().unlock();
        }

    }

    /**
     * Keys with empty collections are passed to the consumer too. getValues takes the read lock
     * again while this method already holds it, so the lock must let the holding thread re-enter,
     * which ReentrantReadWriteLock does.
     */
    public void forEachEntry(BiConsumer<K, Collection<V>> consumer) {
        try {
            lock.readLock().lock();
            for (K k : map.keySet()) {
                consumer.accept(k, getValues(k));
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Walks a copy of the key's collection while the read lock is still held. On a synchronized
     * map the consumer must not call write methods on this map, because a ReentrantReadWriteLock
     * read lock cannot be upgraded to the write lock.
     */
    public void forEachValue(K key, Consumer<? super V> consumer) {
        try {
            lock.readLock().lock();
            Collection<V> collection = map.get(key);
            if (collection != null) {
                ArrayList<V> copy = new ArrayList<V>(collection);
                for(V val : copy)
                {
                    consumer.accept(val);
                }
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    public Stream<V> streamValues(K key) {
        try {
            lock.readLock().lock();
            // A missing key yields an empty stream rather than null.
            return map.getOrDefault(key, Collections.emptySet()).stream();
        } finally {
            lock.readLock().unlock();
        }

    }

    public Collection<V> getValues(K key) {
        try {
            lock.readLock().lock();
            Collection<V> coll = map.get(key);
            // Returns a read-only view of the stored collection, not a copy, so later writes to
            // this key show through it. A missing key gives an immutable empty set.
            return coll == null ? Collections.emptySet() : Collections.unmodifiableCollection(coll);
        } finally {
            lock.readLock().unlock();
        }
    }

    public boolean containsKey(K key) {
        try {
            lock.readLock().lock();
            Collection<V> values = map.get(key);
            return values != null && !values.isEmpty();
        } finally {
            lock.readLock().unlock();
        }
    }

    public boolean containsValue(K key, V value) {
        try {
            lock.readLock().lock();
            Collection<V> values = map.get(key);
            return values != null && values.contains(value);
        } finally {
            lock.readLock().unlock();
        }
    }

    public boolean isEmpty(K key) {
        try {
            lock.readLock().lock();
            Collection<V> coll = map.get(key);
            return coll == null ? true : coll.isEmpty();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns the detached collection that was stored, or null when the key is absent, unlike
     * getValues, which returns an empty set.
     */
    public Collection<V> removeAll(K key) {
        try {
            lock.writeLock().lock();
            return map.remove(key);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Follows the same snapshot-then-write-lock order as addAllFrom, and a null argument returns
     * false.
     */
    public boolean removeAllFrom(MapWithCollection<? extends K, ? extends V> other) {
        if(other == null)
            return false;
        
        MapWithCollection<K, V> snapshot = copyUnderReadLock(other);
        lock.writeLock().lock();
        try{
            return removeEntriesFrom(snapshot);
        }finally{
            lock.writeLock().unlock();
        }
      
    }

    /**
     * Removes each non-empty source collection's values from this map's collection under the same
     * key and deletes any key that ends up empty. The result becomes false if such a key is
     * missing here or removeAll changed nothing, but processing continues. For example, removing
     * {a=[1], c=[3]} from {a=[1,2]} leaves {a=[2]} and returns false, because c is absent.
     */
    private <K1 extends K, V1 extends V> boolean removeEntriesFrom( MapWithCollection<K1, V1> collection) {
        
        boolean result = true;

        for(Map.Entry<K1, Collection<V1>> entry : collection.map.entrySet()) {
            Collection<V1> list = entry.getValue();
            if(list.isEmpty())
                continue;

            K1 key = entry.getKey();
            Collection<V> orig = this.map.get(key);
           
            if((orig == null) || (!orig.removeAll(list)))
            {
                result = false;
            }
            
            if((orig != null) && orig.isEmpty())
            {
                this.map.remove(key);
            }
            
        }
        return result;    
    }

    /**
     * Applies transformK once per non-empty key and transformV to each of that key's values. An
     * OmitItException from transformK drops the whole key, while one from transformV drops only
     * that value. Keys that map to the same new key merge, so sending both a=[1] and b=[2] to x
     * yields x=[1,2].
     */
    public <K1,V1> MapWithCollection<K1,V1> transform(Function<K, ? extends K1> transformK, Function<V, ? extends V1> transformV,CollectionFactory<V1> factory) {

        MapWithCollection<K1,V1> result = syncEnabled ? MapWithCollection.createSynchronized(factory) : MapWithCollection.createPlain(factory);

        BiConsumer<K , Collection<V>> transform = (key , value) -> {

            if(value.isEmpty())
                return;

            try{
                K1 newKey = transformK.apply(key);
                for(V v1 : value)
                {
                    try{
                        V1 newValue = transformV.apply(v1);
                        result.add(newKey,newValue);
                    }
                    catch (OmitItException e)
                    {

                    }
                }
            }
            catch (OmitItException e)
            {

            }
        };

        lock.readLock().lock();
        try{
            this.map.forEach(transform);
        }
        finally {
            lock.readLock().unlock();
        }

        return result;

    }

    /**
     * Returns a new LinkedHashMap in this map's key order that leaves out keys whose collections
     * are empty.
     */
    public Map<K, V[]> toArrayMap() {
        LinkedHashMap<K, V[]> result = new LinkedHashMap<>();
        BiConsumer<K, Collection<V>> consumer = (K key, Collection<V> v)->
        {
            if(!v.isEmpty())
            {
                result.put(key,(V[])v.stream().toArray());
            }
        };

        lock.readLock().lock();
        try
        {
            this.map.forEach(consumer);
            return result;
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    /**
     * Adds each array's elements under its key, in array order. A key with an empty array gets no
     * entry, because add is never called for it.
     */
    public static MapWithCollection<String,Object> fromMap(Map<String,Object[]> map, boolean sync,CollectionFactory<Object> factory)
    {
        MapWithCollection<String,Object> result = sync ? MapWithCollection.createSynchronized(factory) : MapWithCollection.createPlain(factory);

        for(Map.Entry<String, Object[]> element : map.entrySet())
        {

            for(Object val : element.getValue())
            {
                result.add(element.getKey(),val);
            }
        }
        return result;
    }

    /**
     * Each property value must be a JSONArray, whose elements are added in order; any other value
     * type fails the cast with ClassCastException.
     */
    public static MapWithCollection<String,Object> fromJson(JSONObject json, boolean sync, CollectionFactory<Object> factory)
    {
        MapWithCollection<String,Object> result = sync ? MapWithCollection.createSynchronized(factory) : MapWithCollection.createPlain(factory);

        Iterator<String> iterator = json.keys();
        while(iterator.hasNext())
        {
            String key = iterator.next();

            JSONArray valuesObject = (JSONArray) json.get(key);
            for(int i = 0;i < valuesObject.length();i++)
            {
                result.add(key,valuesObject.get(i));
            }
        }
        return result;
    }

    @Override
    public String toString()
    {
        // Emits no sync marker. fromJsonString reads that marker with getBoolean, which throws
        // when it is absent, so only toJsonWithSyncProperty output suits that method.
        return toJsonString(false);
    }

    private static final String SYNC_PROPERTY_NAME_KEY = "__SYNC_PROPERTY_NAME__";

    /**
     * Each non-empty collection becomes a JSON array under key.toString(). Two keys with equal
     * string forms share one property, and the later key in iteration order wins.
     */
    private String toJsonString(boolean useSyncProperty)
    {
        JSONObject obj = new JSONObject();
        BiConsumer<K, Collection<V>> consumer = (K key, Collection<V> v)->
        {
            if(!v.isEmpty())
            {
                obj.put(key.toString(), v.stream().toArray());
            }
        };
        if(useSyncProperty)
        {
            obj.put(SYNC_PROPERTY_NAME_KEY,syncEnabled);
        }
        lock.readLock().lock();
        try
        {
            this.map.forEach(consumer);
            return obj.toString();
        }
        finally
        {
            lock.readLock().unlock();
        }

    }

    public String toJsonWithSyncProperty()
    {
        return toJsonString(true);
    }

    public static MapWithCollection<String,Object> fromJsonString(String jsonString,CollectionFactory<Object> factory)
    {
        JSONObject json = new JSONObject(jsonString);
        Iterator<String> iterator = json.keys();

        // The marker must be present and boolean, or getBoolean throws, and its value decides
        // which variant is built.
        boolean sync = json.getBoolean(SYNC_PROPERTY_NAME_KEY);
        MapWithCollection<String,Object> result = sync ? MapWithCollection.createSynchronized(factory) : MapWithCollection.createPlain(factory);

        while(iterator.hasNext())
        {
            String key = iterator.next();
            // The marker is skipped so it is not stored as data. Every other property value, as
            // returned by json.get, is added under its key with a single add call.
            if(SYNC_PROPERTY_NAME_KEY.contentEquals(key))
            {
                continue;
            }
            result.add(key,json.get(key));
        }
        return result;
    }

    private static AbstractLambdaLogger getLogger()
    {
        return loggerHolder.get();
    }
}
