/*
 * Recognizes text in an image region and either returns it as a string or finds a search string or
 * regular expression in it, returning the bounding boxes of the matches. getText and findText
 * check the language license, optionally turn the image into a color-distance mask, then call
 * analyzeImage, which crops to the region and follows one of two paths chosen by USE_OLD_OCR. On
 * one path a PNG is handed to a pooled external helper process through the gettextimg command and
 * its output lines are parsed; on the other, Tesseract returns words that are expanded into one
 * OcrCharacter per letter plus space and newline markers. Helper processes live in the static
 * shells list, and acquireShell reuses an idle one or starts a new one. acquireShell also counts
 * commands so that, once ocr.reset.cycle is reached, everything is closed and init runs again;
 * getInstance builds the single instance and runs init on it, which sets the default zoom and area
 * mode.
 */
package com.torlelin.image.ocr;

import com.torlelin.image.ImageUtils;
import com.torlelin.image.agent.InternalException;
import com.torlelin.imagestudio.AppUtils;
import com.torlelin.imagestudio.ErrorReporter;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.licenseutil.FeatureLicenseManager;
import com.torlelin.logging.Log4jConfig;
import com.torlelin.utils.OperatingSystemUtil;
import com.torlelin.utils.ThreadUtils;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import net.sourceforge.tess4j.TessAPI1;
import net.sourceforge.tess4j.Tesseract1;
import net.sourceforge.tess4j.Word;

import org.apache.log4j.Logger;

public class OcrHelper {

	private static Logger _log = Logger.getLogger(OcrHelper.class);
	/**
	 * Created lazily by getInstance; exit and initAll reset the process state of this same
	 * instance instead of replacing it.
	 */
	private static OcrHelper instance = null;

	/**
	 * Synchronized so that only one instance is built, and init runs on it before the first caller
	 * receives it.
	 */
	public static synchronized OcrHelper getInstance() {
		if (instance == null) {
			instance = new OcrHelper();
			instance.init();
		}
		return instance;
	}

	/**
	 * IproPlusExe process, started in init only when a positive reset cycle, a non-macOS system
	 * and the legacy OCR setting all hold; exit destroys it.
	 */
	private Process ocrProcess = null;
	/**
	 * Number of acquireShell calls since the last init; compared with resetCycle to trigger a full
	 * restart.
	 */
	private int commandCount = 0;
	/**
	 * Commands allowed between restarts; -1 or any value up to 0 disables the periodic restart.
	 */
	private int resetCycle = -1;

	/**
	 * Folder TEXT under the product temp directory; temporary OCR images go here, and on macOS it
	 * is also the helper's working directory.
	 */
	private static final File textDir;
 
	/**
	 * Stays null until a load finds the tessdata folder, so a failed load is retried on the next
	 * Tesseract analysis.
	 */
	private static List<String> tessLanguages = null;
	/**
	 * Canonical tessdata path ending with a separator, handed to each Tesseract1 instance.
	 */
	private static String tessDataPath;

	static {
		StudioConfiguration.getInstance2();
		textDir = new File(com.torlelin.utils.TempFileManager.getInstance().getProductDir(), "TEXT");
	}

	// temporary OCR images are kept only when debug.ocr is "true"
	private boolean deleteOcrImages = !"true".equals(StudioConfiguration.getInstance2().getStoredProperty("debug.ocr"));
	
	/**
	 * Maps the project's language constants to Tesseract traineddata names, e.g. LANG_GER to deu;
	 * the map is static, so repeated puts just overwrite the same pairs.
	 */
	private OcrHelper() {
		langCodes.put("LANG_ENG", "eng");
		langCodes.put("LANG_GER", "deu");
		langCodes.put("LANG_FRE", "fra");
		langCodes.put("LANG_ITA", "ita");
		langCodes.put("LANG_JPN", "jpn");
		langCodes.put("LANG_CHS", "chi_sim");
		langCodes.put("LANG_CHT", "chi_tra");
		langCodes.put("LANG_SPA", "spa");
		if (!textDir.exists())
			textDir.mkdirs();
	}

	/**
	 * Reads settings and starts processes; an invalid or absent ocr.reset.cycle or ocr.zoom leaves
	 * the earlier value in place, so after initAll an old cycle or zoom can stay in force.
	 */
	private void init() {
		String resetCycleText = StudioConfiguration.getInstance2().getStoredProperty("ocr.reset.cycle");
		if (resetCycleText != null && !resetCycleText.isEmpty()) {
			try {
				resetCycle = Integer.parseInt(resetCycleText);
			} catch (Exception ex) {
				_log.info("ocr.reset.cycle should be an integer will be ignored");
			}
		}
		// Any running OcrHelper.exe and IproPlusExe.exe tasks are killed first, then IproPlusExe
		// is started from bin/text, with that folder as working directory and -Embedding as
		// argument; a start failure is only logged.
		if ((resetCycle > 0) && OperatingSystemUtil.isNotOsx() && StudioConfiguration.getInstance().getBooleanProperty(ProjectProperty.USE_OLD_OCR)) {
			AppUtils.killAllTasks("OcrHelper.exe");
			AppUtils.killAllTasks("IproPlusExe.exe");
			StudioConfiguration.getInstance2();
			File ocrProcPath = new File(new File(new File(StudioConfiguration.getApplicationBaseDir(), "bin"), "text"), "IproPlusExe.exe");
			try {
				ocrProcess = Runtime.getRuntime().exec(new String[] { ocrProcPath.getAbsolutePath(), "-Embedding" }, null, ocrProcPath.getParentFile());
				Thread.sleep(200);
			} catch (Exception ex) {
				_log.error("Unable to init IproPlusExe.exe", ex);
			}

		}
		StudioConfiguration.getInstance2();
		(new File(com.torlelin.utils.TempFileManager.getInstance().getProductDir(), "TEXT")).mkdirs();
		// analyzeAll and zoom are the defaults getText and findText use when the caller passes
		// zoomLevel -1.
		analyzeAll = "true".equals(ProjectModel.getInstance().getProject().getProperty("ocr.analyze.all"));
		String zoomText = ProjectModel.getInstance().getProject().getProperty("ocr.zoom");
		if (zoomText != null) {
			try {
				zoom = Integer.parseInt(zoomText);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		// Counting restarts here, before the first shell below is taken, so that shell counts as
		// command 1.
		commandCount = 0;
		if (StudioConfiguration.getInstance().getBooleanProperty(ProjectProperty.USE_OLD_OCR)) {
			try {
				_log.info("Using Legacy OCR");
				// busy false leaves the new shell marked idle, so the first recognizeLines call
				// can take it; a start failure is logged, and acquireShell starts a shell on
				// demand later.
				acquireShell(false);
			} catch (Exception ex) {
				_log.error("Unable to start OCR process", ex);
			}
		} 
	}

	/**
	 * Succeeds at most once per process; language names are the file-name parts before the first
	 * dot, e.g. chi_sim.traineddata gives chi_sim.
	 */
	private static synchronized void loadTesseract() {
		if (tessLanguages == null) {
			try {
				String tessVersion = TessAPI1.TessVersion();
				File tessData = getTessDataDir();
 				if (tessData.exists() && tessData.isDirectory()) {
					tessLanguages = Arrays.stream(tessData.list())
						.filter(x -> x.endsWith(".traineddata"))
						.map(x -> x.substring(0, x.indexOf(".")))
						.collect(Collectors.toList());
					_log.info("Loaded Tesseract version " + tessVersion + ", languages: " + tessLanguages);
				} else {
					// Caught just below and logged, so tessLanguages stays null and the data path
					// is still computed.
					throw new IllegalStateException("tessdata folder [" + tessData.getAbsolutePath() + "] not ok");
				}
			} catch (Exception ex) {
				_log.error("Unable to init Tesseract process", ex);
			}
			// The data path is the tessdata folder itself and always ends with a separator.
			// For example, "/app/bin/ocr/tessdata" gives "/app/bin/ocr/tessdata/".
			File f = getTessDataDir();
			try {
				tessDataPath = f.getAbsoluteFile().getCanonicalPath();
				if (! tessDataPath.endsWith(File.separator)) {
					tessDataPath = tessDataPath + File.separator;
				}
			} catch (IOException e) {
				// Unlike a missing folder, an unresolvable path reaches the caller.
				throw new IllegalStateException("could not resolve path " + f, e);
			}
		}
		
	}

	/**
	 * Closes every shell and the IproPlusExe process, then rereads settings and starts again;
	 * acquireShell calls this when the reset cycle is reached.
	 */
	public void initAll() {
		exit();
		init();
	}

	/**
	 * Returns the first shell whose running flag is false, setting the flag to busy, or starts and
	 * registers a new one; with busy false the shell is handed out without being reserved. Worked
	 * example with resetCycle 3 and legacy OCR: init leaves commandCount at 1, two calls raise it
	 * to 3, and the next call restarts, so init sets it to 1 again and this call makes it 2.
	 */
	private synchronized OcrHelperProcess acquireShell(boolean busy) {
		if (resetCycle > 0 && commandCount >= resetCycle ) {
			_log.warn("Ocr execution commands is at " + commandCount + " going to reset OCR");
			long start = System.currentTimeMillis();
			// The wait holds this object's lock, so no shell can be acquired meanwhile; running
			// flags are cleared outside the lock by recognizeLines. After 30 seconds the restart
			// goes ahead even if a shell is still busy.
			while (true) {
				// wait until no shell is running, for up to 30 seconds
				boolean oneBusy = false;
				for (OcrHelperProcess c : shells) {
					if (c.running) {
						oneBusy = true;
					}
				}
				if (oneBusy) {
					if (System.currentTimeMillis() - start > 30000) {
						_log.warn("Wait for all shell to end timeout, can cause OCR failiers");
						break;
					} else {
						ThreadUtils.sleep(100);
					}
				} else {
					break;
				}
			}
			
			// With legacy OCR on, init starts an idle shell in the new list, and the loop below
			// then returns it.
			initAll();
		}
		commandCount++;
		for (OcrHelperProcess c : shells) {
			if (!c.running) {
				c.running = busy;
				return c;
			}
		}

		OcrHelperProcess ret = new OcrHelperProcess();		
		startShell(ret);
		// The id is taken only after the start succeeds, so a failed start consumes no id.
		ret.id = OcrHelperProcess.maxId++;
		shells.add(ret);
		ret.running = busy;
		return ret;
	}

	/**
	 * Picks the helper executable per platform: OCRHelper.exe in bin/text, or on macOS MacOCR in
	 * bin/mac-text/proc run from textDir; a start failure is reported and rethrown unchecked.
	 */
	private static void startShell(OcrHelperProcess ret) {
		HashMap<String, String> env = new HashMap<String, String>(System.getenv());

		String[] envp = new String[env.size()];
		int i = 0;
		for (String k : env.keySet()) {
			envp[i] = k + "=" + env.get(k);
			i++;
		}

		StudioConfiguration.getInstance2();
		File distBin = new File(StudioConfiguration.getApplicationBaseDir(), "bin");
		File appDir = null;
		String exePath = null;
		if (OperatingSystemUtil.isNotOsx()) {
			appDir = new File(distBin, "text");
			exePath = new File(appDir, "OCRHelper.exe").getAbsolutePath();
		} else {
			File textDir2 = new File(distBin, "mac-text");
			appDir = new File(textDir2, "proc");
			exePath = new File(appDir, "MacOCR").getAbsolutePath();
			appDir = textDir;
		}
		try {
			OcrHelperProcess.start(ret, appDir, exePath);
			return;
		} catch (Exception ex) {
			ErrorReporter.getInstance().logException(ex);
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Closes every shell and replaces the shared list with an empty one, then destroys IproPlusExe
	 * if it was started.
	 */
	public void exit() {
		for (OcrHelperProcess c : shells) {
			c.close();
		}
		shells = new ArrayList<OcrHelperProcess>();
		if (ocrProcess != null) {
			ocrProcess.destroy();
			ocrProcess = null;
		}
	}

	/**
	 * Crops the image to region unless the whole area is analyzed or the image is marked resized,
	 * then recognizes characters with the helper process or Tesseract; in whole-area mode the
	 * region instead filters the results by position.
	 */
	private ArrayList<OcrCharacter> analyzeImage(BufferedImage image, int zoomLevel, String searchText, Rectangle region, boolean analyzeAllArea, String textFilter, int padLeft, int padTop, String language, boolean resized) {
		_log.debug("OCR analyzeImage: z=" + zoomLevel + ", t=" + searchText + ", pa=" + analyzeAllArea + ", tf=" + textFilter);
		// A region at the origin is replaced by a copy moved to (1,1) with the same size.
		if ((region != null) && (region.getX() == 0.0d) && (region.getY() == 0.0d)) {
			region = new Rectangle(1, 1, region.width, region.height);
		}
		// Clamping changes the caller's Rectangle in place. Example: a 100x50 image and region
		// (90,10,30,60) give width 10 and height 40 before cropping.
		if (!analyzeAllArea && !resized) {
			if (region != null) {
				if (region.x < 0) {
					region.x = 0;
				}
				if (region.y < 0) {
					region.y = 0;
				}
				if (region.x + region.width > image.getWidth()) {
					region.width = (image.getWidth() - region.x);
				}
				if (region.y + region.height > image.getHeight()) {
					region.height = (image.getHeight() - region.y);
				}
				image = image.getSubimage(region.x, region.y, region.width, region.height);
			}
		}
		ArrayList<OcrCharacter> ret = new ArrayList<>();
		if (StudioConfiguration.getInstance().getBooleanProperty(ProjectProperty.USE_OLD_OCR)) {
			long start = System.currentTimeMillis();
			// Helper path: the image is written as PNG, sent to a helper shell and each returned
			// line parsed; recognizeLines deletes the PNG.
			String[] lines = recognizeLines(zoomLevel, searchText, textFilter, language, saveTempImage(image), start);		
			appendEntries(zoomLevel, region, analyzeAllArea, padLeft, padTop, resized, ret, lines);
		} else {
			loadTesseract();
			// A new Tesseract1 is set up per call with the shared data path and the resolved
			// language.
			Tesseract1 tesseract = new Tesseract1();
			tesseract.setDatapath(tessDataPath);
			String lcLang = resolveLanguage(language);
			tesseract.setLanguage(lcLang.toLowerCase());
			if ("eng".equalsIgnoreCase(lcLang)) {
				tesseract.setOcrEngineMode(2); // tess and cube combined
			} else {
				tesseract.setOcrEngineMode(0); // tess
			}
			tesseract.setOcrEngineMode(0); // tess
			tesseract.setPageSegMode(3); // 3 - Fully automatic page segmentation, but no OSD (default)

			// The gray image is written at 300 DPI and read back for recognition; if reading
			// fails, the gray image is used as is, and the file is kept only when debug.ocr is
			// true.
			image = toGrayImage(image);
			File imageFile = saveTempImage(image);
			try {
				image = ImageIO.read(imageFile);
			} catch (IOException e) {
				_log.warn("Could not ensure DPI", e);
			} finally {
				if (deleteOcrImages) {
					imageFile.delete();
				}
			}
			
			List<Word> words = new LinkedList<>();
			// Copied to a final variable because image was reassigned and the lambda can capture
			// only effectively final locals; for the same reason the result is added to the words
			// list rather than assigned.
			final BufferedImage finalImage = image;
			NativeLocaleUtils.runWithBasicLocale(() -> {
				// Level 3 asks tess4j for word-level results, each a text with one box and one
				// confidence.
				words.addAll(tesseract.getWords(finalImage, 3));
			});
				
			appendWords(ret, words, region, analyzeAllArea, resized);
		} 
		return ret;
	}

	/**
	 * Drawing onto a TYPE_BYTE_GRAY image of the same size converts the colors to gray.
	 */
	private BufferedImage toGrayImage(BufferedImage image) {
		BufferedImage img2 = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
		Graphics g2 = img2.getGraphics();
		g2.drawImage(image, 0, 0, null);
		g2.dispose();
		return img2;
	}

	/**
	 * Named by the current time in milliseconds inside textDir; a write failure is rethrown
	 * unchecked.
	 */
	private File saveTempImage(BufferedImage image) {
		File imageFile = new File(textDir, "" + System.currentTimeMillis() + ".png");
		try {
			ImageUtils.saveAsPng(imageFile, image, 300);
			return imageFile;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static File getTessDataDir() {
		// Relative, so it resolves against the process working directory.
		return new File("./bin/ocr/tessdata");
	}

	/**
	 * null or empty means eng, project codes are mapped through langCodes, and other names are
	 * used as given; a name with no installed traineddata falls back to eng. Example: LANG_GER
	 * gives deu if deu.traineddata exists, otherwise eng.
	 */
	private String resolveLanguage(String language) {
		if (language == null || language.isEmpty()) {
			language = "eng";
		}
		if (langCodes.containsKey(language)) {
			language = langCodes.get(language);
		}
		if (tessLanguages.contains(language)) {
			return language;
		} else {
			_log.warn("Language [" + language + "] was not found, defaulting to [eng]");
			return "eng";
		}
	}
	
	/**
	 * Turns Tesseract words into OcrCharacter entries: a newline entry when a word starts below
	 * the previous one, then one entry per letter sharing the word's box and truncated confidence,
	 * then a space entry. In whole-area mode letters outside resizedTo are dropped, while the
	 * newline and space entries are always added.
	 */
	private void appendWords(ArrayList<OcrCharacter> ret, List<Word> words, Rectangle resizedTo, boolean analyzeAllArea, boolean resized) {
		boolean lastFlag = false;
		Rectangle lastRec = null;
		for (Word w : words) {
			
			String str = w.getText();
			if(isNewLine(w.getBoundingBox(), lastRec)){
				ret.add(newLineEntry(lastRec)); //add record to check later where start a new line						
			}			
			lastRec = w.getBoundingBox();
			
			if (str.length() > 0) {
				for (int i = 0; i < str.length(); i++) {
					OcrCharacter ipi = new OcrCharacter();
					ipi.character = str.charAt(i);
					ipi.confidence = (int) w.getConfidence();
					ipi.rec = w.getBoundingBox();
					boolean add = false;
					if (analyzeAllArea && !resized) {
						// All letters of a word share its box, so the whole word passes or fails
						// this test together.
						boolean addA = ipi.rec.width == 0 && ipi.rec.height == 0;
						add = resizedTo.contains(ipi.rec);
						if (!add && !addA) {
							continue;
						}
						// empty boxes are kept only right after an entry inside the region
						if (!lastFlag && addA) {
							continue;
						}
					}
					ret.add(ipi);
					// Set only for kept letters and false after a kept empty box, so at most one
					// empty-box letter is kept after each letter inside the region.
					lastFlag = add;
				}
				OcrCharacter ipi = new OcrCharacter();
				ipi.character = ' ';
				ipi.confidence = (int) w.getConfidence();
				ipi.rec = w.getBoundingBox();
				ret.add(ipi);
			} else {
				System.out.println("got empty word");
			}
			
		}
	}
	
	/**
	 * Newline marker with full confidence and the previous word's box; the literal search in
	 * findText resets on it.
	 */
	private OcrCharacter newLineEntry(Rectangle rec){
		OcrCharacter ipi = new OcrCharacter();
		ipi.character = '\n';
		ipi.confidence = 100;
		ipi.rec = rec;
		return ipi;
	}
	
	/**
	 * True only when the previous box rec2 ends strictly above rec1's top. Example: previous y 10
	 * and height 20 end at 30, so a next word at y 31 starts a line and one at y 30 does not; a
	 * null box, as for the first word, never does.
	 */
	private boolean isNewLine(Rectangle rec1,Rectangle rec2){
		if(rec1 != null && rec2 != null ){
			if( (rec2.getY() + rec2.getHeight()) < rec1.getY()){
				return true;
			}
		}
		return false;
	}

	/**
	 * Helper-path counterpart of appendWords: each non-blank line is trimmed and parsed with zoom
	 * and padding, unparsable lines are skipped, and the same whole-area filter keeps entries
	 * inside region plus one empty box after each of them.
	 */
	private void appendEntries(int zoomLevel, Rectangle region, boolean analyzeAllArea, int padLeft, int padTop, boolean resized,
			ArrayList<OcrCharacter> ret, String[] lines) {
		OcrCharacter ipi;
		boolean lastFlag = false;
		for (int l = 0; l < lines.length; ++l) {
			if (!lines[l].trim().isEmpty()) {
				ipi = OcrCharacter.parse(lines[l].trim(), zoomLevel, padLeft, padTop);
				if (ipi != null) {
					if (analyzeAllArea && !resized) {
						boolean addA = ipi.rec.width == 0 && ipi.rec.height == 0;
						boolean add = region.contains(ipi.rec);
						if (!add && !addA) {
							continue;
						}
						if (!lastFlag && addA) {
							continue;
						}
						ret.add(ipi);
						lastFlag = add;
					} else {
						ret.add(ipi);
					}
				}
			}
		}
	}
	

	/**
	 * Normalizes the search text and hands the image to a helper shell with the gettextimg
	 * command; missing search text, filter or language is sent as the literal string null, and the
	 * image file is deleted on every exit.
	 */
	private String[] recognizeLines(int zoomLevel, String searchText, String textFilter, String language, File imageFile, long startTime) {
		try {
			_log.debug("Save time: " + (System.currentTimeMillis() - startTime));
			startTime = System.currentTimeMillis();
			String textOut = "";
			if (textFilter == null) {
				textFilter = "null";
			}
			if (searchText != null && !searchText.isEmpty()) {
				// Splits on whitespace, commas, periods and quotes, lowercases, and drops repeats
				// in first-seen order. Example: Save, save 'File' becomes save file.
				String[] toks = searchText.split("[\\s\\,\\.\\'\\\"]+");
				LinkedHashSet<String> set1 = new LinkedHashSet<String>();
				for (String t : toks) {
					if (t.isEmpty())
						continue;
					set1.add(t.toLowerCase());
				}
				StringBuffer sb = new StringBuffer();
				String[] conv = set1.toArray(new String[] {});
				for (String c : conv) {
					sb.append(c);
					sb.append(" ");
				}
				searchText = sb.toString().trim();
			} else {
				searchText = "null";
			}
			OcrHelperProcess shellA = null;
			try {
				// busy true reserves the shell until its running flag is cleared after the
				// command.
				shellA = acquireShell(true);
			} catch (Exception ex) {
				_log.error("Unable to start OCR process", ex);
				throw new InternalException(ex, "Unable to start OCR process", InternalException.ELEMENT_IDENTIFICATION);
			}
			if (language == null || language.isEmpty()) {
				language = "null";
			}
			try {
				textOut = OcrHelperProcess.sendCommand(shellA, "gettextimg", 100000L, imageFile.getAbsolutePath(), searchText,
						Integer.toString(zoomLevel), textFilter, language);
				shellA.running = false;
			} catch (Throwable t) {
				shells.remove(shellA);
				shellA.close();

				OcrHelperProcess shellB = null;
				try {
					shellB = acquireShell(true);
				} catch (Exception ex) {
					_log.error("Unable to start OCR process", ex);
					throw new InternalException(ex, "Unable to start OCR process",
							InternalException.ELEMENT_IDENTIFICATION);
				}
				try {
					textOut = OcrHelperProcess.sendCommand(shellB, "gettextimg", 100000L, imageFile.getAbsolutePath(), searchText,
							Integer.toString(zoomLevel), textFilter, language);
				} catch (Throwable tt) {
					shells.remove(shellB);
					shellB.close();
					throw new RuntimeException(tt);
				} finally {
					// Released whether the retry succeeds or not.
					shellB.running = false;
				}
			}
			// Reports shellA's id even when the retry ran on shellB.
			_log.debug("Shell: " + shellA.id + ", Analyze time: " + (System.currentTimeMillis() - startTime));
			_log.debug("TEXT:");
			// Splitting on single CR or LF turns CRLF into a line plus an empty string, which
			// appendEntries skips as blank.
			return textOut.split("\r|\n");
		} finally {
			imageFile.delete();
		}
	}

	/**
	 * Shared by all callers of acquireShell; exit swaps it for an empty list.
	 */
	static ArrayList<OcrHelperProcess> shells = new ArrayList<OcrHelperProcess>();

	/**
	 * Defaults until init reads ocr.analyze.all and ocr.zoom from the project.
	 */
	private boolean analyzeAll = false;
	private int zoom = 1;

	/**
	 * Filled by the constructor and read by resolveLanguage.
	 */
	private static final Map<String, String> langCodes = new ConcurrentHashMap<>();

	/**
	 * Returns the recognized text as the concatenation of each entry's toString. zoomLevel -1
	 * selects the project's zoom and area mode, any other value uses the given zoom and
	 * analyzeAllArea, and a background adds 5 pixels of padding for the helper-output parser.
	 */
	public String getText(BufferedImage imageToOCR, Rectangle region, int zoomLevel, boolean analyzeAllArea, boolean ignoreBackground,
			String textFilter, String background, int backDelta, String text, String language) {
		checkLicense(language);
		BufferedImage imageToOCRFinal = applyBackground(imageToOCR, background, backDelta);
		int z = zoom;
		boolean pa = analyzeAll;
		if (zoomLevel != -1) {
			z = zoomLevel;
			pa = analyzeAllArea;
		}
		int padLeft = 0;
		int padTop = 0;
		if (background != null) {
			padLeft = 5;
			padTop = 5;
		}
		ArrayList<OcrCharacter> iosProductInfos = analyzeImage(imageToOCRFinal, z, text, region, pa, textFilter, padLeft, padTop, language, false);
		
		StringBuffer sb = new StringBuffer();
		StringBuffer sb2 = new StringBuffer();
		for (OcrCharacter ipi : iosProductInfos) {
			// Integer.MIN_VALUE marks an entry without a color. With ignoreBackground, entries
			// whose red, green and blue all exceed 128 are left out of the result, e.g. 0xC8C8C8
			// with 200 in each channel.
			if (ignoreBackground && ipi.color != Integer.MIN_VALUE) {
				int r = (ipi.color >> 16) & 0xFF;
				int g = (ipi.color >> 8) & 0xFF;
				int b = ipi.color & 0xFF;
				if ((r > 128) && (g > 128) && (b > 128)) {
					sb2.append(ipi.character);
					continue;
				}
			}
			sb.append(ipi.toString());
		}
		String ocrRet = sb.toString();
		_log.info(ocrRet);
		return ocrRet;
	}

	/**
	 * Throws before any image work when the license lacks the language; the language is checked as
	 * passed, before resolveLanguage maps it.
	 */
	private void checkLicense(String lang) {
		if (! FeatureLicenseManager.getInstance().isLanguageFeatureEnabled(lang, "clientID:General:UI")) {
			String msg = "The language " + lang + " is not included in your current license.";
			_log.error(msg);
			throw new RuntimeException(msg);
		}
	}

	/**
	 * Smallest rectangle around the entries from..to inclusive, ignoring spaces and newlines.
	 * Example: boxes (10,5,4,8) and (16,6,4,8) give (10,5,10,9). A range of only spaces and
	 * newlines leaves x and y at Integer.MAX_VALUE, and width and height at -1 minus that, which
	 * wraps to Integer.MIN_VALUE.
	 */
	private static Rectangle boundingBox(ArrayList<OcrCharacter> entries, int from, int to) {
		Rectangle ret = new Rectangle();
		int minx = Integer.MAX_VALUE, maxx = -1;
		int miny = Integer.MAX_VALUE, maxy = -1;
		for (int i = from; i <= to; ++i) {
			OcrCharacter ipi = entries.get(i);
			if (ipi.character != ' ' && ipi.character != '\n') {
				if (ipi.rec.x < minx)
					minx = ipi.rec.x;
				if (ipi.rec.y < miny)
					miny = ipi.rec.y;
				if (ipi.rec.x + ipi.rec.width > maxx)
					maxx = ipi.rec.x + ipi.rec.width;
				if (ipi.rec.y + ipi.rec.height > maxy)
					maxy = ipi.rec.y + ipi.rec.height;
			}
		}
		ret.x = minx;
		ret.y = miny;
		ret.width = maxx - minx;
		ret.height = maxy - miny;
		return ret;
	}

	/**
	 * Returns the image unchanged without a background; otherwise the color is read after an
	 * optional b: prefix in any case, as hex after 0x or else as decimal, e.g. b:0x00FF00 gives
	 * 65280. backDelta outside 1 to 100 becomes 38 before the mask is built.
	 */
	private BufferedImage applyBackground(BufferedImage image, String background, int backDelta) {
		if (background == null) {
			return image;
		}
		if (background.toLowerCase().startsWith("b:")) {
			background = background.substring(2);
		}
		int color;
		if (background.startsWith("0x")) {
			color = Integer.parseInt(background.substring(2), 16);
		} else {
			color = Integer.parseInt(background);
		}
		if ((backDelta < 1) || (backDelta > 100)) {
			backDelta = 38;
		}

		return ImageUtils.toColorDistanceMask(image, color, backDelta, 5);
	}

	/**
	 * Finds textToFind, or with a regexp: prefix a regular expression, in the recognized
	 * characters and returns one OcrWord per match with its box, colors and font. filterByArea is
	 * passed to analyzeImage as resized, so the image is then neither cropped nor filtered by
	 * region, and matches are kept only when they intersect filterArea.
	 */
	public OcrWord[] findText(String textToFind, BufferedImage image1, Rectangle region, boolean ignoreCase,
			int zoomLevel, boolean analyzeAllArea, boolean ignoreBackground, String textFilter, String background, int backDelta, String language,
			boolean filterByArea, Rectangle filterArea, boolean ignoreFilter) {
		checkLicense(language);
		BufferedImage image1Final = applyBackground(image1, background, backDelta);
		int z = zoom;
		boolean pa = analyzeAll;
		if (zoomLevel != -1) {
			z = zoomLevel;
			pa = analyzeAllArea;
		}
		int padLeft = 0;
		int padTop = 0;
		boolean reverse = false;
		if (background != null) {
			padLeft = 5;
			padTop = 5;
			// A b: prefix, also stripped inside applyBackground, sets reverse, so ignoreBackground
			// skips dark characters instead of light ones.
			if (background.toLowerCase().startsWith("b:")) {
				reverse = true;
				background = background.substring(2);
			}
		}
		// Literal text is also sent to the helper as a search hint; a regular expression or
		// ignoreFilter sends none.
		String textToFindFinal = (textToFind != null) && !(textToFind.toLowerCase().startsWith("regexp:")) ? textToFind : null;
		ArrayList<OcrCharacter> iosProductInfos = analyzeImage(image1Final, z, ignoreFilter ? null : textToFindFinal, region, pa, textFilter,
				padLeft, padTop, language, filterByArea);
		ArrayList<OcrWord> ret = new ArrayList<OcrWord>();
		if (textToFind.toLowerCase().startsWith("regexp:")) {
			// Every entry is appended, spaces and newlines included, so a string index equals the
			// entry index in iosProductInfos.
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < iosProductInfos.size(); ++i) {
				sb.append(iosProductInfos.get(i).character);
			}
			Pattern pttn = null;
			if (ignoreCase) {
				pttn = Pattern.compile(textToFind.substring(7), Pattern.CASE_INSENSITIVE);
			} else {
				pttn = Pattern.compile(textToFind.substring(7));
			}

			Matcher matcher = pttn.matcher(sb.toString());
			int i = 0;
			// The next search starts one past the match end, so a match directly adjoining the
			// previous one is skipped, e.g. pattern a over aa gives one match; the bound on i
			// keeps find from receiving an index past the end.
			while (i <= sb.length() && matcher.find(i)) {
				OcrWord word = new OcrWord();
				// The matcher end is exclusive, but boundingBox is inclusive, so the last matched
				// index is end - 1.
				word.rec = boundingBox(iosProductInfos, matcher.start(), matcher.end() - 1);
				word.color = iosProductInfos.get(matcher.start()).color;
				word.outlineColor = iosProductInfos.get(matcher.start()).outlineColor;
				word.colorName = ImageUtils.classifyColor(iosProductInfos.get(matcher.start()).color).name();
				word.secondaryColorName = ImageUtils.classifyColor(iosProductInfos.get(matcher.start()).outlineColor).name();
				word.fontName = iosProductInfos.get(matcher.start()).fontName;
				word.fontSize = iosProductInfos.get(matcher.start()).fontSize;
				ret.add(word);
				i = matcher.end() + 1;
			}
		} else {
			// Literal search: offset counts the characters of textToFind matched so far, and found
			// is the index where that partial match began.
			StringBuffer sb = new StringBuffer();

			int offset = 0;
			int found = 0;
			for (int i = 0; i < iosProductInfos.size(); ++i) {
				OcrCharacter item = iosProductInfos.get(i);
				// Characters skipped here do not reset offset, so a match can run across them.
				if (ignoreBackground && item.color != Integer.MIN_VALUE) {
					int r = (item.color >> 16) & 0xFF;
					int g = (item.color >> 8) & 0xFF;
					int b = item.color & 0xFF;
					if (reverse) {
						if ((r < 128) && (g < 128) && (b < 128)) {
							sb.append(item.character);
							continue;
						}
					} else {
						if ((r > 128) && (g > 128) && (b > 128)) {
							sb.append(item.character);
							continue;
						}
					}
				}
				// A newline entry drops any partial match, so literal matches do not cross one;
				// spaces are compared like letters, so with Tesseract a two-word text can match
				// across the space entry between words.
				if (iosProductInfos.get(i).character == '\n') {
					offset = 0;
					continue;
				}
				char ct = ' ';
				if (textToFind.length() > offset) {
					ct = textToFind.charAt(offset);
				}
				if ((ignoreCase == false && iosProductInfos.get(i).character == ct) || (ignoreCase == true
						&& Character.toLowerCase(iosProductInfos.get(i).character) == Character.toLowerCase(ct))) {
					if (offset == 0) {
						found = i;
					}
					++offset;
					if (offset >= textToFind.length()) {
						OcrWord word = new OcrWord();
						word.rec = boundingBox(iosProductInfos, found, i);
						word.color = iosProductInfos.get(found).color;
						word.outlineColor = iosProductInfos.get(found).outlineColor;
						word.colorName = ImageUtils.classifyColor(iosProductInfos.get(found).color).name();
						word.secondaryColorName = ImageUtils.classifyColor(iosProductInfos.get(found).outlineColor).name();
						word.fontName = iosProductInfos.get(found).fontName;
						word.fontSize = iosProductInfos.get(found).fontSize;
						ret.add(word);
						offset = 0;
						found = i;
					}
				} else {
					// A mismatch inside a partial match restarts the search at the character after
					// the partial match's first one, so "ok" is found in "book".
					if (offset > 0) {
						i = found;
					}
					offset = 0;
				}
			}
			// Logs the characters that ignoreBackground left out.
			Log4jConfig.getLogger(this).info(sb.toString());
		}
		if (filterByArea) {
			// Iterates a copy so words can be removed from ret during the loop.
			ArrayList<OcrWord> ret2 = (ArrayList<OcrWord>) ret.clone();
			for (OcrWord p : ret2) {
				if (!p.rec.intersects(filterArea)) {
					ret.remove(p);
				}
			}
		}
		return ret.toArray(new OcrWord[] {});
	}
}
