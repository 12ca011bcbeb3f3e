/*
 * Holds the single studio model: the current project, scene and zone, plus the listeners told of
 * each change. Setters store the new value and then loop over listeners in registration order,
 * skipping nulls. Most fire loops stop at the first listener exception by rethrowing it as
 * RuntimeException, while project-change and close log the error and go on. getProject builds the
 * project lazily from mode flags or the recent-projects list, and closeProject clears it again.
 * Settings are string properties kept through StudioConfiguration, and help, documentation and
 * contact strings are chosen by ProductConfig flags.
 */
package com.torlelin.imagestudio.model;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.image.ImageElement;
import com.torlelin.image.ImageMatcher;
import com.torlelin.image.MobilePlatform;
import com.torlelin.image.deviceactions.analyzer.ElementClassifier;
import com.torlelin.image.matcher.AdvanceSimilarityMatcher;
import com.torlelin.image.matcher.ColorGridMatcher;
import com.torlelin.image.matcher.ContrastMatcher;
import com.torlelin.image.matcher.SimilarityMatcher;
import com.torlelin.image.matcher.SizeToleranceMatcher;
import com.torlelin.image.matcher.StrictMatcher;
import com.torlelin.imagestudio.ErrorReporter;
import com.torlelin.imagestudio.commands.BrowserLauncher;
import com.torlelin.licenseutil.LicenseUtils;
import com.torlelin.config.ProductConfig;
import com.torlelin.utils.MessageBundle;
import com.torlelin.utils.ProgressListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.python.google.common.io.Files;

public class ProjectModel implements StudioModel {

	/**
	 * Created eagerly when the class loads, so the constructor runs once before any getInstance
	 * call returns.
	 */
	static private ProjectModel instance = new ProjectModel();
	/**
	 * The order of this list is the order in which listeners are called; addListener keeps each
	 * listener in it only once.
	 */
	private ArrayList<ModelListener> listeners = new ArrayList<ModelListener>();
	/**
	 * Null until getProject builds a project or setProject assigns one; closeProject sets it back
	 * to null.
	 */
	private Project project = null;
	private com.torlelin.imagestudio.model.Scene currentScene;
	private com.torlelin.imagestudio.model.Zone currentZone;

	private ProjectModel() {
		// Obtains ElementClassifier's default instance during construction; the returned value is
		// not kept.
		ElementClassifier.getDefault();
	}

	public static ProjectModel getInstance() {
		return instance;
	}

	/**
	 * Compares name with each matcher singleton's getName in a fixed order and returns the first
	 * match, or null if none matches. name must not be null, since equals is called on it.
	 */
	public static ImageMatcher getMatcherByName(String name) {
		if (name.equals(StrictMatcher.getInstance().getName())) {
			return StrictMatcher.getInstance();
		}
		if (name.equals(ContrastMatcher.getInstance().getName())) {
			return ContrastMatcher.getInstance();
		}
		if (name.equals(SimilarityMatcher.getInstance().getName())) {
			return SimilarityMatcher.getInstance();
		}
		if (name.equals(AdvanceSimilarityMatcher.getInstance().getName())) {
			return AdvanceSimilarityMatcher.getInstance();
		}
		if (name.equals(ColorGridMatcher.getInstance().getName())) {
			return ColorGridMatcher.getInstance();
		}
		if (name.equals(SizeToleranceMatcher.getInstance().getName())) {
			return SizeToleranceMatcher.getInstance();
		}
		return null;
	}

	/**
	 * Stored as the text true or false; isCloudServerAccessBlocked reads it back.
	 */
	@Override
	public void setCloudServerAccess(boolean blocked) {
		StudioConfiguration.getInstance2().setProperty(
				"block.cloud.server.access", Boolean.toString(blocked));
	}

	/**
	 * Access counts as blocked only when the property is exactly true, so a missing value means
	 * not blocked.
	 */
	@Override
	public boolean isCloudServerAccessBlocked() {
		return "true".equals(StudioConfiguration.getInstance2().getProperty(
				"block.cloud.server.access"));
	}

	/**
	 * Puts the separator between items, so join({"a","b","c"}, ";") gives "a;b;c" and a single
	 * item comes back alone. No items give an empty result, and a null array or null separator
	 * gives null.
	 */
	public static String join(String[] strAry, String str) {
		if (strAry == null || str == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		if (strAry.length > 0) {
			sb.append(strAry[0]);
			for (int i = 1; i < strAry.length; i++) {
				sb.append(str).append(strAry[i]);
			}
		}
		return sb.toString();
	}

	public static String getSalesEmail() {
		if (ProductConfig.silk) {
			return "supportline@partner.example";
		} else {
			return "sales@vendor.example";
		}
	}

	/**
	 * Does nothing in manual or only mode. Otherwise getProject may first build the project
	 * lazily, and then each non-null listener gets projectChange with it.
	 */
	public void notifyProjectChange(ProgressListener cb) {
		if (ProductConfig.manualMode || ProductConfig.onlyMode) {
			return;
		}

		notifyProjectChanged(getProject(), cb);
	}

	/**
	 * Enabled unless the property is exactly false, so a missing value means enabled.
	 */
	public boolean isLaunchReportEnabled() {
		return !("false"
				.equals(StudioConfiguration.getInstance2().getProperty("launch.report")));
	}

	public boolean isPostImagesInReportEnabled() {
		// enabled unless explicitly disabled
		return !("true".equals(StudioConfiguration
				.getInstance2().getProperty("disable.post.images.in.report")));
	}

	public void setLaunchReportEnabled(boolean enabled) {
		StudioConfiguration.getInstance2().setProperty("launch.report",
				Boolean.toString(enabled));
	}

	/**
	 * Always false in this model.
	 */
	public boolean isFeatureDisabled() {
		return false;
	}

	public void setCommunityEnabled(boolean is) {
		StudioConfiguration.getInstance2().setProperty("community.enable",
				Boolean.toString(is));
	}

	/**
	 * Unlike the other fire loops, an exception from one listener is logged and the remaining
	 * listeners are still notified. A garbage collection is requested after the loop.
	 */
	private void notifyProjectChanged(ProjectSettings project,
			ProgressListener cb) {
		for (ModelListener listener : listeners) {
			if (listener == null)
				continue;
			try {
				listener.projectChange(project, cb);
			} catch (Exception e) {
				Logger.getLogger(ProjectModel.class).error("Project change error", e);
			}
		}
		System.gc();
	}

	/**
	 * Asks each listener in order; the first false return stops the loop and leaves the project,
	 * scene and zone untouched. A listener that throws is logged and treated as agreeing.
	 */
	public boolean closeProject(boolean shutdown) {
		for (ModelListener listener : listeners) {
			if (listener == null)
				continue;
			try {
				if (!listener.closeProject(shutdown)) {
					return false;
				}
			} catch (Exception e) {
				ErrorReporter.getInstance().logException(e);
			}
		}
		// Clearing through the setters sends listeners a null scene and, outside only mode, a null
		// zone before the fields are reset.
		setCurrentScene((Scene) null);
		if (!ProductConfig.onlyMode) {
			setCurrentZone(null);
		}
		project = null;
		currentScene = null;
		// In only mode the zone is still cleared here, but without a currentZoneChanged event.
		currentZone = null;

		System.gc();
		return true;
	}

	public com.torlelin.imagestudio.model.Scene getCurrentScene() {
		return currentScene;
	}

	/**
	 * Stores the scene before notifying, so listeners that call getCurrentScene already see the
	 * new one.
	 */
	@Override
	public void setCurrentScene(com.torlelin.imagestudio.model.Scene scene) {
		this.currentScene = scene;
		fireSceneChanged(scene);
	}

	/**
	 * An exception from any listener stops the loop and is rethrown wrapped in RuntimeException,
	 * so later listeners are not told.
	 */
	public void fireTestChanged(String testName) {
		try {
			for (ModelListener listener : listeners) {
				if (listener == null)
					continue;
				listener.testChanged(testName);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Synchronized on the model, the same lock that getProject and setProject hold, so a scene
	 * event waits while either of them runs on another thread.
	 */
	private synchronized void fireSceneChanged(
			com.torlelin.imagestudio.model.Scene scene) {
		try {
			for (ModelListener listener : listeners) {
				if (listener == null)
					continue;
				listener.sceneChanged(scene);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void fireCurrentZoneChanged(
			com.torlelin.imagestudio.model.Zone zone) {
		try {
			for (ModelListener listener : listeners) {
				if (listener == null)
					continue;
				listener.currentZoneChanged(zone);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Only forwards the request to the listeners; the model itself saves nothing.
	 */
	@Override
	public void zoneSaveAll() {
		fireZoneSaveAll();
	}

	private void fireZoneSaveAll() {
		try {
			for (ModelListener listener : listeners) {
				if (listener == null)
					continue;
				listener.zoneSaveAll();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void fireZoneChanged(com.torlelin.imagestudio.model.Zone zone) {
		try {
			for (ModelListener listener : listeners) {
				if (listener == null)
					continue;
				listener.zoneChanged(zone);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Prints the first element's name to standard output before notifying, or null when the array
	 * is null or empty.
	 */
	private void fireObjectSelectionChanged(ImageElement[] elements) {
		try {
			System.out
					.println("Fire current selected object: "
							+ ((elements != null && elements.length > 0) ? elements[0]
									.getName() : "null"));
			for (ModelListener listener : listeners) {
				if (listener == null)
					continue;
				listener.objectSelectionChanged(elements);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Rewrites app.properties without agent port lines such as agent.port=... or agent.2.port=...,
	 * and without lines such as floating.defaults.3=....
	 */
	public void removeAgentPortSettings() {
		File appPropFile = new File(AppConfiguration.getConfigurationFile(),
				"app.properties");
		File appPropFileTmp = new File(
				AppConfiguration.getConfigurationFile(), "app.properties.tmp");
		// Each of the two files falls back to the application base directory on its own when it is
		// absent from the configuration directory.
		if (!appPropFile.exists()) {
			appPropFile = new File(AppConfiguration.getApplicationBaseDir(),
					"app.properties");
		}
		if (!appPropFileTmp.exists()) {
			appPropFileTmp = new File(AppConfiguration.getApplicationBaseDir(),
					"app.properties.tmp");
		}
		if (appPropFile.exists()) {
			try (BufferedReader reader = new BufferedReader(new FileReader(
					appPropFile));
					BufferedWriter wr = new BufferedWriter(new FileWriter(
							appPropFileTmp))) {
				String line;
				// The pattern must match the whole line: agent. then optional digits, optional
				// dots and port=, or floating.defaults. then optional digits and =. Any other line
				// is copied unchanged.
				String pttr = "(agent\\.(\\d)*(\\.)*port=(.)*)|(floating\\.defaults\\.(\\d)*=(.)*)";
				while ((line = reader.readLine()) != null) {
					if (!line.matches(pttr)) {
						wr.write(line + LicenseUtils.lineSeparator);
					}
				}
				// Both streams are closed before the move.
				wr.close();
				reader.close();
				// The filtered copy is moved over the original file.
				Files.move(appPropFileTmp, appPropFile);
			} catch (Exception e) {
				// best effort, failures are ignored
			}
		}
	}

	/**
	 * Synchronized so that concurrent callers share one lazily built project. In only mode and
	 * manual mode it uses a fixed folder under the user's workspace and creates that folder if
	 * needed.
	 */
	@Override
	public synchronized ProjectSettings getProject() {
		if (ProductConfig.onlyMode) {
			if (project == null) {
				File dir = new File(System.getProperty("user.home")
						+ File.separator + "workspace" + File.separator
						+ "appium-project");
				dir.mkdirs();
				project = new Project(null, dir, -1);
			}
			return project;
		}

		if (ProductConfig.manualMode) {
			if (project == null) {
				File dir = new File(System.getProperty("user.home")
						+ File.separator + "workspace" + File.separator
						+ "m_project");
				dir.mkdirs();
				project = new Project(null, dir, -1);
			}
			return project;
		}

		// Otherwise the first entry of the recent-projects list is reopened if its folder still
		// exists. Name, description and platform are restored from the project's saved properties.
		if (project == null) {
			Vector<String> vec = getLastProjects();
			String projloc = null;
			if (vec.size() > 0) {
				projloc = vec.elementAt(0);
			}

			if (projloc != null && new File(projloc).exists()) {
				project = new Project(null, new File(projloc), -1);
				project.setApplicationName(project.getProperty6("app.name"));
				project.setDescription(project.getProperty6("description"));
				// The returned version is discarded here.
				project.getVersion();
				String platformStr = project.getProperty6("platform");
				// The platform is set only when a platform property was saved.
				if (platformStr != null
						&& MobilePlatform.valueOf(platformStr) != null) {
					project.setPlatform(MobilePlatform.valueOf(platformStr));
				}

			} else {
				// With no usable recent project, workspace/project1 is created and put first in
				// the list. createNewProject then runs: because project1 now exists,
				// newProjectDirectory picks the first free projectN, for example project2. That
				// project replaces this one unless a listener refuses the close.
				File dir = new File(System.getProperty("user.home")
						+ File.separator + "workspace" + File.separator
						+ "project1");
				dir.mkdirs();

				vec.add(0, dir.getAbsolutePath());
				setLastProjects(vec);
				project = new Project(null, dir, 2);
				createNewProject();

			}
		}
		return project;
	}

	/**
	 * Moves the project's folder to the front of the recent list, removes its older entry and
	 * keeps at most six entries; for example [A, B, C] with B set gives [B, A, C]. Listeners are
	 * not notified here; notifyProjectChange does that.
	 */
	public synchronized void setProject(Project project) {
		this.project = project;
		Vector<String> vec = getLastProjects();
		if (project.getBaseDirectory() != null) {
			vec.remove(project.getBaseDirectory().getAbsolutePath());
			vec.add(0, project.getBaseDirectory().getAbsolutePath());
			int maxSize = 6;
			if (vec.size() > maxSize) {
				vec.setSize(maxSize);
			}
		}

		setLastProjects(vec);

		// Persists the application name into the project's own properties when one is set.
		if (project.getApplicationName() != null) {
			project.saveProperty("app.name", project.getApplicationName());
		}

	}

	/**
	 * True on the first call (property missing or anything other than false) and false afterwards,
	 * because every call writes the flag as false.
	 */
	public boolean consumeFirstLaunch() {
		boolean firstLaunch = !"false".equals(StudioConfiguration
				.getInstance2().getProperty("first.launch"));
		StudioConfiguration.getInstance2().setProperty("first.launch", "false");
		return firstLaunch;
	}

	/**
	 * Loads the app properties, drops every key that starts with alias., and stores the rest into
	 * the configuration directory's app.properties, overwriting it. Write errors are reported and
	 * close errors are ignored.
	 */
	public void removeAliases() {
		File appPropFile = new File(AppConfiguration.getConfigurationFile(),
				"app.properties");
		Properties props = StudioConfiguration.getInstance2()
				.loadAppProperties(false);
		// Keys are collected first and removed in a second loop, so the key set is not changed
		// while it is being iterated.
		ArrayList<String> aliases = new ArrayList<String>();
		for (Object key : props.keySet()) {
			if (key.toString().startsWith("alias.")) {
				aliases.add(key.toString());
			}
		}
		for (String key : aliases) {
			props.remove(key);
		}

		FileWriter writer = null;
		try {
			writer = new FileWriter(appPropFile);
			props.store(writer, null);
		} catch (IOException e1) {
			ErrorReporter.getInstance().logException(e1);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public String getHeadlessDevice() {
		return StudioConfiguration.getInstance2().getProperty("headless.device");
	}

	/**
	 * Returns 8889 when the property is missing or is not a valid integer.
	 */
	public int getAgentPort() {
		String portAsString = StudioConfiguration.getInstance2().getProperty("agent.port");
		int port = 8889;
		if (portAsString != null) {
			try {
				port = Integer.parseInt(portAsString);
			} catch (Exception e) {
			}
		}
		return port;

	}

	public void setJsonwpAgentPort(int port) {
		StudioConfiguration.getInstance2().setProperty("jsonwp.agent.port",
				Integer.toString(port));
	}

	/**
	 * Defaults to 4723 on the same terms as getAgentPort.
	 */
	public int getJsonwpAgentPort() {
		String portAsString = StudioConfiguration.getInstance2().getProperty(
				"jsonwp.agent.port");
		int port = 4723;
		if (portAsString != null) {
			try {
				port = Integer.parseInt(portAsString);
			} catch (Exception e) {
			}
		}
		return port;

	}

	public void setAgentPort(int port) {
		StudioConfiguration.getInstance2().setProperty("agent.port",
				Integer.toString(port));
	}

	/**
	 * Removing first keeps each listener in the list only once. Re-adding an existing listener
	 * moves it to the end, so it is notified last.
	 */
	public void addListener(ModelListener listener) {
		listeners.remove(listener);
		listeners.add(listener);
	}

	public void removeListener(ModelListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Returns the first workspace/projectN that does not exist, with N counting from 1, and does
	 * not create it. With project1 and project2 present it returns project3.
	 */
	public File newProjectDirectory() {
		for (int i = 1;; ++i) {
			File dir = new File(System.getProperty("user.home")
					+ File.separator + "workspace" + File.separator + "project"
					+ i);
			if (!dir.exists()) {
				return dir;
			}
		}
	}

	@Override
	public Zone getCurrentZone() {
		return currentZone;
	}

	@Override
	public void setCurrentZone(Zone zone) {
		this.currentZone = zone;
		fireCurrentZoneChanged(zone);
	}

	@Override
	public void selectObjects(ImageElement... elements) {
		fireObjectSelectionChanged(elements);
	}

	@Override
	public void zoneChanged(Zone zone) {
		fireZoneChanged(zone);
	}

	/**
	 * The property holds paths separated by semicolons, most recent first as setProject orders
	 * them. A missing property gives an empty vector.
	 */
	public Vector<String> getLastProjects() {
		String projs = StudioConfiguration.getInstance2().getProperty(
				"last.projects.location");
		Vector<String> vec = new Vector<String>();
		if (projs != null) {
			vec.addAll(Arrays.asList(projs.split(";")));
		}
		return vec;
	}

	/**
	 * Stores the vector back in the same semicolon form, so [A, B] becomes A;B.
	 */
	public void setLastProjects(Vector<String> vec) {
		String paths[] = vec.toArray(new String[vec.size()]);
		String vecStr = join(paths, ";");
		StudioConfiguration.getInstance2().setProperty("last.projects.location",
				vecStr);
	}

	/**
	 * A folder counts as a project when it contains a .project file.
	 */
	public boolean isProjectDirectory(File dir) {
		return new File(dir, ".project").exists();
	}

	/**
	 * Under the silk flag the page is ignored, and the license version without dots (18.5 becomes
	 * 185) goes into a fixed help path. Otherwise the page is appended to the website base.
	 */
	public String getHelpUrl(String page) {
		if (ProductConfig.silk) {
			String version = LicenseUtils.getLicenseHolder().getVersion()
					.replaceAll("\\.", "");
			return "http://supportline.partner.example/Documentation/books/ASQ/SilkMobile/"
					+ version + "/help/help.htm";
		} else {
			return "https://vendor.example/" + page;
		}
	}

	public String getWebsiteUrl(String page) {
		return "https://vendor.example/" + page;
	}

	public String getOfflineActivationInstructions() {
		if (ProductConfig.silk) {
			return MessageBundle.getString("offlineActivationInstructions.Silk");
		} else {
			return MessageBundle.getString("offlineActivationInstructions.Experitest");
		}
	}

	/**
	 * Flags are checked in a fixed priority: macGridMode, then onlyMode (split by quietMode),
	 * silk, manualMode, loadMode and automationOnly. The first flag that is set decides, and a
	 * default name is returned when none is set.
	 */
	@Override
	public String getProductName() {
		if (ProductConfig.macGridMode) {
			return "Grid Node";
		}
		if (ProductConfig.onlyMode) {
			if (ProductConfig.quietMode) {
				return "Appium Studio";
			} else {
				return "Enterprise Appium";
			}
		}
		if (ProductConfig.silk) {
			return "Silk Mobile";
		}
		if (ProductConfig.manualMode) {
			return "SeeTest Manual";
		}
		if (ProductConfig.loadMode) {
			return "SeeTest Load";
		}
		if (ProductConfig.automationOnly) {
			return "Mobile Add-on for UFT";
		} else {
			return "SeeTest Automation";
		}
	}

	/**
	 * Under the silk flag, title and space are ignored and a fixed report page path with the
	 * dotless license version is returned. Otherwise the result is the documentation base, the
	 * space, a slash and the title URL-encoded as UTF-8, so Run Test becomes Run+Test.
	 */
	@Override
	public String getDocumentationUrl(String title, String space) {
		String httpSec = "https://";
		if (ProductConfig.silk) {
			String versionFolder = LicenseUtils.getLicenseHolder().getVersion()
					.replace(".", "");
			return "http://supportline.partner.example/Documentation/books/ASQ/SilkMobile/"
					+ versionFolder + "/help/Report_Of_Executed_Script.htm:";

		}
		String url = httpSec + "docs.vendor.example/display/public/";
		String result = url + space + "/";
		try {
			String encodedTitle = URLEncoder.encode(title, "UTF-8");
			result += encodedTitle;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Any failure while building or opening the URL is logged instead of thrown.
	 */
	public void openOnlineHelp(String title, String space) {
		try {
			String url = getDocumentationUrl(title, space);
			BrowserLauncher.openURL(url);
		} catch (Exception e) {
			Logger.getLogger(ProjectModel.class).error("Failed to open online help link", e);
		}
	}

	public void openHelp(String page) {
		// The documentation space is AS in only mode and SA otherwise.
		this.openOnlineHelp(page, ProductConfig.onlyMode ? "AS" : "SA");
	}

	/**
	 * Builds and saves the new project before closing the current one, so if a listener refuses
	 * the close the new folder stays on disk but does not become current. On success, setProject
	 * makes it current and moves it to the front of the recent list; listeners are not told of the
	 * change here.
	 */
	public void createNewProject() {
		File dir = new File(getInstance()
				.newProjectDirectory().getAbsolutePath());
		System.out.println("Project directory: " + dir.getAbsolutePath());
		if (!dir.exists()) {
			dir.mkdirs();
		}
		Project newProject = new Project(null, dir, 2);
		newProject.saveProperties();

		if (!getInstance().closeProject(false)) {
			return;
		}
		getInstance().setProject(newProject);

	}

	/**
	 * Under the silk flag the mailbox is ignored; otherwise it becomes the local part of the
	 * address.
	 */
	public static String getCompanyEmail(String mailbox) {
		if (ProductConfig.silk) {
			return "supportline@partner.example";
		} else {
			return mailbox + "@vendor.example";
		}
	}

	public static String getSupportEmail() {
		if (ProductConfig.silk) {
			return "supportline@partner.example";
		} else {
			return "support@vendor.example";
		}
	}
}
