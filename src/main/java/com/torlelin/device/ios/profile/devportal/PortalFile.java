/*
 * Holds a produced artifact as a file, its name and its raw bytes, and exposes them read-only
 * through the Artifact interface.
 */
package com.torlelin.device.ios.profile.devportal;

import com.torlelin.device.ios.profile.devportal.api.Artifact;

import java.io.File;

class PortalFile implements Artifact {
    final File file;
    final String name;
    final byte[] bytes;
    /**
     * Kept alongside the artifact data, though none of the getters here read it.
     */
    final AppleDevPortalService portal;

    PortalFile(AppleDevPortalService portal, File file, String name, byte[] bytes) {
        this.portal = portal;
        this.file = file;
        this.name = name;
        this.bytes = bytes;
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public byte[] getBytes() {
        // Returns the stored array itself, so a caller's changes to it show through.
        return bytes;
    }
}
