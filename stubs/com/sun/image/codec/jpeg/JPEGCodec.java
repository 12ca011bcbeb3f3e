/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGCodec (the JDK's old JPEG codec, removed since Java 7):
 * hands out an encoder that writes through javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

public class JPEGCodec {

	public static JPEGImageEncoder createJPEGEncoder(OutputStream dest) {
		return new JPEGImageEncoder(dest);
	}
}
