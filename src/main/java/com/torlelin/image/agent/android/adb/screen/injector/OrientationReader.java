package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.device.AdbDevice;

/**
 * Reads the orientation of a device in a separate thread.
 */
class OrientationReader extends Thread {

        /**
         * The orientation.
         */
        private int orientation = 0;

        /**
         * Is read...
         */
        private volatile boolean done = false;
        
        AdbDevice device;

        /**
         * The owning orientation handler.
         */
        final OrientationHandler handler;

        /**
         * Instantiates a new orientation reader.
         */
        public OrientationReader(OrientationHandler handler, AdbDevice device) {
            super();
            this.handler = handler;
            this.device = device;
        }

        /**
         * Reads the orientation from the device.
         */
        @Override
        public void run() {
            orientation = device.readDisplayOrientation();
            // The done flag is volatile and set last, so the polling thread sees the orientation;
            // orientation is read after done.
            done = true;
        }

        /**
         * Checks if is done.
         * 
         * @return true, if is done
         */
        public boolean isDone() {
            return done;
        }

        /**
         * Gets the orientation.
         * 
         * @return the orientation
         */
        public int getOrientation() {
            return orientation;
        }

    }
