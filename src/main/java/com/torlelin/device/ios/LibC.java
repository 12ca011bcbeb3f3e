/*
 * Binds the C runtime through JNA, msvcrt on Windows and libc elsewhere, exposing only free for
 * native buffers.
 */
package com.torlelin.device.ios;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;

public interface LibC extends Library
{
    LibC INSTANCE = Native.loadLibrary((Platform.isWindows() ? "msvcrt" : "c"), LibC.class);
    void free(Pointer buffer); 
}
