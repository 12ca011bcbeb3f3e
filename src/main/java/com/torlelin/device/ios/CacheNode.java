/*
 * Provides one node of the doubly linked list that MruHashCache rewires to keep its
 * most-recently-used order, holding a key, its data and prev/next links.
 */
package com.torlelin.device.ios;

import com.torlelin.k.util.Asserts;

class CacheNode<K, T> {
	private K key;
	private T data;
	private CacheNode<K, T> prev = null, next = null;

	CacheNode(K key, T data) {
		this.key = key;
		this.data = data;
	}

	public K getKey() {
		return key;
	}

	/**
	 * Puts this node after p and clears its next link, so it becomes the end of the chain. p may
	 * be null for the first node; passing this node itself fails the assertion.
	 */
	void linkAfter(CacheNode<K, T> p) {
		CacheNode<K, T> t = this;
		Asserts.checkTrue(t != p, "", null);
		t.prev = p;
		if (p != null) {
			p.next = t;
		}
		t.next = null;
	}

	void unlink() {
		CacheNode<K, T> t = this;
		if (t.next != null) {
			t.next.prev = t.prev;
		}
		if (t.prev != null) {
			t.prev.next = t.next;
		}
	}

	/**
	 * Cuts this node off on both sides and returns its former next node, with that node's prev
	 * cleared. The cache uses this to move its tail forward.
	 */
	CacheNode<K, T> detachNext() {
		CacheNode<K, T> t = this, p;
		if ((p = t.next) != null) {
			p.prev = null;
		}
		t.prev = null;
		t.next = null;
		return p;
	}

	T getData() {
		return data;
	}
}
