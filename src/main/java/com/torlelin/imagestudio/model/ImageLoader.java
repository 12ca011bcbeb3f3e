/*
 * Loads an image file from a directory and, when a non-negative type is given, converts it to that
 * BufferedImage type by drawing it onto a new image of the same size. isZoneType tells whether a
 * parameter type is one of the two zone kinds.
 */
package com.torlelin.imagestudio.model;

import com.torlelin.imagestudio.commands.ParameterType;
import com.torlelin.logging.Log4jConfig;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImageLoader {

    public static boolean isZoneType(ParameterType t){
        return t == ParameterType.zone || t == ParameterType.zone_no_ocr;
    }


    /**
     * Returns null when ImageIO finds no reader for the file, and a negative imageType keeps the
     * decoded type. A read failure is logged and rethrown unchecked, with path as the message.
     */
    public static BufferedImage loadImage(File file, String path, int imageType) {
        try {
            BufferedImage result = ImageIO.read(new File(file, path));
            if (result != null) {
                if (imageType < 0) {
                } else if (result.getType() != imageType) {
                    // Redraw the loaded image into one of the requested type
                    BufferedImage rawResult = result;
                    result = new BufferedImage(rawResult.getWidth(), rawResult.getHeight(), imageType);
                    Graphics2D g2d = result.createGraphics();
                    g2d.drawImage(rawResult, 0, 0, null);
                    g2d.dispose();
                }
            }
            return result;
        } catch (IOException e) {

            Log4jConfig.getLogger(ImageLoader.class).warn("Failed to load " + path);
            throw new RuntimeException(path, e);
        }

    }
}
