/*
 * Keeps per-project statistics as one shared ModelListener. A project change loads
 * "statistics.data" from the project's base directory, recordIdentify stamps the current time for
 * a template file, and closeProject writes everything back to that same file. Until a project
 * change sets the file, closeProject writes nothing. The other listener callbacks do nothing.
 */
package com.torlelin.image.statistics;

import com.torlelin.image.ImageElement;
import com.torlelin.image.TemplateImageApi;
import com.torlelin.imagestudio.model.ModelListener;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.imagestudio.model.ProjectSettings;
import com.torlelin.imagestudio.model.SceneInfo;
import com.torlelin.imagestudio.model.Zone;
import com.torlelin.utils.ProgressListener;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

public class StatisticsStore implements ModelListener {

	private static StatisticsStore INSTANCE = new StatisticsStore();
	private Properties properties = new Properties();
	private File statisticsFile = null;

	private StatisticsStore() {
	}

	public static StatisticsStore getInstance() {
		return INSTANCE;
	}

	private void loadStatistics(ProjectSettings projectInfo) {
		// A fresh Properties object keeps keys from the previous project from carrying over. A
		// missing file leaves the set empty, and an IOException is only printed.
		properties = new Properties();
		statisticsFile = new File(projectInfo.getBaseDirectory(), "statistics.data");
		if (statisticsFile.exists()) {
			try {
				FileReader reader = new FileReader(statisticsFile);
				properties.load(reader);
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void projectChange(ProjectSettings projectInfo, ProgressListener listener) {
		loadStatistics(projectInfo);
	}

	@Override
	public void sceneChanged(SceneInfo scene) {
	}

	@Override
	public void currentZoneChanged(Zone zone) {
	}

	@Override
	public void zoneChanged(Zone zone) {
	}

	@Override
	public void objectSelectionChanged(ImageElement[] selectedObjects) {
	}

	@Override
	public boolean closeProject(boolean forDelete) {
		// Writes only once loadStatistics has picked a file. It returns true even when the write
		// fails, so statistics never block closing.
		if (properties != null && statisticsFile != null) {
			try {
				FileWriter writer = new FileWriter(statisticsFile);
				properties.store(writer, null);
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	@Override
	public void testChanged(String newTestName) {
	}

	@Override
	public void zoneSaveAll() {
	}

	public void recordIdentify(TemplateImageApi templateImage) {
		if (properties == null) {
			loadStatistics(ProjectModel.getInstance().getProject());
		}
		if (templateImage == null || templateImage.getFile() == null) {
			return;
		}
		// A template file named "login.png" gets the key "login.png.lastIdentify" with the current
		// epoch milliseconds. The value stays in memory until closeProject stores it.
		String key = templateImage.getFile().getName() + ".lastIdentify";
		properties.setProperty(key, Long.toString(System.currentTimeMillis()));
	}

}
