package com.torlelin.image.agent.commands.multitouch.gesture;

import java.awt.Point;

/**
 * Maps a point of a gesture event to another coordinate space, such as the device screen.
 */
public interface PointConverter {

    Point convert(Point point);
}
