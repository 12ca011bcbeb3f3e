/*
 * Holds one report screenshot with optional markers (a highlight rectangle, a swipe arrow, a pinch
 * gesture, a crosshair point) and status flags. Constructors and setters keep the image in a
 * CachedImage and rebuild its thumbnail at the report table's screenshot cell size.
 * getDisplayImage returns that thumbnail, or a shared error or busy image loaded once at class
 * initialization. render draws the markers on the full image, and save writes either that rendered
 * image or the untouched source.
 */
package com.torlelin.image.report;

import com.torlelin.image.ImageUtils;
import com.torlelin.imagecache.CachedImage;
import com.torlelin.imagecache.ImageMarkers;
import com.torlelin.imagecache.ScaleMode;
import com.torlelin.image.sync.RollMode;
import com.torlelin.config.ProductConfig;

import imagestudio.ImageStudioApp;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

public class ScreenImage
{
	private static Logger _log = Logger.getLogger(ScreenImage.class);

	private static URL errorDialogUrl = ImageStudioApp.class.getResource("/imagestudio/resources/errorDialog.png");
	private static URL busyIconUrl = ImageStudioApp.class.getResource("/imagestudio/resources/busyicons/busy.jpg");
	static protected BufferedImage errorImage;
	static protected BufferedImage busyImage;

	/**
	 * Both images load when the class initializes. An IOException is logged, and any image not yet
	 * read stays null.
	 */
	static
	{
		try
		{
			errorImage = ImageIO.read(errorDialogUrl);
			busyImage = ImageIO.read(busyIconUrl);
		} catch (IOException e)
		{
			_log.error("Can't read images", e);
		}
	}

	public RollMode rollMode = RollMode.NO_ROLL;
	public String screenshotName = null;


	public boolean imageChanged = false;
	protected ImageViewerDialog panel = null;
	protected CachedImage imageSource = null;
	protected String videoPath = null;
	protected Rectangle rectangle = null;
	protected boolean success = true;
	protected Point startPoint = null;
	protected Point endPoint = null;
	/**
	 * The pinch center and target describe a two-finger gesture; pinchIn picks whether its arrows
	 * point toward or away from the center.
	 */
	protected Point pinchCenter = null;
	protected Point pinchTarget = null;
	protected boolean pinchIn = true;
	protected Point highlightPoint = null;
	protected boolean busy = false;



	public ScreenImage(BufferedImage imageSource, Rectangle highlightedRectangle) {
		this(new CachedImage(imageSource), highlightedRectangle);
	}

	public ScreenImage(BufferedImage imageSource, Rectangle highlightedRectangle, String videoPath) {
		this(new CachedImage(imageSource), highlightedRectangle, videoPath);
	}

	public ScreenImage(CachedImage imageSource, Rectangle highlightedRectangle) {
		this(imageSource, highlightedRectangle, null);
	}

	/**
	 * Every other data constructor leads here. The thumbnail is sized to the screenshot column
	 * width by the table row height and uses SHRINK scaling.
	 */
	public ScreenImage(CachedImage imageSource, Rectangle highlightedRectangle, String videoPath) {
		this.imageSource = imageSource;
		this.rectangle = highlightedRectangle;
        int rowHeight = ManualReportManager.getInstance().reportPanel.getPanel().getTable().getRowHeight();
		int colWidth = ManualReportManager.getInstance().getPanel().getPanel().getTable().getScreenShotColumnWidth();
        this.imageSource.createThumbnail(highlightedRectangle, new Dimension(colWidth, rowHeight), ScaleMode.SHRINK);
        if (imageSource != null)
		{
			this.imageChanged = true;
		}
		// The video is copied into a video folder under the report path. A copy failure is only
		// printed, and the original path is still stored.
		if(videoPath!=null){
			String videoDir = ManualReportManager.getInstance().getReportPath()+File.separator +"video";
			try {
				org.apache.commons.io.FileUtils.copyFileToDirectory(new File(videoPath), new File(videoDir));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.videoPath = videoPath;
    }

	/**
	 * Leaves imageSource null; AnalyzedCommandEvent uses this and supplies the image when its
	 * command ends.
	 */
	public ScreenImage() {

	}

	public boolean isSuccess()
	{
		return success;
	}

	/**
	 * Recording an outcome also ends the busy state, so the row stops showing the busy image.
	 */
	public void setSuccess(boolean success)
	{
		this.success = success;
		this.busy = false;
	}

	public boolean isBusy()
	{
		return busy;
	}

	public void setBusy(boolean busy)
	{
		this.busy = busy;
	}

	public ImageViewerDialog getPanel() { return panel; }

	public ImageViewerDialog setPanel(ImageViewerDialog panel) { this.panel = panel; return this.panel; }

	public BufferedImage renderDefault()
	{
		return render((BufferedImage) null);
	}

	/**
	 * A null argument falls back to the source image. Each ImageMarkers call returns the image
	 * that the next marker is drawn on.
	 */
	public BufferedImage render(BufferedImage image)
	{
		if (image == null)
		{
			image = imageSource == null ? null : imageSource.getImage();
		}

		BufferedImage base = image;
		// At most one of rectangle, arrow or pinch is drawn, in that priority. In manual mode the
		// rectangle is skipped, so an arrow or pinch can still be drawn.
		if(rectangle != null && !ProductConfig.isManualMode()) {//in manual testing do not draw rectangle
			base = ImageMarkers.drawRectangle(base, rectangle);
		}else if(startPoint != null && endPoint != null)
		{
			base = ImageMarkers.drawArrowClipped(base, startPoint, endPoint, true);
		}else if (pinchCenter != null && pinchTarget != null)
		{
			// The secondary point mirrors the target vertically through the center and takes the
			// center's x: center (100,200) and target (100,150) give (100,250).
			Point secondary = new Point((int)pinchCenter.getX(), (int)(2.0 * pinchCenter.getY() - pinchTarget.getY()));
			// Pinch in draws both arrows toward the center; pinch out draws them from the center
			// outward.
			if(pinchIn) {
				base = ImageMarkers.drawArrowClipped(base, pinchTarget, pinchCenter, true);
				base = ImageMarkers.drawArrowClipped(base, secondary, pinchCenter, true);
			} else {
				base = ImageMarkers.drawArrowClipped(base, pinchCenter, pinchTarget, true);
				base = ImageMarkers.drawArrowClipped(base, pinchCenter, secondary, true);
			}

		}
		if (highlightPoint != null)
		{
			base = ImageMarkers.drawCrosshair(base, highlightPoint, Color.RED);
		}

		return base;
	}

	public BufferedImage getSourceImage()
	{
		return imageSource.getImage();
	}

	/**
	 * A null source is ignored, keeping the previous image and flags.
	 */
	public void setImageSource(CachedImage imageSource)
	{
		if (imageSource == null)
		{
			return;
		}
        this.imageChanged = true;
        this.imageSource = imageSource;
        int rowHeight = ManualReportManager.getInstance().reportPanel.getPanel().getTable().getRowHeight();
		int colWidth = ManualReportManager.getInstance().getPanel().getPanel().getTable().getScreenShotColumnWidth();
        imageSource.createThumbnail(rectangle, new Dimension(colWidth, rowHeight), ScaleMode.SHRINK);
    }

	public void saveTo(File file)
	{
		save(file, false);
	}

	/**
	 * Silent mode renders the markers and writes a PNG, only logging failures. Otherwise
	 * CachedImage writes the raw source.
	 */
	public void save(File file, boolean silent)
	{
		if (silent)
		{
			BufferedImage normal = renderDefault();
			try
			{
				ImageUtils.savePng(normal, file);
			} catch (Exception e)
			{
				_log.error("Can't save image to " + file, e);
			}
		} else
		{
			imageSource.saveImageTo(file);
		}
	}

	public void setImage(BufferedImage image)
	{
		setImageSource(new CachedImage(image));
	}

	public Rectangle getRectangle()
	{
		return rectangle;
	}

	public void setRectangle(Rectangle rectangle)
	{
		this.rectangle = rectangle;
        int rowHeight = ManualReportManager.getInstance().reportPanel.getPanel().getTable().getRowHeight();
		int colWidth = ManualReportManager.getInstance().getPanel().getPanel().getTable().getScreenShotColumnWidth();
        // createThumbnail takes only the rectangle, so this and the arrow and pinch setters all
        // rebuild the same rectangle-based thumbnail.
        this.imageSource.createThumbnail(rectangle, new Dimension(colWidth, rowHeight), ScaleMode.SHRINK);
    }

	public void setLine(Point start, Point end)
	{
		this.startPoint = start;
		this.endPoint = end;
        int rowHeight = ManualReportManager.getInstance().reportPanel.getPanel().getTable().getRowHeight();
		int colWidth = ManualReportManager.getInstance().getPanel().getPanel().getTable().getScreenShotColumnWidth();
        this.imageSource.createThumbnail(rectangle, new Dimension(colWidth, rowHeight), ScaleMode.SHRINK);
    }

	public void setPinch(Point center, Point target, boolean pinchIn)
	{
		this.pinchCenter = center;
		this.pinchTarget = target;
		this.pinchIn = pinchIn;
        int rowHeight = ManualReportManager.getInstance().reportPanel.getPanel().getTable().getRowHeight();
		int colWidth = ManualReportManager.getInstance().getPanel().getPanel().getTable().getScreenShotColumnWidth();
        this.imageSource.createThumbnail(rectangle, new Dimension(colWidth, rowHeight), ScaleMode.SHRINK);
    }

	/**
	 * The error image takes priority over the busy image when both flags are set.
	 */
	public Image getDisplayImage()
	{
		if (!success)
		{
			return errorImage;
		}

		if (busy)
		{
			return busyImage;
		}

		return imageSource.getThumbnail();
	}

	public Point getPoint(boolean startPoint)
	{
		return startPoint ? this.startPoint : this.endPoint;
	}

	public File getFile()
	{
		return imageSource.getFile();
	}
}
