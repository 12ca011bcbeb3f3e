/*
 * Exposes a produced file together with its name and its raw contents.
 */
package com.torlelin.device.ios.profile.devportal.api;

import java.io.File;

public interface Artifact {
    public File getFile();

    public String getName();

    public byte[] getBytes();

}
