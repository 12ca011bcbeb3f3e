/*
 * JNA by-value form of webinspector_page, used where the structure is passed as a copy.
 */
package com.torlelin.device.ios;

public class WebInspectorPageValue extends webinspector_page implements com.sun.jna.Structure.ByValue {
    public WebInspectorPageValue() {
    }
}
