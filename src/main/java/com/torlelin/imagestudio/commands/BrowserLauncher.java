/*
 * Tells the reporter singleton a browse is about to happen, then opens the URL in the default
 * desktop browser.
 */
package com.torlelin.imagestudio.commands;

import com.torlelin.utils.ReporterFacade;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * @brief Help for opening a URL
 */
public class BrowserLauncher {

	public static void openURL(String url) throws IOException, URISyntaxException {
		ReporterFacade.getInstance().beforeBrowse();
		Desktop.getDesktop().browse(new URI(url));
	}
}
