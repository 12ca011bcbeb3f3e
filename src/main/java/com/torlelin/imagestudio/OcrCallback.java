/*
 * Finds text on the live screen for automation: it captures the requested screen rectangle, runs
 * OCR on the capture and maps each match back to screen coordinates. When nothing is found, the
 * capture is saved as out.png in the product directory.
 */
package com.torlelin.imagestudio;

import com.torlelin.image.ocr.OcrHelper;
import com.torlelin.image.ocr.OcrWord;
import com.torlelin.testing.OcrSupport;
import com.torlelin.utils.TempFileManager;

import java.awt.AWTException;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

class OcrCallback implements OcrSupport {
    final AgentThread launcher;

    OcrCallback(AgentThread launcher) {
        this.launcher = launcher;
    }
  
    public Rectangle[] getPosition(String string, Rectangle position, String language, int duration) {
        try {
            Robot robot = new Robot();
            BufferedImage image = robot.createScreenCapture(position);
            // The search rectangle covers the whole capture in the capture's own coordinates,
            // which start at its top-left corner.
            OcrWord[] found = OcrHelper.getInstance().findText(string, image, new Rectangle(0, 0, position.width, position.height), true, 1, false, language != null, null, language, duration, null, false, null, false);
            Rectangle[] res = new Rectangle[found.length];
            for (int i = 0; i < res.length; i++) {
                // Example: a match at 10,5 in a capture taken at 200,300 becomes 210,305 on
                // screen, with width and height unchanged.
                res[i] = new Rectangle(position.x + found[i].rec.x, position.y + found[i].rec.y, found[i].rec.width, found[i].rec.height);
            }
            if (res.length == 0) {
                File file = new File(TempFileManager.getInstance().getProductDir(), "out.png");
                try {
                    ImageIO.write(image, "png", file);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Logged at error level on every call, whether or not text was found.
            AgentLauncher._log.error("OCR automation try to find " + string + " found " + res.length + " times");
            return res;
        } catch (AWTException e) {
            e.printStackTrace();
            // Returns null, not an empty array, when a Robot cannot be created.
            return null;
        }
    }
}
