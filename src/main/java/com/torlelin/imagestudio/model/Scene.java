/*
 * Represents one captured screen: an image file written as PNG, with two sidecar files next to it.
 * name.properties holds device kind, width and height, and name.dump.xml holds a DumpTreeOverlay.
 * Image data is kept in a CachedImage; getImage reloads from disk when none is held or when the
 * cache yields no image. release drops both image and dump, so the next access reads them again.
 * write saves the image, the sidecar and the dump in that order, and equality rests on the file
 * alone.
 */
package com.torlelin.imagestudio.model;

import com.torlelin.imagecache.CachedImage;
import com.torlelin.image.xpath.DumpTreeOverlay;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

public class Scene implements SceneInfo{

	private static Logger _log = Logger.getLogger(Scene.class);

	/**
	 * This is the only basis of equals and hashCode, and the name from which both sidecar file
	 * names are built.
	 */
	private File file;
	private CachedImage imageData = null;
	private double zoomFactor = 1;	
	private DeviceKind originator = DeviceKind.UNKNOWN;
	/**
	 * Both stay -1 unless passed to a constructor, read from the sidecar or set directly.
	 */
	private int width = -1, height = -1;
	DumpTreeOverlay screenView = null;

	/**
	 * With load true, the image, sidecar values and dump are read at once. Sidecar values override
	 * the device kind and size passed in.
	 */
	public Scene(File file, boolean load, DeviceKind originator, int width, int height) {
		this.file = file;
		this.originator = originator;
		this.width = width;
		this.height = height;
		if (load) {
			load();
		}
	}
	
	/**
	 * Nothing is read from disk here; the dump is loaded only when load runs.
	 */
	public Scene(CachedImage image, File file, DeviceKind originator, int width, int height) {
		this.imageData = image;
		this.file = file;
		this.originator = originator;
		this.width = width;
		this.height = height;
	}
	
	public Scene(BufferedImage image, File file, DeviceKind originator, int width, int height) {
		
		this.imageData = new CachedImage(image);
		this.file = file;
		this.originator = originator;
		this.width = width;
		this.height = height;
	}

	/**
	 * The image and the sidecar are read only when no image data is held. The dump is loaded
	 * whenever none is set, even if the image was already present.
	 */
	public void load() {
		if (imageData == null) {
			try {
				this.imageData = new CachedImage(ImageIO.read(file));
			} catch (IOException e) {
				// An unreadable image aborts the load as a RuntimeException, so neither the
				// sidecar nor the dump is read.
				throw new RuntimeException(e);
			}

			// Load properties
			try {
				// The sidecar name is the image name plus .properties, for example
				// home.png.properties. A missing key keeps the current value, and a bad value is
				// printed and leaves the remaining keys unread.
				File propFile = new File(file.getParentFile(), file.getName() + ".properties");
				if (propFile.exists()) {
					Properties props = new Properties();
					FileReader reader = new FileReader(propFile);
					props.load(reader);
					reader.close();
					if (props.containsKey("originator"))
						originator = DeviceKind.valueOf(props.getProperty("originator"));

					if (props.containsKey("width")) {
						this.width = Integer.parseInt(props.getProperty("width"));
					}
					if (props.containsKey("height")) {
						this.height = Integer.parseInt(props.getProperty("height"));
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		if (getScreenView() == null) {
			loadScreenDump();
		}
	}

	private void loadScreenDump() {
		// Load xml screen view
		try {
			// The dump name is the image name plus .dump.xml. A missing file leaves the view null,
			// and errors are printed rather than thrown.
			File dumpFile = new File(file.getParentFile(), file.getName() + ".dump.xml");
			if (dumpFile.exists()) {

				setScreenView(DumpTreeOverlay.load(dumpFile));
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * After release, the next getImage reloads the image, the sidecar and the dump from the file.
	 */
	public void release() {
		setScreenView(null);
		imageData = null;
	}

	@Override
	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	/**
	 * Synchronized so that concurrent callers do not load at the same time. A held CachedImage
	 * that yields null is dropped, and the file is read again through load.
	 */
	@Override
	public synchronized BufferedImage getImage() {
		if (imageData != null) {
			BufferedImage image = imageData.getImage();
			if (image != null) {
				return image;
			}
			imageData = null;
		}
		load();
		if (imageData == null) {
			_log.error("Could not load scene's image from " + file.getAbsolutePath());
			return null;
		}
		return imageData.getImage();
	}
	
	public void setImage(BufferedImage image) {		
		this.imageData = new CachedImage(image);
	}

	/**
	 * Creates parent folders and writes the image as PNG whatever the file extension. It then
	 * writes the sidecar with device kind, width and height, and then the dump if one is set. A
	 * sidecar failure is logged and the dump is still saved; other failures are logged, not
	 * thrown.
	 */
	public void write() {
		try {
			file.getParentFile().mkdirs();
			ImageIO.write(imageData.getImage(), "png", file);

			try {
				Properties props = new Properties();
				props.setProperty("originator", originator.name());
				props.setProperty("width", Integer.toString(width));
				props.setProperty("height", Integer.toString(height));

				File propFile = new File(file.getParentFile(), file.getName() + ".properties");
				FileWriter writer = new FileWriter(propFile);
				props.store(writer, null);
				writer.close();

			} catch (Throwable t) {
				_log.error("Error: prop not saved!" , t);
			}

			// Save xml screen view
			saveScreenDump();
		} catch (Exception e) {
			_log.error( e);
		}
	}

	private void saveScreenDump() {
		try {
			if (screenView != null) {
				File dumpFile = new File(file.getParentFile(), file.getName() + ".dump.xml");
				screenView.saveTree(dumpFile);
			}
		} catch (Throwable t) {
			_log.error("Error: dump not saved!", t);
		}
	}

	@Override
	public double getZoomFactor() {
		return zoomFactor;
	}

	public void setZoomFactor(double zoomFactor) {
		this.zoomFactor = zoomFactor;
	}

	@Override
	public DeviceKind getOriginator() {
		return originator;
	}

	public void setOriginator(DeviceKind originator) {
		this.originator = originator;
	}

	@Override
	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	@Override
	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public DumpTreeOverlay getScreenView() {
		return screenView;
	}

	public void setScreenView(DumpTreeOverlay screenView) {
		this.screenView = screenView;
	}

	/**
	 * The hash uses only the file: 31 + file.hashCode(), or 31 when file is null, matching equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((file == null) ? 0 : file.hashCode());
		return result;
	}

	/**
	 * Two scenes are equal when they are the same class and hold equal files, or when both have no
	 * file. Image, size and zoom are ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Scene other = (Scene) obj;
		if (file == null) {
			if (other.file != null)
				return false;
		} else if (!file.equals(other.file))
			return false;
		return true;
	}

	/**
	 * Returns the DumpTreeOverlay, typed as Object for the interface.
	 */
	@Override
	public Object getScreenDump() {
		return getScreenView();
	}
}
