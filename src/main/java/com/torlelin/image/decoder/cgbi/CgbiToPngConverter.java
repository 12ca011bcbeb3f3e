package com.torlelin.image.decoder.cgbi;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;

/**
 * Turns an iOS-optimized PNG (a CgBI chunk first, raw deflate data, BGRA pixels with premultiplied
 * alpha) into a standard PNG. A file without the CgBI chunk is copied as it is.
 */
public class CgbiToPngConverter {

	private final File source;
	private final File target;

	public CgbiToPngConverter(File source, File target) {
		this.source = source;
		this.target = target;
	}

	public void convert() throws IOException {
		HeaderChunk header = null;
		boolean cgbi = false;
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		try (DataInputStream in = new DataInputStream(new FileInputStream(source))) {
			in.readFully(new byte[8]);
			while (true) {
				Chunk chunk;
				try {
					chunk = Chunk.readChunk(in);
				} catch (EOFException e) {
					break;
				}
				if (chunk.getName().equals("CgBI")) {
					cgbi = true;
				} else if (chunk instanceof HeaderChunk) {
					header = (HeaderChunk) chunk;
				} else if (chunk.getName().equals("IDAT")) {
					idat.write(chunk.getData());
				} else if (chunk.getName().equals("IEND")) {
					break;
				}
			}
		}
		if (!cgbi) {
			Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return;
		}
		if (header == null) {
			throw new IOException("No header chunk in " + source);
		}
		int width = header.width, height = header.height, stride = width * 4;
		byte[] raw = new byte[(stride + 1) * height];
		Inflater inflater = new Inflater(true);
		try {
			inflater.setInput(idat.toByteArray());
			int n = 0;
			while (n < raw.length && !inflater.finished()) {
				int r = inflater.inflate(raw, n, raw.length - n);
				if (r == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					break;
				}
				n += r;
			}
			if (n < raw.length) {
				throw new IOException("Truncated image data in " + source);
			}
		} catch (DataFormatException e) {
			throw new IOException("Bad image data in " + source, e);
		} finally {
			inflater.end();
		}
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		byte[] prev = new byte[stride];
		byte[] row = new byte[stride];
		for (int y = 0; y < height; y++) {
			int filter = raw[y * (stride + 1)] & 0xff;
			System.arraycopy(raw, y * (stride + 1) + 1, row, 0, stride);
			for (int i = 0; i < stride; i++) {
				int a = i >= 4 ? row[i - 4] & 0xff : 0, b = prev[i] & 0xff, c = i >= 4 ? prev[i - 4] & 0xff : 0;
				int p = filter == 1 ? a : filter == 2 ? b : filter == 3 ? (a + b) / 2 : filter == 4 ? paeth(a, b, c) : 0;
				row[i] = (byte) (row[i] + p);
			}
			for (int x = 0; x < width; x++) {
				int bl = row[x * 4] & 0xff, g = row[x * 4 + 1] & 0xff, r = row[x * 4 + 2] & 0xff, al = row[x * 4 + 3] & 0xff;
				if (al > 0 && al < 255) {
					r = Math.min(255, r * 255 / al);
					g = Math.min(255, g * 255 / al);
					bl = Math.min(255, bl * 255 / al);
				}
				image.setRGB(x, y, al << 24 | r << 16 | g << 8 | bl);
			}
			byte[] t = prev;
			prev = row;
			row = t;
		}
		ImageIO.write(image, "png", target);
	}

	private static int paeth(int a, int b, int c) {
		int p = a + b - c, pa = Math.abs(p - a), pb = Math.abs(p - b), pc = Math.abs(p - c);
		return pa <= pb && pa <= pc ? a : pb <= pc ? b : c;
	}
}
