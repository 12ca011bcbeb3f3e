package com.torlelin.utils;

import com.torlelin.k.util.Asserts;

import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * A tree of string parts that can be filled in from other threads; the root's toString joins the
 * leaves in the order they were added.
 */
public class StringHolder {
    protected static Logger log = Logger.getLogger(StringHolder.class);
    private Vector<StringHolder> children = null; // all the immediate children
    // of this object
    private String value = null; // the value directly stored for this object
    private String defaultValue = null; // the default value for this object
    private StringHolder parent; // the parent of this object
    /**
     * Counts children added but not yet set; awaitChildren blocks until it reaches zero.
     */
    private int pendingCount = 0; // the number of children that have not been
    // assigned a value
    private int fromIndex = -1; // -1 means from the beginning of the string
    // value
    private int toIndex = -1; // -1 means to the end of the string value
    private boolean waiting = false; // true when the thread that created this
    // object is in wait()

    /**
     * Create an empty string holder.
     */
    public StringHolder() {
        parent = null;
        defaultValue = null;
    }

    /**
     * Create a new StringHolder child from a parent. This is only called from
     * addChild().
     *
     * @param parent
     * @param defaultValue
     */
    private StringHolder(StringHolder parent, String defaultValue) {
        this.parent = parent;
        this.defaultValue = defaultValue;
    }

    /**
     * Adds a new child with the given default string.
     *
     * @param defaultValue
     * @return the child that was created
     */
    synchronized public StringHolder addChild(String defaultValue) {
        if (children == null) {
            // A node holds either a direct value or children, never both.
            Asserts.checkNull(value,
                    "Should not assign a vector of StringHolder "
                            + "when str has been assigned", log);
            // Starts with room for a single child; the vector grows as needed.
            children = new Vector<StringHolder>(1);
        }
        StringHolder child = new StringHolder(this, defaultValue);
        children.add(child);
        ++pendingCount;

        return child;
    }

    /**
     * Waits for all of the children to complete - those are the instances
     * created with the addChild method.
     */
    synchronized public void awaitChildren() {

        // default, there are no impending children
        if (pendingCount == 0)
            return;

        // if there are pending children, wait() until they are are complete
        waiting = true;
        try {
            // A single wait with no loop; it returns once on notify or interruption, even if
            // children are still pending.
            wait();
        } catch (InterruptedException e) {
            // log the interruption because we don't expect such things
            log.error("StringHolder was interrupted from waiting", e);
        }
    }

    public void append(String strVal) {
        // Adding and setting in one step means the pending count goes up and then straight back
        // down.
        addChild((String) null).set(strVal);
    }

    public void append(String strVal, int fromIndex) {
        append(strVal, fromIndex, strVal.length());
    }

    public void append(String strVal, int fromIndex, int toIndex) {
        Asserts.checkTrue(fromIndex >= 0, "The beginning index must be non-negative", log);
        // toIndex must be positive, so a 0 end falls back to the whole value when rendering.
        Asserts.checkTrue(toIndex > 0, "The ending index must be positive", log);
        StringHolder child = addChild((String) null);
        child.set(strVal);
        child.fromIndex = fromIndex;
        child.toIndex = toIndex;
    }


    /*
     * Assign this object a value and notify the parent object if there is one.
     */
    public void set(String str) {
        // Setting one child twice decrements the parent's count twice.
        Asserts.checkNotNull(str, "You may not assign a null string", log);
        Asserts.checkNull(children, "Should not assign a string "
                + "when strs != null", log);
        value = str;
        if (parent != null)
            parent.childCompleted();
    }

    /*
     * Decrease the counter for the pending children. If we are waiting - i.e.
     * the creator thread for this object is in the wait method, now we can
     * notify.
     */
    synchronized private void childCompleted() {
        --pendingCount;

        if (waiting && pendingCount == 0) {
            // Notifies only once the waiter is registered and the last pending child completes.
            notify();
            waiting = false;
        }
    }

    /*
     * Get the Hirarchial node as a string if it is a leaf then return the value
     * of this leaf, (same as if we had used get() get the chiled concatenate
     * each as a sting and return it for the root.)
     */
    @Override
    public String toString() {

        // if there are no children then this is a leaf,
        // the value equals null if nothing was set and the default is null
        if (children == null) {
            // in this case we fix the index since we have all the information
            if (value == null) {
                // An unset leaf yields its default, which may be null.
                return defaultValue;
            }
            if (fromIndex >= 0 && toIndex > 0)
                return value.substring(fromIndex, toIndex);
            return value;
        }

        // otherwise we need to look through all of our children and append
        // everything
        StringBuffer buf = new StringBuffer();
        appendTo(buf);
        return buf.toString();
    }

    /*
     * Help method to add items to our string recursively.
     */
    private void appendTo(StringBuffer buf) {

        // just look through and append, recursion is used here
        for (StringHolder child : children) {
            if (child.children == null) {
                if (child.value == null) {
                    // A null default is appended as the text "null".
                    buf.append(child.defaultValue);
                } else {
                    // Example: value "hello", from 1, to 3 appends "el".
                    if (child.fromIndex >= 0 && child.toIndex > 0)
                        buf.append(child.value, child.fromIndex, child.toIndex);
                    else
                        buf.append(child.value);
                }
            } else {
                child.appendTo(buf);
            }
        }
    }

}
