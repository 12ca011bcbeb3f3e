package com.torlelin.image;

/**
 * Node in a named tree; rename reports whether the new name was accepted.
 */
public interface TreeNode2 {
    public boolean isContainer();
    public String getName();
    
    public boolean rename(String newName, boolean suppressMarkDirty, boolean suppressUnregisterChildren);
}
