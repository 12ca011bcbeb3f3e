package com.torlelin.dom.wrapper;

import org.w3c.dom.Node;

/**
 * Node that belongs to a NodeMapper and can report unmapped descendants.
 */
interface WrapperNode extends Node {

    /** Internal method to find unmapped nodes and print related info.
     */
    boolean hasUnmappedNodes();
}
