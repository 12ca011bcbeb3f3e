package com.torlelin.image;

/**
 * Node in a named tree; rename reports whether the new name was accepted.
 */
public interface NamedTreeNode {
    public boolean isContainer();
    public String getName();
    
    public boolean rename(String newName, boolean suppressMarkDirty, boolean suppressUnregisterChildren);
}
