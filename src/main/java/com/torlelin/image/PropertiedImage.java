/*
 * A BufferedImage that keeps its property table in its own field, so getProperties can return the
 * whole table at once.
 */
package com.torlelin.image;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.util.Hashtable;

public class PropertiedImage extends BufferedImage
{
	private Hashtable<String, ?> properties;
	
	public PropertiedImage(BufferedImage image, Hashtable<String, ?> props)
	{
		// Reuses the source image's raster, so pixel writes on either image show on both.
		super(image.getColorModel(), image.getRaster(), image.getColorModel()
				.isAlphaPremultiplied(), props);
		properties = props;
	}

	public PropertiedImage(ColorModel crm, WritableRaster raster, boolean am,
			Hashtable<java.lang.String, ?> props)
	{
		super(crm, raster, am, props);
		properties = props;
	}

	public PropertiedImage(int width, int height, int imageType,
			Hashtable<java.lang.String, ?> props)
	{
		// Here the superclass is built without properties; the table lives only in this class's
		// field.
		super(width, height, imageType);
		properties = props;
	}

	public PropertiedImage(int width, int height, int imageType,
			IndexColorModel cm)
	{
		super(width, height, imageType, cm);
		// No table is kept for this form, so getProperties returns null.
		properties = null;
	}

	public Hashtable<String, ?> getProperties()
	{
		return properties;
	}
}
