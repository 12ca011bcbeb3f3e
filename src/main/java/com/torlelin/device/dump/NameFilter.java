package com.torlelin.device.dump;

/**
 * Filter on property names: {@link #ANY} accepts every name, {@link #NONE} has no names
 * and {@link #of(String...)} holds the given names.
 */
public abstract class   NameFilter {

    public static final NameFilter ANY = new       AnyNameFilter();
    public static final NameFilter NONE = new         NoNameFilter();



    /**
     * Creates a filter holding the given names.
     * 
     * @param names
     * @return the filter
     */
    public static final NameFilter of(String...names) {
        return    new ArrayNameFilter(    names    );
    }



    /**
     * whether every name is accepted
     * @return
     */
    public abstract boolean isAll();



    /**
     * the names to filter by; null for {@link #ANY}
     * @return
     */
    public abstract String [] getNames();


}
