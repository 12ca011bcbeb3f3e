/*
 * Holds a mutable int tied to an IosDevice owner; it starts at zero or at the given value, and add
 * returns the new total, so value 3 with add(2) returns 5.
 */
package com.torlelin.image.agent.appiphone;

public class Counter {

    int value;
    final IosDevice owner;

    public Counter(IosDevice owner) {
        this.owner = owner;
    }

    public Counter(IosDevice owner, int value) {
        this.owner = owner;
        this.value = value;
    }

    public int get() {
        return value;
    }

    public int add(int i) {
        this.value += i;
        return this.value;
    }


}
