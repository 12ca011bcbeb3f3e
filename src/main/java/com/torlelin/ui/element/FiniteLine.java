package com.torlelin.ui.element;

import java.awt.Point;

/**
 * A line segment on the screen, from a start point to an end point.
 */
public class FiniteLine {
    private final Point start;
    private final Point end;

    private FiniteLine(Point start, Point end) {
        this.start = start;
        this.end = end;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** A copy of the start point. */
    public Point getStart() {
        return new Point(start);
    }

    /** A copy of the end point. */
    public Point getEnd() {
        return new Point(end);
    }

    public static class Builder {
        private int startX;
        private int startY;
        private int endX;
        private int endY;

        public Builder setStartX(int startX) {
            this.startX = startX;
            return this;
        }

        public Builder setStartY(int startY) {
            this.startY = startY;
            return this;
        }

        public Builder setEndX(int endX) {
            this.endX = endX;
            return this;
        }

        public Builder setEndY(int endY) {
            this.endY = endY;
            return this;
        }

        public FiniteLine build() {
            return new FiniteLine(new Point(startX, startY), new Point(endX, endY));
        }
    }
}
