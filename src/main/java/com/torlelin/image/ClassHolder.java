package com.torlelin.image;

/**
 * Utility class to hold a class for using it as a first class citizen.
 */
public class ClassHolder {
    private Class<?> dataClass;

    /**
     * Create a new Holder with the provided class
     * @param dataClass the class of this holder
     */
    ClassHolder(Class<?> dataClass) {
        this.dataClass = dataClass;
    }

    /**
     * Get the class of this holder
     * @return the class of this holder
     */
    public Class<?> getDataClass() {
        return dataClass;
    }

    @Override
    public String toString() {
        // Shows the fully qualified class name.
        return dataClass.getName();
    }
}
