/*
 * Holds one screenshot received from minicap, either a whole JPEG or a list of JPEG strips each
 * tagged with its upper row, and renders it into a ScreenDraw. prepare either stores a JPEG_ALL
 * buffer straight into the draw's reset instruction, or builds a working image from the previous
 * screenshot and opens graphics on it. Strips are then drawn onto that image by applyRegion,
 * possibly from several threads, and finish disposes the graphics and publishes the image, or
 * publishes nothing if a strip failed.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.device.android.ScreenDraw;
import com.torlelin.utils.CommonFuncs;
import com.torlelin.utils.Lambdas;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Augments the {@link com.torlelin.device.android.ScreenDraw} with
 * {@link com.torlelin.device.android.minicap.ScreenMode ScreenMode} and capabilities of
 * handling lists of modifications of regions of the screenshot
 */
class MinicapFrame {
	/**
	 * Each pair is a JPEG strip and the row at which its top edge is drawn; the first entry is
	 * what getBuffer returns.
	 */
	private final List<Pair<byte[], Integer> > regions;
	private ScreenMode mode;
	private ScreenDraw draw;
	private Graphics2D graphics;
	private BufferedImage image;
	/**
	 * Set from finish's argument; MinicapJpegReader passes it back to finish once all strip tasks
	 * are done.
	 */
	boolean canApply;

	public MinicapFrame() {
		this(new LinkedList<Pair<byte[], Integer> >());
	}

	MinicapFrame(byte[] buffer, int offset) {
		this(new ArrayList<Pair<byte[], Integer> >(1));
		addRegion(0, buffer);
	}

	private MinicapFrame(List<Pair<byte[], Integer> > regions) {
		this.regions = regions;
		mode = ScreenMode.UNKNOWN;
		draw = null;
		graphics = null;
		image = null;
		canApply = true;
	}
	
	final Pair<byte[], Integer> addRegion(int upperRow, byte[] buffer) {
		final Pair<byte[], Integer> region = Pair.of(buffer, upperRow);
		regions.add(region);
		return region;
	}

	public byte[] getBuffer() {
		return regions.get(0).getLeft();
	}

	public void setMode(int readType) {
		mode = ScreenMode.findByValue(readType);
	}

	/**
	 * With a draw already attached, only its reset image and data are copied onto d; otherwise d
	 * is prepared and, on APPLY, every strip is drawn here on the calling thread before finishing.
	 */
	public void apply(ScreenDraw d) {
		if(draw != null) {
			resetDraw(d, draw.getResetInstraction().getImage(), draw.getResetInstraction().getData());
		} else if(prepare(d) == PrepareResult.APPLY) {
			finish(applyRegions());
		}
	}

	PrepareResult prepare(ScreenDraw d) {
		this.draw = d;

		// A full JPEG needs no decoding: the raw bytes become the draw's reset data and no working
		// image is kept.
		if(mode == ScreenMode.JPEG_ALL) {
			resetDraw(d, null, getBuffer());
			return PrepareResult.NO_NEED_TO_APPLY;
		} else {
			final BufferedImage deltaReference = d.getResetInstraction().getImage();
			// The previous screenshot may exist only as JPEG bytes; they are decoded, and if that
			// yields nothing the draw is detached and ERROR is returned.
			if(deltaReference == null) {
				final BufferedImage img = Lambdas.ofValue(d.getResetInstraction())
					.tryMap(ri -> ri.getData())
					.tryMap(jpegData -> decodeJpeg(jpegData))
					.get();
	
				if(img == null) {
					this.draw = null;
					MinicapClient.LOG.error("Failed to create a reference BufferedImage based on JPEG of the previous screenshot");
					return PrepareResult.ERROR;
				} else {
					image = img;
				}
			} else {
				// Copied so that drawing strips leaves the previous screenshot's image untouched.
				image = copyImage(deltaReference);
			}
		}

		graphics = image.createGraphics();
		return PrepareResult.APPLY;
	}

	/**
	 * To notify that no further modifications will be applied
	 * @param success - if true, a new image upon which screenshots can be rendered will be created and assigned to the draw object
	 */
	final synchronized void finish(boolean success) {
		// Only the first call after prepare has an effect, because graphics is cleared here; later
		// calls, such as the reader's after a strip already failed, do nothing.
		if(graphics != null) {
			graphics.dispose();
			resetDraw(draw, success? image : null, null);
			graphics = null;
			canApply = success;
			if(!success)
				draw = null;
		}
	}

	/**
	 * Applies all the modifications
	 * @return false if any of the modifications failed
	 */
	private boolean applyRegions() {
		if(regions.isEmpty() || graphics == null) {
			MinicapClient.LOG.error(regions.isEmpty()? "Illegal situation: there are no modifications to apply"
					: "Graphics content where screenshot modifications are to be applied has either not been created or been disposed");
			return false;
		}
		
		// The loop does not stop at a failure; the result is true only if every strip succeeded.
		boolean modified = true;
		for(Pair<byte[], Integer> b : regions) {
			final boolean success = applyRegion(b);
			modified &= success;
		}
		return modified;
	}
	
	boolean applyRegion(Pair<byte[], Integer> region) {
		if(graphics != null) {
			final BufferedImage imgRegion = decodeJpeg(region.getLeft());
			// One strip that cannot be decoded makes the whole image unusable, so finish(false) is
			// called, which clears graphics for any strips still pending.
			if(imgRegion == null) {
				// there is no reason to continue if we have at least one corrupted image
				finish(false);
				MinicapClient.LOG.warnLazy(() -> "Failed to decompress a JPEG buffer of a modified region starting on row#" + region.getRight());
				return false;
			}

			// Checked again because another strip's failure may have called finish and cleared
			// graphics while this strip was decoding. A 40-row strip at row 100 covers rows 100 to
			// 140 across its full width.
			if(graphics != null)
				graphics.drawImage(imgRegion, 0, region.getRight(), imgRegion.getWidth(), region.getRight() + imgRegion.getHeight(),
						0, 0, imgRegion.getWidth(), imgRegion.getHeight(), null);
			return true;
		} else {
			MinicapClient.LOG.error("Graphics content where screenshot modifications are to be applied is null");
			return false;
		}
	}

	private static BufferedImage copyImage(BufferedImage bi) {
		final ColorModel cm = bi.getColorModel();
		final boolean isAlphaPremultiplied = cm.isAlphaPremultiplied();
		final WritableRaster raster = bi.copyData(null);
		return new BufferedImage(cm, raster, isAlphaPremultiplied, null);
	}

	/**
	 * Overwrites both fields of d's reset instruction and attaches d to this frame.
	 */
	private void resetDraw(ScreenDraw d, BufferedImage img, byte[] buffer) {
		d.getResetInstraction().setImage(img);
		d.getResetInstraction().setData(buffer);
		this.draw = d;
	}

	/**
	 * Interprets a source-buffer as JPEG compressed image source
	 */
	static BufferedImage decodeJpeg(byte[] buffer) {
		ByteArrayInputStream in = null;
		try {
			in = new ByteArrayInputStream(buffer);
			return ImageIO.read(in);
		} catch(IOException e) {
			MinicapClient.LOG.errorLazy(() -> "Could not read the byte-buffer containing an image", e);
		} finally {
			CommonFuncs.closeQuietly(in, MinicapClient.LOG);
		}
		return null;
	}

	/**
	 * Creates the right type of reader appropriate with this image
	 */
	public BufferReader createReader(MinicapClient controller) {
		return new MinicapJpegReader(this, controller);
	}
}
