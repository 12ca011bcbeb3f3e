/*
 * Captures the screen through the controller, reads the captured file from its local path and
 * returns it as a Base64 PNG string. PNG files are read as raw bytes, while other formats are
 * decoded and re-encoded as PNG. A capture failure and a read failure both end as an
 * unable-to-capture-screen error.
 */
package com.torlelin.image.agent.appium.backend.commands.session;

import com.keypoint.PngEncoder;
import com.torlelin.image.agent.appium.backend.commands.AbstractCommand;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;

public class GetScreenshotCommand extends AbstractCommand {

    @Override
    protected void doExecute() {
        String path = null;
        String imagePath = null;
        try {
            path = String.valueOf(controller.capture("Get Screenshot").get("outFile"));
            // The capture's outFile is a client path and has to be mapped to a local path before
            // it can be read.
            imagePath = controller.convertClientPathToLocalPath(path);
        } catch (Exception e) {
            throw STAppiumException.newUnableToCaptureScreenException(e.getMessage());
        }
        byte[] imageInBytes;
        try {
            File imageFile = new File(imagePath);
            // The extension check ignores case, so '.PNG' files also skip re-encoding.
            if (imagePath.toLowerCase().endsWith("png")) {
                imageInBytes = FileUtils.readFileToByteArray(imageFile);
            } else {
                // non-PNG captures are re-encoded as PNG
                BufferedImage image = ImageIO.read(imageFile);
                imageInBytes = new PngEncoder(image).pngEncode();
            }
            setResult(Base64.getEncoder().encodeToString(imageInBytes));
        } catch (IOException e) {
            String msg = "Could not read image " + imagePath;
            _log.error(msg, e);
            throw STAppiumException.newUnableToCaptureScreenException(msg);
        }
    }
}
