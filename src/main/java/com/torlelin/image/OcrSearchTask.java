/*
 * Runs one OCR search for an element's text on a screenshot as a SearchThread. It translates the
 * text through the project's language properties when a project is set, and calls OcrHelper with
 * the element's color, case, filter and sensitivity options. The result goes into the shared
 * outcome, and any listener is told when the search starts and finishes.
 */
package com.torlelin.image;

import com.torlelin.image.ocr.OcrHelper;
import com.torlelin.image.ocr.OcrWord;
import com.torlelin.imagestudio.model.ProjectSettings;
import com.torlelin.logging.Log4jConfig;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public class OcrSearchTask extends SearchThread {

	OcrWord[] ocrResults;
	String language = null;

	public OcrSearchTask(DeviceControl controller, ImageElement searchTarget, BufferedImage screen, java.awt.Rectangle region,
						 int resultNumber, boolean countMode, SearchOutcome outcome, String language, boolean useOcr, Rectangle snapshotRegion,
						 ProjectSettings project) {
		super(controller, searchTarget, screen, region, resultNumber, countMode, outcome, useOcr, snapshotRegion, project, null);
		this.language = language;
	}

	@Override
	public void run() {
		if (listener != null) {
			listener.startRunning(this);
		}

		long start = System.currentTimeMillis();
		String targetText = this.project != null ? project.getLanguageProperties().translate(element.getText())
				: element.getText();
		// Integer.MAX_VALUE means no color filter; any other color is sent as hex, so 255 becomes
		// "0xff".
		String hexColor = this.element.getColor() == Integer.MAX_VALUE ? null : "0x"+Integer.toString(this.element.getColor(), 16);
		ocrResults = OcrHelper.getInstance().findText(targetText, image,
													rec, element.isIgnoreCase(), -1, true, element.isFilterEnabled(), null,
													hexColor, element.getSensitivity(),
													language, exact, searchRegion, false);
		// In count mode found is always true, even when nothing matches; only textCount shows the
		// result.
		if (countOnly) {
			outcome.textCount = ocrResults.length;
			outcome.ocrFound = true;
		} else {
			// index is zero-based: index 1 needs at least two words found.
			outcome.ocrFound = index < ocrResults.length;
			if (outcome.ocrFound) {
				outcome.ocrWord = ocrResults[index];
			}
		}
		long end = System.currentTimeMillis();

		long millies = end - start;

		Log4jConfig.getLogger(OcrSearchTask.class).info("#### OCR finish - found: " + outcome.ocrFound + ", time: " + millies);

		if (listener != null) {
			listener.finished(this, outcome);
		}
	}

	@Override
	public boolean isFound() {
		return outcome.ocrFound;
	}
}
