package com.torlelin.image.agent;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * This is a utility class for quickly capturing images.
 */
public class ImageCapture {

    /**
     * Read once at class load; writeImage accepts only these suffixes, and the match is case
     * sensitive.
     */
    private static List<String> types = Arrays.asList(ImageIO.getWriterFileSuffixes());

    /**
     * This method returns a BufferedImage containing the image content of a swing component.
     * @param component a swing component, which is to be image captured
     * @return an BufferedImage, containing the image content of the swing component
     */
    public static BufferedImage captureComponent(javax.swing.JComponent component) {
        	
        	// A component that has never been laid out reports size 0, so the preferred size is
        	// used and applied before painting.
        	Dimension size = component.getSize();
        	if (size.width == 0 || size.height == 0) {
        		size = component.getPreferredSize();
        		component.setSize(size);
        	}
        
        	Rectangle region = new Rectangle(0, 0, size.width, size.height);
        	return captureComponentArea(component, region);
        
    }

    /**
     * This method returns a BufferedImage containing the image content of a specific 
     * region in a swing component.
     * @param component a swing component, which is to be image captured
     * @param region a specific region in the swing component
     * @return an BufferedImage, containing the image content of the specific region 
     * in the swing component
     */
    public static BufferedImage captureComponentArea(javax.swing.JComponent component, Rectangle region) {

        // Components without a native peer are not laid out by the toolkit, so the layout is
        // forced here; without it the children paint at zero size.
        if (!component.isDisplayable()) {
        	Dimension size = component.getSize();
        	if (size.width == 0 || size.height == 0) {
        		component.setSize(component.getPreferredSize());
        	}
            doLayoutRecursive(component);
        }
        final BufferedImage image =
                        new BufferedImage(region.width, region.height, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g2d = image.createGraphics();
        // A non-opaque component does not fill its own background, and the TYPE_INT_RGB image
        // would otherwise show black there.
        if (!component.isOpaque()) {
            g2d.setColor(component.getBackground());
            g2d.fillRect(0, 0, region.width, region.height);
        }
        // Shifting the origin by the region's top left makes that point land at 0,0 of the image.
        g2d.translate(-region.x, -region.y);
        component.paint(g2d);
        g2d.dispose();

        return image;
    }

    /**
     * This method returns a BufferedImage containing the image content of the whole screen.
     * @return an BufferedImage, containing the image content of the screen
     * @throws AWTException if the platform configuration does not allow 
     * low-level input control
     */
    public static BufferedImage captureScreen() throws AWTException {

        final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        final Rectangle region = new Rectangle(0, 0, screenSize.width, screenSize.height);

        return captureRegion(region);
    }

    /**
     * This method returns a BufferedImage containing the image content of a swing component, 
     * which is displayed on the screen.
     * @param component a swing component, which is to be image captured
     * @return an BufferedImage, containing the image content of the 
     * swing component, which is displayed on the screen.
     * @throws AWTException if the platform configuration does not allow 
     * low-level input control
     */
    public static BufferedImage captureWindow(java.awt.Component component) throws AWTException {
        // getBounds is relative to the parent, so the origin is converted to screen coordinates
        // before capturing.
        final Point topLeft = new Point(0, 0);
        SwingUtilities.convertPointToScreen(topLeft, component);

        final Rectangle region = component.getBounds();
        region.x = topLeft.x;
        region.y = topLeft.y;

        return captureRegion(region);
    }

    /**
     * This method returns a BufferedImage, which is containing the image content of a
     * region on the screen.
     * @param region the region on the screen, which the image content contains
     * @return an BufferedImage, containing the image content of the specific region
     * on the screen
     * @throws AWTException if the platform configuration does not allow 
     * low-level input control
     */
    public static BufferedImage captureRegion(Rectangle region) throws AWTException {
        // A new Robot is created on every call; this throws AWTException where low-level input is
        // not allowed.
        return new Robot().createScreenCapture(region);
    }

    /**
     * This method writes an image file via an BufferedImage, which contains the image
     * content, into the given location.
     * The file extension of the image file determines, which kind of file will be 
     * written.
     * @param image the BufferedImage, that contains the image content
     * @param filePath the file and its location, that to be write
     * @throws IOException if an exception occurs during writing
     */
    public static void writeImage(BufferedImage image, String filePath) throws IOException {
        // A null path writes nothing and returns silently.
        if (filePath == null) return;

        final int offset = filePath.lastIndexOf(".");

        if (offset==-1) throw new java.io.IOException("file suffix was not specified");

        // The text after the last dot picks the writer, e.g. "a.b.png" gives "png".
        final String suffix =filePath.substring(offset+1);

        if (types.contains(suffix)) {
            ImageIO.write(image, suffix, new File(filePath));
        }
        else {
            String msg = "unknown writer file suffix (" + suffix + ")";
            throw new IOException(msg);
        }
    }
    

    
   /**
    * Holds the tree lock so the hierarchy cannot change while the layout runs top-down.
    */
   static void doLayoutRecursive(Component c) {
        synchronized (c.getTreeLock()) {
            c.doLayout();
            if (c instanceof Container) {
                for (Component child : ((Container)c).getComponents()) {
                    doLayoutRecursive(child);
                }
            }
        }
    }
    
}
