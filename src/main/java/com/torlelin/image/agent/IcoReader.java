/*
 * Reads an image from a byte array. The big-endian int at byte 4 locates an entry table: a short
 * entry count followed by 12-byte entries. Entries tagged 256 and 257 give width and height. Pixel
 * data is 4 bytes per pixel in row order from byte 8, which toBufferedImage copies into an RGBA
 * image.
 */
package com.torlelin.image.agent;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.nio.ByteBuffer;

/**
 * reads image dimensions and pixel data from a bytearray
 */
class IcoReader {
    private byte[] data = null;
    private int headerOffset = -1;  // offset of the entry table
    private int entryCount = 0;     // number of entries at offset
    private int width = -1;
    private int height = -1;
    private ByteBuffer buf = null;


    /**
     * Parses immediately; ByteBuffer throws if the array is too short for these reads, and
     * readDimensions throws if either tag is missing.
     */
    public IcoReader(byte[] bytes)
    {
        data = bytes;

        buf = ByteBuffer.wrap(bytes);
        buf.position(4);
        headerOffset = buf.getInt();            // offset to image info table
        buf.position(headerOffset);
        entryCount = buf.getShort();

        readDimensions();
    }

    /**
     * copies the bytes of the content image.
     */
    public void readPixels(byte[] to)
    {
        // Exactly width*height*4 bytes are required; for example, 10x5 needs 200, copied from
        // data[8] through data[207].
        if (to == null || to.length != (width * height * 4))
        {
            throw new RuntimeException("wrong data size");
        }
        // pixel data starts after the first 8 bytes
        System.arraycopy(data, 8, to, 0, (width * height * 4));
    }

    public int getWidth()
    {
        return width;
    }

    /**
     * Changing width or height changes the size readPixels expects and the row stride getPixel
     * uses.
     */
    public void setWidth(int width)
    {
        this.width = width;
    }

    public int getHeight()
    {
        return height;
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

    private void readDimensions()
    {
        boolean initWidth = false;
        boolean initHeight = false;

        for (int i = 0; i < entryCount; i++)
        {
            // With headerOffset 1000, entry 2 starts at 1000+2+24 = 1026; its 2-byte tag is read
            // there, and after skipping 6 bytes its value is read at 1034.
            buf.position(entryOffset(i));
            // entry tag: 256 holds the width, 257 the height
            short width = buf.getShort();

            // Here the local width is the entry tag. Values are signed shorts, so anything above
            // 32767 reads as negative.
            if (width == 256)
            {
                buf.position(buf.position() + 6);
                this.width = buf.getShort();
                initWidth = true;
            }

            if (width == 257)
            {
                buf.position(buf.position() + 6);
                this.height = buf.getShort();
                initHeight = true;
            }

            if (initWidth && initHeight)
            {
                return;
            }
        }

        throw new RuntimeException("Fail to init image width / height");
    }

    public int[] getPixel(int x, int y)
    {
        // With width 10, x 3 and y 2 the index is 8 + 80 + 12 = 100; the mask turns each signed
        // byte into 0 to 255.
        final int cIndex = 8 + y * (this.width * 4) + (x * 4);
        int[] pixel = new int[4];

        // copied one by one, bytes cannot be array-copied into an int array
        for (int k = 0; k < pixel.length; k++)
        {
            pixel[k] = data[cIndex + k] & 0xFF;
        }

        return pixel;
    }

    private int entryOffset(int entryIndex)
    {
        // 12 byte entries follow the 2 byte entry count
        return headerOffset + 2 + (12 * entryIndex);
    }


    public BufferedImage toBufferedImage()
    {
        ColorSpace colorSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);
        int[] nBits = { 8, 8, 8, 8 };
        int[] bOffs = { 0, 1, 2, 3 };

        // Four 8-bit components with alpha, not premultiplied. Band offsets 0 to 3 with a pixel
        // stride of 4 make the bytes R, G, B, A.
        ColorModel colorModel = new ComponentColorModel(colorSpace, nBits, true, false,
                Transparency.TRANSLUCENT,
                DataBuffer.TYPE_BYTE);

        WritableRaster raster = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE,
                this.getWidth(), this.getHeight(), this.getWidth() * 4, 4, bOffs, null);

        BufferedImage img = new BufferedImage(colorModel, raster, false, null);
        byte[] pixels = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();

        // Fills the raster's backing array directly; its length is width*height*4, which matches
        // the size check in readPixels.
        this.readPixels(pixels);

        return img;
    }
}
