package com.torlelin.device.screen;

import com.torlelin.image.DeviceControl;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.agent.AbstractInputEventHandler;
import com.torlelin.utils.CommonFuncs;
import com.torlelin.utils.ThreadUtils;

import java.awt.image.BufferedImage;
import java.lang.ref.WeakReference;

/**
 * Immutable frame holding its device weakly, so a held frame does not keep the device alive;
 * getDevice returns null once it is collected.
 */
public final class ScreenFrame implements Screen, Cloneable
{
	public final BufferedImage image;
	private final int index;
	private final WeakReference<DeviceControl> deviceRef;
	private final long timestamp;
	private final String name;

	public ScreenFrame(BufferedImage image, int index, DeviceControl device)
	{
		// Timestamp is taken at construction, not at capture.
		this(image, index, device, System.currentTimeMillis(), null);
	}

	public ScreenFrame(BufferedImage image, int index, DeviceControl device, String name)
	{
		this(image, index, device, System.currentTimeMillis(), name);
	}

	private ScreenFrame(BufferedImage image, int index, DeviceControl device, long timestamp, String name)
	{
		this.image = image;
		this.index = index;
		deviceRef = new WeakReference<DeviceControl>(device);
		this.timestamp = timestamp;
		this.name = name;
	}

	public ScreenFrame(AbstractInputEventHandler remoteControl, boolean rotation, int retryIfBlackMilli)
	{
		Screen screen = remoteControl.captureScreen(rotation);
		index = screen.getIndex();
		deviceRef = new WeakReference<DeviceControl>(screen.getDevice());
		// Retries once after the given delay and throws if the image is still null; with zero or a
		// negative delay a null image is accepted.
		if (retryIfBlackMilli > 0 && screen.getImage() == null)
		{
			ThreadUtils.sleep(retryIfBlackMilli);
			screen = remoteControl.captureScreen(rotation);
			if (screen.getImage() == null)
			{
				throw new RuntimeException("" + getDevice() + " was not identified");
			}
		}
		// The image is cloned so later changes to the source screen do not alter this frame.
		image = ImageUtils.cloneImage(screen.getImage());
		timestamp = System.currentTimeMillis();
		name = null;
	}

	public boolean isLandscape()
	{
		return (getWidth() > getHeight());
	}

	@Override
	public int getWidth()
	{
		// -1 marks a frame without an image, so isLandscape is false then.
		return getImage() == null ? -1 : getImage().getWidth();
	}

	@Override
	public int getHeight()
	{
		return getImage() == null ? -1 : getImage().getHeight();
	}

	@Override
	public BufferedImage getImage()
	{
		return image;
	}

	@Override
	public int getIndex()
	{
		return index;
	}

	@Override
	public DeviceControl getDevice()
	{
		return deviceRef.get();
	}

	@Override
	public String getName()
	{
		DeviceControl dev = deviceRef.get();
		// The device's own name wins while it is alive; the stored name is only a fallback.
		return dev != null ? dev.toString() : name;
	}

	@Override
	public long getTimestamp()
	{
		return timestamp;
	}

	@Override
	public boolean equals(Object other)
	{
		if (other != null && other instanceof ScreenFrame)
		{
			ScreenFrame otherScreen = (ScreenFrame) other;
			// Image comparison goes through CommonFuncs.objectsEqual on the image objects, not
			// pixels; use isSameImage for pixel equality.
			return getIndex() == otherScreen.getIndex() && CommonFuncs.objectsEqual(getDevice(), ((ScreenFrame) other).getDevice()) && CommonFuncs.objectsEqual(getImage(), (((ScreenFrame) other).getImage()));
		}
		return false;
	}

	public boolean isSameImage(Object other)
	{
		if (other != null && other instanceof ScreenFrame)
		{
			BufferedImage otherImage = (((ScreenFrame) other).getImage());
			int width, height;
			// Both frames must have an image; sizes are compared first, then every pixel by ARGB
			// value.
			if (getImage().getWidth() != (width = otherImage.getWidth()) || getImage().getHeight() != (height = otherImage.getHeight()))
			{
				return false;
			}
			for (int x = 0; x < width; x++)
			{
				for (int y = 0; y < height; y++)
				{
					if (getImage().getRGB(x, y) != otherImage.getRGB(x, y))
					{
						return false;
					}
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public ScreenFrame self()
	{
		return this;
	}

	public ScreenFrame withImage(BufferedImage newImage)
	{
		// Keeps the original timestamp but drops the name, so getName falls back to null once the
		// device is gone.
		return new ScreenFrame(newImage, getIndex(), getDevice(), getTimestamp(), null);
	}

	public ScreenFrame withoutImage()
	{
		return withImage(null);
	}
	
	@Override
	public Object clone(){
		return self();
	}
	
}
