/*
 * Mutable record of one forward: its local port, device port and name, with each int starting at
 * -1 until it is set.
 */
package com.torlelin.device.android;

public class PortForward {
    public int local = -1;
    public int remotePort = -1;
    public int reserved = -1;
    public String name;
}
