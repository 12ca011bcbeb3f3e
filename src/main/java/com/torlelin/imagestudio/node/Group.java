/*
 * Read-only view of a named group at a path, exposing its samples.
 */
package com.torlelin.imagestudio.node;

import java.util.ArrayList;

public interface Group {
    String getName();

    String getPath();

    ArrayList<Sample> getSamples();
}
