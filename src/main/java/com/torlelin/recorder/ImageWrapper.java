/*
 * Holds one image either in memory or in a temp file, so callers can release the pixels and reload
 * them later. The constructor picks a file format and reserves a temp file; saveToFile writes the
 * image there and drops the in-memory copy, after which readImage decodes it from disk on each
 * call. delete removes the file and releases any in-memory image.
 */
package com.torlelin.recorder;

import com.torlelin.image.ImageUtils;
import com.torlelin.utils.TempFileManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;

import org.apache.log4j.Logger;

public class ImageWrapper
{
	
    private static final Logger _log = Logger.getLogger(ImageWrapper.class);
    public static final String TEMP_IMAGE_TAG = "__STSM_REC_IMAGES__";
    private BufferedImage img;
    private File file ;
    public File getFile()
    {
		return file;
	}
    /**
     * Read once at class load from the experitest.extra.debug system property; only the text true,
     * in any case, enables the extra debug logging.
     */
    private static boolean debugEnabled = "true".equalsIgnoreCase(System.getProperty("experitest.extra.debug"));
    
    private String formatName = null;
    
	public ImageWrapper(BufferedImage img1) 
    {
    	img = img1;
        try
		{
			// The format must be chosen first, because the temp file's extension is built from
			// formatName.
			chooseFormat(img1);
			file = TempFileManager.getInstance().findOrCreateTempFile
					("tmp", "." + formatName, TEMP_IMAGE_TAG, false);
	       	if (debugEnabled)_log.debug("File object created: "+file.getAbsolutePath());
		} catch (Exception e)
        {
			_log.warn("could not create image wrapper", e); 
        }
	}
	
	private void chooseFormat(BufferedImage img) 
	{
		synchronized (ImageWrapper.class) 
		{
			if (formatName == null)
			{
				// BMP is used when ImageIO has a BMP writer for this image's type, otherwise PNG.
				ImageTypeSpecifier type = ImageTypeSpecifier.createFromRenderedImage(img);
				Iterator<ImageWriter> iter = ImageIO.getImageWriters(type, "BMP");
				if (iter.hasNext()) formatName = "BMP";
				else formatName = "PNG"; 
			}
		}
	}

	public BufferedImage readImage()
	{
		if (img == null)
		{
			if (file == null) return null;
			try 
			{
				if (debugEnabled)_log.debug("Read image from file: "+file.getAbsolutePath());
				return ImageIO.read(file);
			} catch (Exception e) 
			{
				_log.warn("Could not read image from file: "+file.getAbsolutePath());
				return null;
			}
		}
		return img;
	}
	
	public void delete()
	{
		if (file != null) 
		{
			file.delete();
			if (debugEnabled)_log.debug("Temporary ImageWrapper file deleted: "+file);
		}
		if (img != null) img.flush();
		img = null;
	}

	public synchronized void saveToFile() 
	{
		try
		{
			if (debugEnabled)_log.debug("Save image to file: "+file.getAbsolutePath());
			if (formatName.equalsIgnoreCase("png"))
				ImageUtils.savePng(img, file);
			else ImageIO.write(img, formatName, file);
			img.flush();
			img = null;
		} catch (IOException e)
		{
			_log.error("Could not save image",e);
		}
	}
}
