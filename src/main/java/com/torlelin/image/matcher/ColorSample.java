/*
 * One template pixel: its position and its average RGB brightness, 0 to 255.
 */
package com.torlelin.image.matcher;

import java.awt.Point;

class ColorSample {
    public Point position;
    public int color;
}
