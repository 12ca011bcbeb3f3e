/*
 * Per-model scale factors that turn screen coordinates into the coordinates sent to the device,
 * with separate portrait and landscape pairs; getX and getY divide by the matching factor and
 * truncate to int.
 */
package com.torlelin.image.agent.iphone;

public enum IPhoneModel {
    IPHONE_3 (1, 1, 1, 1),
    IPHONE_4 (2, 2, 2, 2),
    IPAD_1 (1, 1, 1, 1),
    IPAD_2 (1, 1, 1, 1),
    UNKNOWN (1, 1, 1, 1),
    IPAD_3 (2,2,2,2),
    IPHONE_6_PLUS(3,3,3,3),
    IPHONE_6 (1, 1, 1, 1);


    double scaleX = 1;
    double scaleY = 1;
    double scaleXLandscape = 1;
    double scaleYLandscape = 1;

    IPhoneModel(double scaleX, double scaleY, double scaleXLandscape, double scaleYLandscape) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.scaleXLandscape = scaleXLandscape;
        this.scaleYLandscape = scaleYLandscape;
    }

    public double getRx(boolean landscape) {
        if (landscape) {
            return scaleXLandscape;
        } else {
            return scaleX;
        }
    }

    public double getRy(boolean landscape) {
        if (landscape) {
            return scaleYLandscape;
        } else {
            return scaleY;
        }
    }

    public int getX (boolean landscape, int xBeforeScale) {
        // Truncates toward zero: on IPHONE_6_PLUS, x 1000 / 3 gives 333.
        return (int) (xBeforeScale / getRx(landscape));
    }

    public int getY (boolean landscape, int yBeforeScale) {
        return (int) (yBeforeScale / getRy(landscape));
    }
}
