/*
 * Holds one template image of an element together with how it should be matched and where it came
 * from. Matching settings (matcher, similarity, min/max/jump scale range) drive getCache,
 * matchesAt and the scaled children built by buildScaledVariants. Originator data records the
 * scene the template was cut from and its position, so cropToOriginator can cut it again.
 * Persistence pairs an image file with a sibling .properties file: setFile reads it, save writes
 * both, delete removes both, and fromElement builds an instance from an XML element. Main color,
 * width, height, file, sample-point cache and children are computed on first use; setImage and
 * setFilterType clear the sample-point cache.
 */
package com.torlelin.image;

import com.torlelin.image.matcher.AbstractMatcher;
import com.torlelin.image.matcher.AdvanceSimilarityMatcher;
import com.torlelin.image.matcher.ColorGridMatcher;
import com.torlelin.image.matcher.ContrastMatcher;
import com.torlelin.image.matcher.SimilarityMatcher;
import com.torlelin.image.matcher.SizeToleranceMatcher;
import com.torlelin.image.matcher.StrictMatcher;
import com.torlelin.imagecache.SoftCachedImage;
import com.torlelin.imagestudio.model.DeviceKind;
import com.torlelin.imagestudio.model.FileUtils;
import com.torlelin.imagestudio.model.ImageLoader;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.imagestudio.model.Scene;
import com.torlelin.imagestudio.model.SceneManager;
import com.torlelin.imagestudio.model.Zone;
import com.torlelin.imagestudio.model.ZoneManager;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.apache.commons.io.output.StringBuilderWriter;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public final class TemplateImage implements TemplateImageApi {

	private String name = null;
	/**
	 * Integer.MAX_VALUE marks the main color as not yet computed; the getters fill it on first
	 * call.
	 */
	private int mainColor = Integer.MAX_VALUE;
	private int similarity = 97;
	private boolean valid = false;
	private DeviceKind originator = DeviceKind.UNKNOWN;
	/**
	 * -1 means the originator size is unknown; it is filled from the scene in
	 * setOriginatorFilePath or from the properties file.
	 */
	private int originatorWidth = -1;
	private int originatorHeight = -1;
	/**
	 * min and max are percentages below and above full size, and jump is the step in percent, all
	 * used by buildScaledVariants; min and max both zero means no scaled variants.
	 */
	private int min = 0;
	private int max = 0;
	private int jump = 1;

	@Override
	public int getMainColor(BufferedImage scene) {
		// The first call computes the color from the scene passed in, not from the template; later
		// calls return that cached value whatever scene is given. Returns 0 without caching while
		// no image holder is set.
		if (mainColor == Integer.MAX_VALUE) {
			if (imageHolder == null) {
				return 0;
			}
			mainColor = ImageUtils.getDominantColors(scene)[0].getRGB();
		}
		return mainColor;
	}

	@Override
	public int getMainColor() {
		// Same lazy rule as above, but computed from the template's own image.
		if (mainColor == Integer.MAX_VALUE) {
			if (imageHolder == null) {
				return 0;
			}
			mainColor = ImageUtils.getDominantColors(getImage())[0].getRGB();
		}
		return mainColor;
	}

	@Override
	public void setMainColor(int mainColor) {
		this.mainColor = mainColor;

	}

	@Override
	public int getSimilarity() {
		return similarity;
	}

	@Override
	public void setSimilarity(int similarity) {
		this.similarity = similarity;
	}

	public boolean isValid() {
		return valid;
	}

	@Override
	public DeviceKind getOriginator() {
		return originator;
	}

	private void setOriginator(DeviceKind originator) {
		this.originator = originator;
	}

	public int getOriginatorWidth() {
		return originatorWidth;
	}

	private void setOriginatorWidth(int originatorWidth) {
		this.originatorWidth = originatorWidth;
	}

	public int getOriginatorHeight() {
		return originatorHeight;
	}

	private void setOriginatorHeight(int originatorHeight) {
		this.originatorHeight = originatorHeight;
	}

	@Override
	public int getMin() {
		return min;
	}

	@Override
	public void setMin(int min) {
		this.min = min;
	}

	@Override
	public int getMax() {
		return max;
	}

	@Override
	public void setMax(int max) {
		this.max = max;
	}

	@Override
	public int getJump() {
		return jump;
	}

	@Override
	public void setJump(int jump) {
		this.jump = jump;
	}

	@Override
	public int getOriginatorX() {
		return originatorX;
	}

	@Override
	public void setOriginatorX(int originatorX) {
		this.originatorX = originatorX;
	}

	@Override
	public int getOriginatorY() {
		return originatorY;
	}

	@Override
	public void setOriginatorY(int originatorY) {
		this.originatorY = originatorY;
	}

	private void setChildren(ArrayList<TemplateImageApi> children) {
		this.children = children;
	}

	@Override
	public void setCache(Object cache) {
		this.cache = cache;

	}

	@Override
	public boolean isDefault() {
		return isDefault;
	}

	private void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	@Override
	public Object getExtra() {
		return extra;
	}

	@Override
	public void setExtra(Object extra) {
		this.extra = extra;
	}

	@Override
	public BufferedImage getImage() {
		// Throws NullPointerException while no image has been set, since imageHolder starts null.
		return imageHolder.getImage();
	}

	@Override
	public void clearCache() {
		// Acts only on the soft-cached image holder; the sample-point cache field is left as it
		// is.
		imageHolder.deleteSavedFile();
	}

	/**
	 * @return the filterType
	 */
	@Override
	public ImageMatcher getFilterType() {
		return filterType;
	}

	@Override
	public boolean hasFile() {
		// Reports whether a file is set without triggering the lazy naming in getFile.
		return file != null;

	}

	@Override
	public File getFile() {
		// The first call chooses a file and keeps it: the element's zone, or the selected zone
		// when the element has none, gives a subfolder of the project base directory, else the
		// base directory itself is used. For name "login" in zone "Main" the candidate is
		// Main/login.PNG, made unique by FileUtils.getUniqueFile. setFile also loads any matching
		// .properties.
		if (file == null) {
			String name = getName();
			Zone zone = getZone();
			if (zone == null) {
				zone = ZoneManager.getInstance().getSelectedZone();
			}
			if (zone != null) {
				String zoneName = FileUtils
						.removeInvalidChars(zone.getName());
				zoneName = FileUtils.removeInvalidChars(zoneName.trim());
				// A zone name that is empty after cleaning and trimming falls through to the base
				// directory.
				if (!zoneName.isEmpty()) {
					File zoneFolder = new File(ProjectModel.getInstance()
							.getProject().getBaseDirectory(), zoneName);
					File f = FileUtils.getUniqueFile(zoneFolder, name + ".PNG");
					setFile(f);
					return file;
				}
			}
			File f = FileUtils.getUniqueFile(ProjectModel.getInstance()
					.getProject().getBaseDirectory(), name + ".PNG");
			setFile(f);
		}
		return file;
	}

	private Zone getZone() {
		if (scene != null) {
			return ZoneManager.getInstance().findZoneContaining(scene);
		}
		return null;
	}

	@Override
	public int getWidth() {
		// -1 marks the size as unknown, so it is read from the image on demand;
		// buildScaledVariants resets it to -1 on each scaled child.
		if (width == -1) {
			width = getImage().getWidth();
		}
		return width;
	}

	@Override
	public void setWidth(int width) {
		this.width = width;
	}

	@Override
	public int getHeight() {
		if (height == -1) {
			height = getImage().getHeight();
		}
		return height;
	}

	@Override
	public void setHeight(int height) {
		this.height = height;
	}

	@Override
	public BufferedImage loadOriginatorImage() {
		// Looks up the scene by the file-name part of the stored path; returns null when no path
		// is set or no scene has that name.
		String name = getOriginatorFileName();
		if (name == null) {
			return null;
		}
		Scene scene = SceneManager.getInstance().findSceneByName(name);
		if (scene == null) {
			return null;
		}
		return scene.getImage();

	}

	@Override
	public boolean cropToOriginator() {
		BufferedImage image = loadOriginatorImage();
		if (image == null) {
			return false;
		}
		// Uses the stored width and height, so the crop keeps the current template size;
		// coordinates outside the originator image make getSubimage throw RasterFormatException.
		setImage(image.getSubimage(getOriginatorX(), getOriginatorY(),
				getWidth(), getHeight()));
		return true;
	}

	@Override
	public ImageElement getScene() {
		return scene;
	}

	@Override
	public void setScene(ImageElement scene) {
		this.scene = scene;
	}

	@Override
	public String getName() {
		if (name != null) {
			return name;
		}
		// Falls back to the element's name, so a template without its own name needs an element.
		return scene.getName();
	}

	@Override
	public void setName(String name) {
		this.name = name;

	}

	private ImageElement scene = null;

	private int height = -1;
	private int width = -1;
	private String originatorFilePath = null;
	private int originatorX = -1, originatorY = -1;
	private ArrayList<TemplateImageApi> children = null;
	private Object cache;
	private boolean isDefault = false;
	private Object extra;
	private SoftCachedImage imageHolder;
	private ImageMatcher filterType = null;
	private File file;

	@Override
	public synchronized Object getCache() {
		// Sample points depend on both the image and the matcher, which is why setImage and
		// setFilterType null this field; the method is synchronized so two threads do not both
		// compute it.
		if (cache == null) {
			Object obj = getFilterType().getSamplePoints(this);

			setCache(obj);
		}
		return cache;
	}

	@Override
	public String getOriginatorFileName() {
		// Returns null if no originator path has been set.
		if (originatorFilePath == null) {
			return null;
		}
		return new File(originatorFilePath).getName();
	}

	public boolean matchesAt(final BufferedImage scene, final Point pos) {
		// Delegates to the current matcher at the given position and keeps only its found flag.
		SearchResult s = getFilterType().match(scene, this, pos);
		return s.found;
	}

	@Override
	public void setOriginatorFilePath(String originatorName) {
		// The whole string is stored and the scene is looked up by it as given; when no scene
		// matches, the earlier originator kind and size stay as they were.
		this.originatorFilePath = originatorName;
		if (originatorName != null) {
			Scene s = SceneManager.getInstance().findSceneByName(originatorName);
			if (s != null) {
				setOriginator(s.getOriginator());
				setOriginatorWidth(s.getWidth());
				setOriginatorHeight(s.getHeight());
			}
		}
	}

	public void setOriginatorInfo(DeviceKind kind, int width, int height) {
		setOriginator(kind);
		setOriginatorWidth(width);
		setOriginatorHeight(height);
	}

	@Override
	public TemplateImageApi copyFor(ImageElement imageElement) {
		// Builds a template for another element with the same settings. The file is copied only
		// when already set, so copying does not trigger getFile's naming. getMainColor, getWidth,
		// getHeight and getChildren compute their values if still unknown. The same image object
		// is handed to setImage, the same children list is assigned, and the originator path
		// becomes just its file name.
		TemplateImage copy = new TemplateImage();
		copy.setScene(imageElement);
		copy.name = name;
		if (file != null) {
			copy.setFile(getFile());
		}
		copy.setMainColor(getMainColor());
		copy.setExtra(getExtra());
		copy.setSimilarity(getSimilarity());
		copy.setDefault(isDefault());
		copy.setOriginatorX(getOriginatorX());
		copy.setImage(getImage());
		copy.setFilterType(getFilterType());
		copy.setOriginatorFilePath(getOriginatorFileName());
		copy.setOriginatorY(getOriginatorY());
		copy.setOriginator(getOriginator());
		copy.setOriginatorHeight(getOriginatorHeight());
		copy.setOriginatorWidth(getOriginatorWidth());
		copy.setChildren(getChildren());
		copy.setMin(getMin());
		copy.setMax(getMax());
		copy.setJump(getJump());
		copy.setWidth(getWidth());
		copy.setHeight(getHeight());
		return copy;
	}

	@Override
	public void buildScaledVariants() {
		// Variants are built only for the size-tolerance matcher with a non-empty range; otherwise
		// children stay null and each getChildren call tries again.
		if (getMin() == 0 && getMax() == 0) {
			return;
		}
		if (!SizeToleranceMatcher.getInstance().equals(getFilterType())) {
			return;
		}
		// The list is set before the loop so that copyFor's getChildren call inside it returns
		// this list instead of re-entering this method; each child thus receives the same list
		// that is being filled.
		setChildren(new ArrayList<TemplateImageApi>());
		// Scale runs from 1 - min/100 upward in steps of jump/100 while below 1 + max/100: min 10,
		// max 10, jump 5 gives 0.90, 0.95, 1.00, 1.05. jump must be positive or the loop never
		// ends.
		for (double i = (1 - getMin() / 100.0); i < 1 + getMax() / 100.0; i += getJump() / 100.0) {
			TemplateImage img = (TemplateImage) copyFor(scene);
			img.setImage(ImageUtils.scaleBy(getImage(), i));
			img.setWidth(-1);
			img.setHeight(-1);
			getChildren().add(img);
		}
		setDefault(true);
	}

	@Override
	public String[] getFilterNames() {
		String[] names = null;
		// The color-grid matcher and the strict/similarity family each offer the other family as
		// alternatives; any other matcher offers only itself.
		if (getFilterType().equals(ColorGridMatcher.getInstance())) {
			names = new String[] { ColorGridMatcher.getInstance().getName(),
					AdvanceSimilarityMatcher.getInstance().getName(),
					StrictMatcher.getInstance().getName() };
		} else if (getFilterType().equals(StrictMatcher.getInstance())
				|| getFilterType().equals(
						SimilarityMatcher.getInstance())
				|| getFilterType().equals(
						AdvanceSimilarityMatcher.getInstance())) {
			names = new String[] { StrictMatcher.getInstance().getName(),
					AdvanceSimilarityMatcher.getInstance().getName(),
					ColorGridMatcher.getInstance().getName() };
		} else {
			names = new String[] { getFilterType().getName() };
		}
		return names;
	}

	@Override
	public ArrayList<TemplateImageApi> getChildren() {
		// Builds the scaled variants lazily; still returns null when buildScaledVariants does not
		// apply.
		if (children == null) {
			buildScaledVariants();
		}
		return children;
	}

	@Override
	public void setFile(File file) {
		this.file = file;
		if (file != null) {
			// The sibling name replaces the last four characters, so "login.PNG" maps to
			// "login.properties"; this expects a three-letter extension.
			String s = file.getName();
			File f = new File(file.getParentFile(), s.substring(0,
					s.length() - 4)
					+ ".properties");
			if (f.exists()) {
				try {
					Properties properties = new Properties();

					FileReader reader = new FileReader(f);
					properties.load(reader);
					reader.close();
					// Originator keys are read only when the scene name is present. A missing or
					// non-numeric x or y stops reading through the outer catch, while the optional
					// kind, width and height keys are each skipped on their own failure.
					if (properties.containsKey("scene.originator.name")) {
						setOriginatorFilePath(properties
								.getProperty("scene.originator.name"));
						setOriginatorX(Integer.parseInt(properties
								.getProperty("originator.x")));
						setOriginatorY(Integer.parseInt(properties
								.getProperty("originator.y")));
						if (properties.containsKey("originator")) {
							try {
								DeviceKind d = DeviceKind.valueOf(properties
										.getProperty("originator"));
								setOriginator(d);
							} catch (Throwable e) {
							}
						}
						if (properties.containsKey("originator.width")) {
							try {
								setOriginatorWidth(Integer.valueOf(properties
										.getProperty("originator.width")));
							} catch (Throwable e) {
							}
						}
						if (properties.containsKey("originator.height")) {
							try {
								setOriginatorHeight(Integer.valueOf(properties
										.getProperty("originator.height")));
							} catch (Throwable e) {
							}
						}
					}

				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public void setFilterType(ImageMatcher t) {
		// The sample points depend on the matcher, so the cache is dropped; isDefault follows
		// whether the new matcher is the size-tolerance one.
		setCache(null);
		filterType = t;
		if (SizeToleranceMatcher.getInstance().equals(t)) {
			isDefault = true;
		} else {
			isDefault = false;
		}
	}

	/**
	 * Hex of the top-left pixel's ARGB value as a signed int; for example opaque white gives
	 * getRGB -1 and so "0x-1".
	 */
	protected String imageColorHex = null;

	@Override
	public void setImage(BufferedImage bufferedImage) {
		// Cache and extra describe the old image, so both are dropped before the new image is
		// wrapped; width, height and main color are kept.
		setCache(null);
		setExtra(null);
		this.imageHolder = new SoftCachedImage(bufferedImage);
		if (bufferedImage != null) {
			imageColorHex = "0x"
					+ Integer.toString(bufferedImage.getRGB(0, 0), 16);
		}
	}

	@Override
	public void resetImageCopy() {
		// Replaces the held image with a grayscale clone; the sample-point cache is not cleared
		// here.
		this.imageHolder = new SoftCachedImage(ImageUtils.toGrayscaleAuto(
				ImageUtils.cloneImage(imageHolder.getImage())));
	}

	@Override
	public void delete() {
		// getFile may first assign a fresh name when none is set; a failed delete of the image or
		// its .properties file is only logged.
		if (!getFile().delete()) {
			Logger.getLogger(TemplateImage.class).error("Can't delete " + file.getName() + " from the hard drive");
		}
		String s = file.getName();
		File f = new File(file.getParentFile(), s.substring(0,
				s.length() - 4)
				+ ".properties");
		if (!f.delete()) {
			Logger.getLogger(TemplateImage.class).error("Can't delete " + f.getName() + " from the hard drive");
		}
	}

	@Override
	public void save() {
		if (getFile() == null) {
			return;
		}
		// A file named "tmp..." or "element..." gets a new file derived from the template's name,
		// unless the name itself starts with "element". The old image and properties are removed
		// only after the new write succeeds, since an IOException is rethrown before that point.
		boolean fileToDelete = false;
		File oldFile = getFile();
		String s = getFile().getName();
		File prop = new File(getFile().getParentFile(), s.substring(0,
				s.length() - 4)
				+ ".properties");
		if (s.startsWith("tmp")
				|| (s.startsWith("element") && !getName().startsWith("element"))) {
			System.out.println("should change element name");
			fileToDelete = true;
			file = null;
			getFile();
		}
		// The extension picks the writer: "png" in any case uses ImageUtils.savePng, and any other
		// extension goes to ImageIO as the format name.
		int lastDot = getFile().getName().lastIndexOf('.');
		String type = getFile().getName().substring(lastDot + 1);
		try {
			getFile().getParentFile().mkdirs();
			if (type.equalsIgnoreCase("png")) {
				ImageUtils.savePng(getImage(), getFile());
			} else {
				ImageIO.write(getImage(), type, getFile());
			}
			System.out.println("Save image file: " + getFile());
			// Properties are written only when an originator is known, using the same keys that
			// setFile reads back.
			if (getOriginatorFileName() != null) {
				Properties properties = new Properties();
				properties.setProperty("scene.originator.name",
						getOriginatorFileName());
				properties.setProperty("originator.x",
						Integer.toString(getOriginatorX()));
				properties.setProperty("originator.y",
						Integer.toString(getOriginatorY()));
				properties.setProperty("originator", getOriginator().name());
				properties.setProperty("originator.width",
						String.valueOf(getOriginatorWidth()));
				properties.setProperty("originator.height",
						String.valueOf(getOriginatorHeight()));
				String s2 = getFile().getName();
				File f2 = new File(getFile().getParentFile(),
						s2.substring(0, s2.length() - 4) + ".properties");
				StringBuilderWriter writer = new StringBuilderWriter();
				properties.store(writer, null);
				String file = writer.toString();
				// drop the timestamp line written by Properties.store
				int i = file.indexOf('\n');
				if (i >= 0) {
					file = file.substring(i + 1);
				}
				try (FileWriter fileWriter = new FileWriter(f2)) {
					fileWriter.write(file);
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		if (fileToDelete) {
			oldFile.delete();
			prop.delete();
		}
	}

	public static TemplateImage fromElement(Element e, File scenePath) {
		TemplateImage i = new TemplateImage();
		// DOM getAttribute returns an empty string for a missing attribute, so a missing scanner
		// reaches parseFilterType's fallback to the strict matcher, and the empty checks below
		// leave defaults in place.
		String scanner = e.getAttribute("scanner");
		i.setFilterType(parseFilterType(scanner));

		String fileName = e.getAttribute("file");
		// Both separator styles are mapped to the platform one so paths written on either kind of
		// system resolve.
		fileName = fileName.replace("\\", File.separator).replace("/",
				File.separator);
		// setFile also reads any sibling .properties file for originator data.
		i.setFile(new File(scenePath, fileName));

		String imageTypeStr = e.getAttribute("imageType");
		// -1 is passed to ImageLoader when no imageType attribute is given.
		int imageType = -1;
		if (imageTypeStr != null && !imageTypeStr.isEmpty()) {
			imageType = Integer.parseInt(imageTypeStr);
		}
		BufferedImage newImage = ImageLoader.loadImage(scenePath,
				fileName, imageType);

		i.setImage(newImage);
		String mainColor = e.getAttribute("mainColor");
		if (mainColor != null && !mainColor.isEmpty()) {
			// The attribute is parsed as hexadecimal, so "ff0000" gives 16711680.
			i.setMainColor(Integer.parseInt(mainColor, 16));
		}
		String similarity = e.getAttribute("similarity");
		if (similarity != null && !similarity.isEmpty()) {
			i.setSimilarity(Integer.parseInt(similarity));
		}

		String min = e.getAttribute("min");
		if (min != null && !min.isEmpty()) {
			i.setMin(Integer.parseInt(min));
		}
		String max = e.getAttribute("max");
		if (max != null && !max.isEmpty()) {
			i.setMax(Integer.parseInt(max));
		}
		String jump = e.getAttribute("jump");
		if (jump != null && !jump.isEmpty()) {
			i.setJump(Integer.parseInt(jump));

		}

		return i;
	}

	/**
	 * Maps a scanner attribute to a matcher: "font" and the contrast matcher's name give the
	 * contrast matcher; "default", null and any unknown value give the strict matcher; the other
	 * matcher names map to their own matcher.
	 */
	private static ImageMatcher parseFilterType(String value) {
		AbstractMatcher value2 = null;
		if (value == null) {
			value2 = StrictMatcher.getInstance();
		} else if (value.equals("font")) {
			value2 = ContrastMatcher.getInstance();
		} else if (value.equals("default"))	{	
			{
				value2 = StrictMatcher.getInstance();
			}
		} else if (value.equals(ContrastMatcher.getInstance()
				.getName())) {
			value2 = ContrastMatcher.getInstance();
		} else if (value.equals(StrictMatcher.getInstance()
				.getName())) {
			value2 = StrictMatcher.getInstance();
		} else if (value.equals(SimilarityMatcher.getInstance()
				.getName())) {
			value2 = SimilarityMatcher.getInstance();
		} else if (value.equals(AdvanceSimilarityMatcher
				.getInstance().getName())) {
			value2 = AdvanceSimilarityMatcher.getInstance();
		} else if (value.equals(ColorGridMatcher.getInstance()
				.getName())) {
			value2 = ColorGridMatcher.getInstance();
		} else if (value.equals(SizeToleranceMatcher.getInstance()
				.getName())) {

			value2 = SizeToleranceMatcher.getInstance();
		} else {
			value2 = StrictMatcher.getInstance();
		}
		return value2;
	}

}
