/*
 * Abstract base for a device-side port target: it stores one port number, and subclasses supply a
 * name and decide which ServicePort values they accept. Static ServicePort constants pair port
 * numbers with short labels.
 */
package com.torlelin.device.ios.usbmux;

public abstract class BridgePort {

    public static final ServicePort SSH;
    public static final ServicePort JAILBREAK;
    public static final ServicePort OLD_UI;
    public static final ServicePort UI;
    public static final ServicePort WEB;
    public static final ServicePort MAIN;
    public static final ServicePort INSTRUMENTATION;
    public static final ServicePort INSTRUMENTATION2;
    public static final ServicePort XCTEST;
    public static final ServicePort XCTEST_IMAGES;
    public static final ServicePort AGENT;

    /**
     * Its port -1 lies outside the valid TCP range 0 to 65535.
     */
    public static final ServicePort DYNAMIC;
    private final int port;

    public abstract String name();

    public abstract boolean accepts(final ServicePort p0);

    protected BridgePort(final int port) {
        this.port = port;
    }

    public int getPort() {
        return this.port;
    }

    static {
        // Assigned in a static block, so all constants exist as soon as BridgePort is initialized.
        SSH = new ServicePort(22, "ssh");
        JAILBREAK = new ServicePort(6578, "jailbreak");
        OLD_UI = new ServicePort(37265, "old_ui");
        UI = new ServicePort(37266, "ui");
        WEB = new ServicePort(3001, "web");
        MAIN = new ServicePort(6579, "main");
        INSTRUMENTATION = new ServicePort(6580, "instrumentation");
        INSTRUMENTATION2 = new ServicePort(7654, "instrumentation2");
        XCTEST = new ServicePort(6670, "xctest");
        XCTEST_IMAGES = new ServicePort(6671, "xctestImages");
        AGENT = new ServicePort(4000, "agent");
        DYNAMIC = new ServicePort(-1, "dynamic");
    }
}
