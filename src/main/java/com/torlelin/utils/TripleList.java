/*
 * ArrayList of mutable triples, with helpers that add a triple from its three parts and that
 * project one position of every entry into a separate Vector.
 */
package com.torlelin.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.lang3.tuple.MutableTriple;

public class TripleList<A, B, C> extends ArrayList<MutableTriple<A, B, C>> {
    private static final long serialVersionUID = -5807627994380913505L;

    /**
     * Each projection builds a new Vector in list order, so later additions to the list do not
     * show in it; entries (1,x,a) and (2,y,b) give [1, 2] here.
     */
    public Vector<A> getFirstVector() {
        Vector<A> ret = new Vector<A>();
        for (Iterator<MutableTriple<A, B, C>> iterator = this.iterator(); iterator.hasNext();) {
            ret.add(iterator.next().getLeft());
        }
        return ret;
    }

    public Vector<B> getSecondVector() {
        Vector<B> ret = new Vector<B>();
        for (Iterator<MutableTriple<A, B, C>> iterator = this.iterator(); iterator.hasNext();) {
            ret.add(iterator.next().getMiddle());
        }
        return ret;
    }

    public Vector<C> getThirdVector() {
        Vector<C> ret = new Vector<C>();
        for (Iterator<MutableTriple<A, B, C>> iterator = this.iterator(); iterator.hasNext();) {
            ret.add(iterator.next().getRight());
        }
        return ret;
    }

    /**
     * Wraps the three values in a new MutableTriple and appends it at the end, so the projections
     * see it at the last index.
     */
    public void add(A a, B b, C c) {
        this.add(new MutableTriple<A, B, C>(a, b, c));

    }

}
