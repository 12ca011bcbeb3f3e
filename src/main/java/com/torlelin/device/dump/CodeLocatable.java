/*
 * Contract for objects that can report a code location as a plain Object.
 */
package com.torlelin.device.dump;

public interface CodeLocatable {
    public Object getCodeLocation();
}
