/*
 * Holds the description of a segmented screen image as plain properties: segment listeners, an iOS
 * reset listener, a reset flag, segment count, size, quality, index and orientation. Each numeric
 * field except segmentCount starts at -1.
 */
package com.torlelin.device.ios;

public class IosScreenSegmentInfo {
    /**
     * Stored and returned as the same array reference that was passed in.
     */
    private JavascriptConsoleListener[] segments;
    private JavascriptConsoleListener iosReset;

    private boolean reset = false;
    private int segmentCount = 0;
    private int width = -1;
    private int height = -1;
    private int quality = -1;
    private int index = -1;
    private int orientation = -1;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    private void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getOrientation() {
        return orientation;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Depends only on whether an iosReset object is set, not on the reset flag.
     */
    public boolean isResetIOS() {
        return iosReset != null;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean isReset() {
        return reset;
    }

    public void setReset(boolean reset) {
        this.reset = reset;
    }

    public int getSegmentCount() {
        return segmentCount;
    }

    public void setSegmentCount(int segmentCount) {
        this.segmentCount = segmentCount;
    }

    public JavascriptConsoleListener[] getSegments() {
        return segments;
    }

    public void setSegments(JavascriptConsoleListener[] segments) {
        this.segments = segments;
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public JavascriptConsoleListener getIosReset() {
        return iosReset;
    }

    public void setIosReset(JavascriptConsoleListener iosReset) {
        this.iosReset = iosReset;
    }
}
