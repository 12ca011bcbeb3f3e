/*
 * Produces the PDF form of a report: a template is rendered into index_pdf.html, images are
 * converted to JPEG, and PD4ML turns the HTML into index.pdf in the same directory. Fonts are
 * configured at most once per JVM by running the PD4ML jar with -configure.fonts in a child
 * process, and the result is kept in static fields. renderPdf is static and synchronized because
 * it reads and writes that shared font state.
 */
package com.torlelin.image.agent.report;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.k.util.Asserts;
import com.torlelin.logging.Log4jConfig;
import com.torlelin.report.model.Report;
import com.torlelin.utils.OperatingSystemUtil;
import com.torlelin.utils.TempFileManager;

import java.awt.Color;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import lombok.SneakyThrows;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.zefer.pd4ml.PD4Constants;
import org.zefer.pd4ml.PD4ML;

public final class PdfReport extends ReportWriter {
	private static final Logger log = Logger.getLogger(PdfReport.class);
	public static final String PDF_FILE_NAME = "index.pdf";
	/**
	 * Set only after the font child process has been waited for without an exception. Once true,
	 * later renders reuse fontConfigFile.
	 */
	private static boolean fontsConfigured = false;
	private static File fontConfigFile = null;
	public static final String HTML_FILE_NAME = "index_pdf.html";

	@Override
	protected void renderHtml(final Report report) {
		// The PDF is written beside the HTML, since outputDir plus a trailing separator is passed
		// as projectDir. Any exception is printed and swallowed, so report writing continues
		// without a PDF.
		com.torlelin.report.ReportWriter rw2 = new com.torlelin.report.ReportWriter(templatesDir.getAbsolutePath(), outputDir.getAbsolutePath());
		try {
			rw2.writeReportPages("report_pdf.vm", HTML_FILE_NAME, report);
			final File htmlFile = new File(outputDir.getAbsolutePath(), HTML_FILE_NAME);
			assert htmlFile.isFile();
			PdfReport.renderPdf(htmlFile, outputDir.getAbsolutePath() + File.separator);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected File resolveFile(final File image) {
		// convert to jpeg if required
		try {
			// Drawing onto a new RGB image with a white background fills transparent areas with
			// white, because JPEG has no alpha channel. The output is a sibling file with the same
			// base name, e.g. shot.png becomes shot.jpg. On an IOException the original file is
			// returned.
			BufferedImage bufferedImage = ImageIO.read(image);
			BufferedImage newBufferedImage = new BufferedImage(bufferedImage
					.getWidth(), bufferedImage.getHeight(),
					BufferedImage.TYPE_INT_RGB);
			newBufferedImage.createGraphics().drawImage(bufferedImage, 0, 0,
					Color.WHITE, null);
			final File newFile = new File(
					FilenameUtils.removeExtension(image
							.getAbsolutePath()) + ".jpg");
			ImageIO.write(newBufferedImage, "jpg", newFile);
			Log4jConfig.getLogger(this.getClass()).debug(
					"Done");
			return newFile;
		} catch (IOException e) {
			log.warn("cannot convert image " + image.getName() + " to jpg", e);
			return image;
		}
	}


	@SneakyThrows
	public static synchronized void renderPdf(final File srcFile, final String projectDir) {
		try (InputStreamReader in = new InputStreamReader(new FileInputStream(srcFile), StandardCharsets.UTF_8)) {
			try (FileOutputStream out = new FileOutputStream(new File(projectDir, PDF_FILE_NAME))) {
				final PD4ML pd4ml = new PD4ML();
				pd4ml.setPageSize(PD4Constants.A4);
				pd4ml.enableDebugInfo();
				pd4ml.setHtmlWidth(900);
				pd4ml.setPageInsets(new Insets(20, 30, 20, 20));


				pd4ml.generateOutlines(true);
				Map<String, String> dynamicParams = new HashMap<>();
				dynamicParams.put("pd4ml.cache.images.in.tmp.dir", "true");
				pd4ml.setDynamicParams(dynamicParams);
				// Runs only until one configuration succeeds. A failed attempt, or a missing font
				// directory, is tried again on the next render.
				if (!fontsConfigured) {
					File libDir = new File(AppConfiguration.getApplicationBaseDir(), "lib");
					File tmpDir = TempFileManager.getInstance().createTempDirectory("pdf", "", null);
					fontConfigFile = new File(tmpDir, "pd4browser.properties");
					File fontDir = findFontsDir();
					try {
						if (fontDir != null && fontDir.exists()) {
							// This path is created as a directory. It serves as both the output
							// target of the font configuration and the working directory of the
							// child process.
							if (!fontConfigFile.exists())
								fontConfigFile.mkdir();
							final File mlJar = new File(libDir, "pd4ml-392.jar");
							String[] command = {"java", "-jar", mlJar.getAbsolutePath(), "-configure.fonts", fontDir.getAbsolutePath(), fontConfigFile.getAbsolutePath()};
							log.info("Is going to configure PDF fonts using " + quotePath(mlJar) + " source fonts from " + quotePath(fontDir) + " destination dir: " + quotePath(fontConfigFile));
							Process p = java.lang.Runtime.getRuntime().exec(command, null, fontConfigFile);
							// The output is read before waiting for the process to exit, so the
							// pipe is drained while it runs.
							String output = IOUtils.toString(p.getInputStream(), StandardCharsets.UTF_8);
							p.waitFor();
							log.info("Configuring PDF fonts yielded: " + output);
							fontsConfigured = true;
						}
					} catch (Exception e) {
						log.error("Failed to configure PDF fonts", e);
					}
				}

				// Uses the generated font configuration only when it succeeded and still exists on
				// disk; otherwise falls back to "java:fonts".
				pd4ml.useTTF(fontsConfigured && fontConfigFile != null && fontConfigFile.exists() ? fontConfigFile.getAbsolutePath() : "java:fonts", true);
				// The base URL resolves relative image paths in the HTML against projectDir, which
				// is expected to end with a separator.
				pd4ml.render(in, out, new URL("file:" + projectDir));
				Asserts.checkTrue(new File(projectDir, PDF_FILE_NAME).isFile(), "File " + PDF_FILE_NAME + " is missing", log);
			}
		}
	}

	private static File findFontsDir() {
		// Looks first for a "pdf" directory under the configuration path. On macOS it then
		// searches the standard Library font folders; on any other system it tries %WINDIR%\Fonts.
		// Any exception, or no existing candidate, gives null.
		File fontDir = null;
		try {
			File configDir = AppConfiguration.getConfigurationFile();
			fontDir = new File(configDir, "pdf");
			if (fontDir.exists())
				return fontDir;
			else {
				final String folder = "Fonts";
				if (OperatingSystemUtil.isOsx()) {
					fontDir = findMacFontDir(folder);
				} else {
					fontDir = new File(System.getenv("WINDIR"), folder);
					if (!fontDir.exists()) {
						fontDir = null;
					}
				}
			}
		} catch (Exception e) {
			log.error("An error occured while configuring PDF fonts:", e);
			fontDir = null;
		}
		return fontDir;
	}

	private static File findMacFontDir(final String folder) {
		// Collects whichever of the user, system and local Library/Fonts folders exist. It orders
		// them with ConsoleProgressListener as the comparator and returns the first, or null when
		// none exists.
		List<File> dirCandidates = new LinkedList<>();
		List<File> fontDirs = new LinkedList<>();
		dirCandidates.add(new File(new File(System.getenv("HOME"), "Library"), folder));
		dirCandidates.add(new File(new File(new File("/", "System"), "Library"), folder));
		dirCandidates.add(new File(new File("/", "Library"), folder));
		for (File file : dirCandidates) {
			if (file != null && file.exists())
				fontDirs.add(file);
		}
		Collections.sort(fontDirs, new ConsoleProgressListener());
		return fontDirs.isEmpty() ? null : fontDirs.get(0);
	}

	private static String quotePath(File file) {
		String s = file.getAbsolutePath();
		// Quotes paths that contain spaces, so that each path reads as one item in the log.
		if (s.contains(" ")) {
			s = "\"" + s + "\"";
		}
		return s;
	}
}
