/*
 * Generates every subset of exactly n elements from a list of at most 12, keeping the list's
 * element order inside each set. Results for each n are built recursively from smaller sub-lists
 * and cached per instance.
 */
package com.torlelin.image.xpath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class Permutations<E> {

	/**
	 * The cap bounds the work; with 12 elements, n=6 alone gives 924 sets.
	 */
	private static final int MAX_SIZE = 12;
	private List<E> _items;
	public int size;
	/**
	 * Caches results per n; a cached list is returned as the same object, so changes a caller
	 * makes to it show up in later calls.
	 */
	private Map<Integer, List<LinkedHashSet<E>>> map = new HashMap<Integer, List<LinkedHashSet<E>>>();

	public Permutations(List<E> _items) {
		this._items = _items;
		this.size = _items.size();
		if (this.size > MAX_SIZE) {
			throw new RuntimeException("List with more then " + MAX_SIZE + " elements is too long...");
		}
	}

	public List<LinkedHashSet<E>> combinations(int n) {
		// Valid n runs from 1 to size, so an empty list accepts no n at all.
		if (n < 1 || n > this.size) {
			throw new IndexOutOfBoundsException("Can only generate permutations for a count between 1 to " + this.size);
		}
		if (map.containsKey(n)) {
			return map.get(n);
		}
		List<LinkedHashSet<E>> results = new ArrayList<LinkedHashSet<E>>();
		if (n == this.size) {
			results.add(new LinkedHashSet<E>(_items));
		} else if (n == 1) {
			for (int i = 0; i < this.size; i++) {
				LinkedHashSet<E> singleSet = new LinkedHashSet<E>();
				singleSet.add(this._items.get(i));
				results.add(singleSet);
			}
		} else {
			results = new ArrayList<LinkedHashSet<E>>();
			// combine each element with the (n-1)-combinations of the elements after it
			for (int i = 0; i <= this.size - n; i++) {
				ArrayList<E> cloned = new ArrayList<E>(this._items);
				// Removing from index i down to 0 leaves only the elements after position i, so no
				// subset is produced twice.
				for (int j = i; j >= 0; j--) {
					cloned.remove(j);
				}
				Permutations<E> subPermutation = new Permutations<E>(cloned);
				for (LinkedHashSet<E> subset : subPermutation.combinations(n - 1)) {
					LinkedHashSet<E> curSet = new LinkedHashSet<E>();
					curSet.add(this._items.get(i));
					// Duplicate elements in the list collapse inside a LinkedHashSet, so such a
					// set can hold fewer than n elements.
					curSet.addAll(subset);
					results.add(curSet);
				}
			}

		}
		map.put(n, results);
		return map.get(n);
	}
}
