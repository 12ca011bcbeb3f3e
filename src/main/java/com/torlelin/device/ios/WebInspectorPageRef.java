/*
 * JNA by-reference form of webinspector_page, used where the structure is passed as a pointer.
 */
package com.torlelin.device.ios;

public class WebInspectorPageRef extends webinspector_page implements com.sun.jna.Structure.ByReference {
    public WebInspectorPageRef() {
        super();
    }
}
