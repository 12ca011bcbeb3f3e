/*
 * Contract for anything that exposes a list of ImageElement objects.
 */
package com.torlelin.image;

import java.util.List;

public interface ObjectContainer {

    List<ImageElement> getObjects();

}
