/*
 * Defines nine lowercase section constants, so each name() returns the word as written.
 */
package com.torlelin.image.agent.appium.backend.session2;

public enum ServiceSection {
    server, grid, timeouts, aut, nv, device, reports, clientlog, serverlog
}
