package com.torlelin.image;

/**
 * Subclassing this makes isContainer return true.
 */
public abstract class ContainerNode extends AbstractNode {
    // Marker Class
}
