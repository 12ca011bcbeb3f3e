/*
 * Name filter that holds a caller-given array of names and returns that same array, uncopied.
 */
package com.torlelin.device.dump;

final class ArrayNameFilter
        extends  SpecificNameFilter  {

    private final String[] names;

    ArrayNameFilter(String[] names) {
        this.names = names;
    }

    @Override
    public String[] getNames() {
        return names;
    }
}
