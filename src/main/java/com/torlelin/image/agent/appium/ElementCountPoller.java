/*
 * Runs on its own thread, asking the Controller in rounds for the number of elements of the given
 * type and value in the region until a count above zero is found or the timeout passes. getCount
 * stays 0 on timeout or interrupt.
 */
package com.torlelin.image.agent.appium;

import com.torlelin.image.agent.Controller;

import java.awt.Rectangle;

public class ElementCountPoller extends Thread {
    /**
     * Upper limit on the sleep between rounds.
     */
    public static final int MAX_POLL_INTERVAL_MILLIS = 200;

    private final Controller controller;
    private final String elementType;
    private final String elementValue;
    private final Rectangle region;
    private final long timeoutMillis;

    private int result = 0;

    public ElementCountPoller(Controller controller, String elementType, String elementValue,
                              Rectangle region, long timeoutMillis) {
        this.controller = controller;
        this.elementType = elementType;
        this.elementValue = elementValue;
        // A negative timeout is clamped to 0, which still runs one round before stopping.
        this.timeoutMillis = Math.max(timeoutMillis, 0);
        this.region = region;
    }

    private int countElements() {
        int result = 0;

        // Each round queries up to twice and stops early on the first positive count.
        for (int i = 0; i < 2; i++) {
            result = controller.getElementCountInt(elementType, elementValue, region);

            if (result > 0) {
                return result;
            }
        }
        return result;
    }

    @Override
    public void run() {
        long endTime = System.currentTimeMillis() + timeoutMillis;

        while (true) {
            int result = countElements();

            if (result > 0) {
                this.result = result;
                return;
            }

            long currentTime = System.currentTimeMillis();

            try {
                // Sleeps the smaller of 200 ms and the time left: with 150 ms left it sleeps 150,
                // and past the deadline it sleeps 0.
                sleep(Math.min(MAX_POLL_INTERVAL_MILLIS, Math.max(endTime - currentTime, 0)));
            } catch (InterruptedException e) {
                return;
            }

            if (System.currentTimeMillis() >= endTime) {
                return;
            }
        }
    }

    public int getCount() {
        return result;
    }
}
