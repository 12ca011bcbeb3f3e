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
public final class ScreenData2 implements Screen, Cloneable
{
	public final BufferedImage image;
	private final int index;
	private final WeakReference<DeviceControl> deviceRef;
	private final long timestamp;
	private final String name;

	public ScreenData2(BufferedImage image, int index, DeviceControl device)
	{
		// Timestamp is taken at construction, not at capture.
		this(image, index, device, System.currentTimeMillis(), null);
	}

	public ScreenData2(BufferedImage image, int index, DeviceControl device, String name)
	{
		this(image, index, device, System.currentTimeMillis(), name);
	}

	private ScreenData2(BufferedImage image, int index, DeviceControl device, long timestamp, String name)
	{
		this.image = image;
		this.index = index;
		deviceRef = new WeakReference<DeviceControl>(device);
		this.timestamp = timestamp;
		this.name = name;
	}

	public ScreenData2(AbstractInputEventHandler remoteControl, boolean rotation, int retryIfBlackMilli)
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
		if (other != null && other instanceof ScreenData2)
		{
			ScreenData2 otherScreen = (ScreenData2) other;
			// Image comparison goes through CommonFuncs.objectsEqual on the image objects, not
			// pixels; use isSameImage for pixel equality.
			return getIndex() == otherScreen.getIndex() && CommonFuncs.objectsEqual(getDevice(), ((ScreenData2) other).getDevice()) && CommonFuncs.objectsEqual(getImage(), (((ScreenData2) other).getImage()));
		}
		return false;
	}

	public boolean isSameImage(Object other)
	{
		if (other != null && other instanceof ScreenData2)
		{
			BufferedImage otherImage = (((ScreenData2) other).getImage());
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
	public ScreenData2 self()
	{
		return this;
	}

	public ScreenData2 withImage(BufferedImage newImage)
	{
		// Keeps the original timestamp but drops the name, so getName falls back to null once the
		// device is gone.
		return new ScreenData2(newImage, getIndex(), getDevice(), getTimestamp(), null);
	}

	public ScreenData2 withoutImage()
	{
		return withImage(null);
	}
	
	@Override
	public Object clone(){
		return self();
	}
	
}
