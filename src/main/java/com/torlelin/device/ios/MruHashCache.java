/*
 * Keeps chunk stores in a capacity-bounded map plus a linked list that runs from the least
 * recently used tail to the most recently used head. get and put move the touched node to the
 * head. Inserting into a full cache evicts from the tail, notifies the listener and the store, and
 * keeps a soft reference so get can still return the entry until it is collected. Each cache
 * starts a capacity adjuster thread, and reset hands the old map to a deleter thread.
 */
package com.torlelin.device.ios;

import com.torlelin.logging.STLogger;
import com.torlelin.k.util.Asserts;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.tuple.Pair;

class MruHashCache<K extends Chunk, T extends ChunkStore> {

	static final STLogger log = STLogger.forClass(MruHashCache.class).scoped("valeria");

	private HashMap<K, CacheNode<K, T>> nodeMap;
	/**
	 * Holds evicted entries only. The whole map is cleared once it grows past the current
	 * capacity.
	 */
	private Map<K, Reference<T>> softRefs = new HashMap<>();
	private CacheNode<K, T> head, tail;
	AtomicInteger capacity;
	/**
	 * Raised through addSize and lowered by each evicted store's size; initialize sets it back to
	 * 0.
	 */
	AtomicLong totalSize;
	private final double loadFactor = 0.9;
	AtomicBoolean clearing = new AtomicBoolean(false);
	ReentrantLock lock = new ReentrantLock(false);
	private ChunkHandler evictionListener = null;

	final int maxSize;
	
	/**
	 * The adjuster thread receives a quarter of validityPeriod, for example 60000 becomes 15000
	 * through the shift by 2. It runs as a minimum-priority daemon. initialSize must be positive.
	 */
	public MruHashCache(int initialSize, long validityPeriod) {
		maxSize = initialSize;
		long period = validityPeriod >> 2;
		Asserts.checkTrue(maxSize > 0, "", null);
		initialize(initialSize);
		Thread updateCacheCapacity = new CacheCapacityAdjuster(this, "MRU Cache Capacity Updater", period);
		updateCacheCapacity.setPriority(Thread.MIN_PRIORITY);
		updateCacheCapacity.setDaemon(true);
		updateCacheCapacity.start();
	}

	/**
	 * A hit on a node other than the head moves it to the head. A miss falls back to the soft
	 * reference of an evicted entry, which may already be null. Entries found this way are not put
	 * back into the list.
	 */
	public synchronized T get(K key) {
		lock.lock();
		try {
			CacheNode<K, T> present = nodeMap.get(key);
			if (null != present) {
				if (present != head) {
					unlinkNode(present);
					present.linkAfter(head);
					head = present;
				}
				return present.getData();
			}
			Reference<T> softRef = softRefs.get(key);
			if (null != softRef) {
				return softRef.get();
			}
			return null;
		} finally {
			lock.unlock();
		}
	}

	public synchronized Pair<T, Boolean> put(K key, T data) {
		lock.lock();
		try {
			CacheNode<K, T> present = nodeMap.get(key);
			// An existing key keeps its old data. The new value is ignored, and the pair holds the
			// stored data with true.
			if (null != present) {
				if (present != head) {
					unlinkNode(present);
					present.linkAfter(head);
					head = present;
					log.debug("Forwarding node " + key);
				}
				return Pair.of(present.getData(), true);
			}

			CacheNode<K, T> newNode = new CacheNode<>(key, data);
			Pair<T, Boolean> result = Pair.of(data, false);
			// Evicts from the tail until there is room. With capacity 3 and three live nodes, one
			// node goes, leaving three after the insert.
			if (size() == 0) {
				tail = newNode;
			} else
				while (size() >= capacity.get())
					evictNode(tail);
			newNode.linkAfter(head);
			head = newNode;
			nodeMap.put(key, newNode);
			return result;
		} finally {
			lock.unlock();
		}
	}

	public int size() {
		lock.lock();
		try {
			return nodeMap.size();
		} finally {
			lock.unlock();
		}
	}

	public void addSize(int length) {
		totalSize.addAndGet(length);
	}

	public int getCapacity() {
		return capacity.get();
	}

	/**
	 * Swaps in an empty structure at maxSize capacity and passes the old node map to a
	 * low-priority daemon ChunkDeleter. Soft references from earlier evictions are kept.
	 */
	public void reset() {
		lock.lock();
		try {
			HashMap<K, CacheNode<K, T>> deletedMap = nodeMap;
			initialize(maxSize);
			Thread handleDelete = new ChunkDeleter(this, "MRUHashCache_DeleteAllTempFiles", deletedMap);
			handleDelete.setDaemon(true);
			handleDelete.setPriority(Thread.MIN_PRIORITY);
			handleDelete.start();
		} finally {
			lock.unlock();
		}
	}

	private void initialize(int defaultCacheSize) {
		tail = head = null;
		capacity = new AtomicInteger(defaultCacheSize);
		nodeMap = new HashMap<K, CacheNode<K, T>>(defaultCacheSize);
		totalSize = new AtomicLong(0);
	}

	public long getTotalSize() {
		return totalSize.get();
	}

	public void clear() {
		this.clearing.set(true);
		reset();
	}

	public void setEvictionListener(ChunkHandler evictionListener) {
		this.evictionListener = evictionListener;
	}

	public synchronized void notifyEvicted(K key) {
		if (null != evictionListener)
			evictionListener.handle(key);
	}
	
	public synchronized void flush() {
	}
	
	/**
	 * Removing the tail moves the tail to its next node. Any other node is simply spliced out.
	 */
	private synchronized void unlinkNode(CacheNode<K, T> node) {
		if (tail == node)
			tail = node.detachNext();
		else
			node.unlink();
	}
	/**
	 * The node first leaves the list and the map. Then its size is subtracted, the listener and
	 * the store's own handle are called, and a soft reference is stored.
	 */
	private synchronized void evictNode(CacheNode<K, T> tail) {
		unlinkNode(tail);
		nodeMap.remove(tail.getKey());
		if (null != tail) {
			if (null != tail.getData())
				totalSize.addAndGet(-tail.getData().getSize());
			notifyEvicted(tail.getKey());
			tail.getData().handle(tail.getKey());
			if (softRefs.size() > capacity.get())
				softRefs.clear();
			softRefs.put(tail.getKey(), new SoftReference<T>(tail.getData()));
		}
	}

}
