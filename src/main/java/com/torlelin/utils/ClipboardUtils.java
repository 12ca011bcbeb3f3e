/*
 * Puts an image on the system clipboard by wrapping it in an ImageTransferable and passing it,
 * with a clipboard owner, to the default toolkit's clipboard; main copies the image file named by
 * its first argument.
 */
package com.torlelin.utils;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

public enum ClipboardUtils
{
    INSTANCE;

    static Logger log = Logger.getLogger(ClipboardUtils.class);

    public static void copyImageToClipboard(Image bufferedImage)
    {
        try {
            copyImageToClipboard(bufferedImage, null);
        } catch (Throwable th) {
            // Every Throwable, including one raised by the toolkit, is logged as a warning and
            // swallowed.
            log.warn("Cannot copy image to clipboard", th);
        }
    }

    public static void copyImageToClipboard(Image image, ClipboardOwner co)
    {
        ImageTransferable imageTransferable = new ImageTransferable(image);
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

        if (co == null) co = new ClipboardOwnerImpl();

        clipboard.setContents(imageTransferable, co);
    }

    public static void main(String[] args)
    {
        if (args != null && args.length > 0) {
            ClipboardUtils.copyImageToClipboard(new ImageIcon(args[0]).getImage());
        }
    }



}
