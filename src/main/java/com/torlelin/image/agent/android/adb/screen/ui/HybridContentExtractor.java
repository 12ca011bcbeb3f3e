/*
 * Background task that fetches the HTML of a web view on the device and restores it for viewing.
 * It saves the result to a temp file named after the page title and opens that file with the
 * desktop's default handler. Failures are logged, or shown in a dialog for a timeout, and done()
 * disposes the progress window on the event thread.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.TempFileManager;

import imagestudio.HtmlEditorFactory;
import imagestudio.MainWindow;
import imagestudio.MessageDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.FileWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingWorker;

class HybridContentExtractor extends SwingWorker<Void, Void> {
	
	final DeviceScreenPanel panel;
	private final int index;
	private final MainWindow progress;

	public HybridContentExtractor(DeviceScreenPanel panel, int index,
			MainWindow progress) {
		this.panel = panel;
		this.index = index;
		this.progress = progress;
	}

	@Override
	protected Void doInBackground() {
		try {
			// index picks which web view's content is requested. A null result is logged rather
			// than thrown.
			String source = panel.device.getHybridContent("", index, 2000L);

			if (source != null) {
				// Re-enable scripts and styles that were disabled in the captured page
				String content = source.replaceAll("text/experitest",
						"text/javascript");

				content = content.replaceAll("/\\* COMMENTED OUT CSS START", "");
				content = content.replaceAll("COMMENTED OUT CSS END \\*/", "");

				// The pattern is non-greedy and has no DOTALL, so it matches only the first title
				// that sits on a single line.
				Pattern TITLE_INNER_HTML = Pattern
						.compile("<title>(.*?)</title>");

				String title = null;
				Matcher matcher = TITLE_INNER_HTML.matcher(content);
				if (matcher.find()) {
					title = matcher.group(1);
				}
				String fileName = "unknown";
				if (title != null && !title.isEmpty()) {
					// Characters unsafe in file names become underscores, so "My Page: Home"
					// becomes "My_Page__Home". An empty or missing title gives "unknown".
					fileName = title.replaceAll("[\\~#%&*{} ;/:<>?|\"-]", "_");
				}

				File f = TempFileManager.getInstance().findOrCreateTempFile(fileName, ".html",
						null, true);

				// try-with-resources closes the writer before the file is opened.
				try (FileWriter writer = new FileWriter(f)) {
					writer.write(content);
				}

				HtmlEditorFactory.flushChanges();

				Desktop.getDesktop().open(f);

			} else {
				DeviceScreenPanel._log
						.error("Failed to retrieve hybrid content from webview");
			}
		} catch (InternalException e) {
			// Only a TIME_OUT cause reaches the user; other internal errors are only logged.
			if (e.getCauseId().equals("TIME_OUT")) {
				new MessageDialog().showMessage("Could not show hybrid app content in browser. " + e.getMessage(), "Failure: Time Out Error");
			} else {
				DeviceScreenPanel._log.error("Could not show hybrid content in browser. " + e.getMessage(), e);
			}
		} catch (Throwable t) {
			DeviceScreenPanel._log.error("Could not show hybrid content in browser. " + t.getMessage(), t);
		}

		return null;
	}

	/**
	 * Runs on the event thread after doInBackground returns. Because doInBackground catches every
	 * Throwable, the progress window is always closed.
	 */
	@Override
	protected void done() {
		progress.dispose();
		super.done();
	}
}
