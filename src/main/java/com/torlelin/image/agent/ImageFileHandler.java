/*
 * Gives a version string and reports whether a given file passes its check.
 */
package com.torlelin.image.agent;

import java.io.File;

public interface ImageFileHandler {
    String getVersion();

    boolean checkFile(File file);
}
