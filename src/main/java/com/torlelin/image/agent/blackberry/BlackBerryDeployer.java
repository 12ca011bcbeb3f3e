package com.torlelin.image.agent.blackberry;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.imagestudio.model.FileUtils;
import com.torlelin.logging.Log4jConfig;
import com.torlelin.utils.TempFileManager;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

public class BlackBerryDeployer {

	private static Logger _log = Logger.getLogger(BlackBerryDeployer.class);
	
	
	public static final String EMPTY_TEXT = "";
	private static final String ERASE_COMMAND = "erase";
	private static final String EMPTY_ARG = "";
	private static final long RETRY_DELAY_MS = 400;
	private static final long MAX_ATTEMPTS = 3;

	private static BlackBerryDeployer instance = new BlackBerryDeployer();

	public static BlackBerryDeployer getInstance() {
		return instance;
	}
	
	private boolean initialized = false;
	File loaderFile = getLoaderFile();

	private BlackBerryDeployer() {
	}

	public void init() {
		if (initialized) {
			return;
		}

		try {
			FileUtils.saveInputStreamToFile(BlackBerryDeployer.class
					.getClassLoader().getResourceAsStream(
							"com/torlelin/image/agent/bb/JavaLoader.exe"),
							loaderFile);
		} catch (IOException e) {
			_log.error("Got an exception.", e);
		}
		initialized=true;
	}
	

	public void deployAgent(String host, int version, String java) {
		init();
		
		String blackberryClientVer = "BlackberryRemoteClient";

		if (version < 5) {
			throw new RuntimeException("Versions lower than 5.x are not supported");
		}
		File localBlackberryClient = new File(AppConfiguration.getConfigurationFile().getAbsolutePath(), blackberryClientVer + "");
		File localBlackberryClientusable = new File(AppConfiguration.getConfigurationFile().getAbsolutePath(), blackberryClientVer + "");

		File localBlackberryClientJar = new File(AppConfiguration.getConfigurationFile().getAbsolutePath(), blackberryClientVer + ".jar");
		try {
			FileUtils.saveInputStreamToFile(BlackBerryDeployer.class
					.getClassLoader().getResourceAsStream(
							"com/torlelin/image/agent/bb/" + blackberryClientVer
							+ ""), localBlackberryClient);
			FileUtils.saveInputStreamToFile(BlackBerryDeployer.class
					.getClassLoader().getResourceAsStream(
							"com/torlelin/image/agent/bb/" + blackberryClientVer
							+ ""), localBlackberryClientusable);
			FileUtils.saveInputStreamToFile(BlackBerryDeployer.class
					.getClassLoader().getResourceAsStream(
							"com/torlelin/image/agent/bb/" + blackberryClientVer
							+ ".jar"), localBlackberryClientJar);
		} catch (IOException e) {
			_log.error("Got an exception.", e);
		}

			String result = null;
			for (int i = 0; i < MAX_ATTEMPTS; i++) {
				if (java != null && !java.isEmpty()) {
					result = runProcess(getLoaderFile().getParentFile(), loaderFile
							.getAbsolutePath(), "" + host, "" + java,
							"load", localBlackberryClientusable.getAbsolutePath());
				} else {
					result = runProcess(getLoaderFile().getParentFile(), loaderFile
							.getAbsolutePath(), "" + host, "load",
							localBlackberryClientusable.getAbsolutePath());
				}
				Log4jConfig.getLogger(this).info(result);
				if (result.contains("Done")) {
					break;
				}
				sleep(RETRY_DELAY_MS);
			}
			if (result == null || !result.contains("Done")) {
				throw new RuntimeException("Failed to deploy the Blackberry agent");
			}
	}

	public void loadApp(String host, String java, String filePath) {
		init();
		
		File file = new File(filePath);
		if (!file.exists()) {
			throw new RuntimeException("File not found: " + filePath);
		}
		String result = null;
		for (int i = 0; i < MAX_ATTEMPTS; i++) {
		if (java != null && !java.isEmpty()) {
			result = runProcess(getLoaderFile().getParentFile(), loaderFile.getAbsolutePath(), 
					"" + host, "" + java, "load", file.getAbsolutePath());
		} else {
			result = runProcess(getLoaderFile().getParentFile(), loaderFile.getAbsolutePath(), 
							"" + host, "load", file.getAbsolutePath());
		}
		Log4jConfig.getLogger(this).info(result);
		if (result.contains("Done")) {
			break;
		}
		sleep(RETRY_DELAY_MS);
		}
	}
	

	public boolean erase(String host, String java, String appname) {
		init();
		
		String result = null;
		for (int i = 0; i < MAX_ATTEMPTS; i++) {
			if (java != null && !java.isEmpty()) {
				result = runProcess(getLoaderFile().getParentFile(), loaderFile
						.getAbsolutePath(), "" + host, "" + java,
						ERASE_COMMAND, EMPTY_ARG, appname);
			} else {
				result = runProcess(getLoaderFile().getParentFile(), loaderFile
						.getAbsolutePath(), "" + host, ERASE_COMMAND,
						EMPTY_ARG, appname);
			}
			Log4jConfig.getLogger(this).info(result);
			if (result.contains("Done")) {
				return true;
			}
			sleep(RETRY_DELAY_MS);
		}
		return false;
	}

	public BufferedImage takeScreenshot(String host, String java)
			throws IOException {
		init();
		
		String result = null;
		File f = TempFileManager.getInstance().findOrCreateTempFile("tmp", "bmp", null, true);
		if (java != null && !java.isEmpty()) {
			result = runProcess(getLoaderFile().getParentFile(),
					loaderFile.getAbsolutePath(), "", "" + host,
					"" + java, "screenshot", f.getAbsolutePath());
		} else {
			result = runProcess(getLoaderFile().getParentFile(),
					loaderFile.getAbsolutePath(), "", "" + host,
					"screenshot", f.getAbsolutePath());
		}
		if (result != null && result.contains("error")) {
			System.out.println(result);
		}
		BufferedImage image = ImageIO.read(f);
		f.delete();
		return image;
	}

	public static String readStream(InputStream is) {

		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		StringBuffer sb = new StringBuffer();
		try {
			char[] b = new char[2048];
			int n;
			while ((n = in.read(b)) != -1) {
				sb.append(b, 0, n);
			}
		} catch (IOException e) {
			_log.error("Got an exception.", e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}

		return sb.toString();
	}

	public File getLoaderFile() {
		return new File(AppConfiguration.getConfigurationFile().getAbsolutePath(), "JavaLoader.exe");
	}

	public String runProcess(File dir, String... params) {
		try {
			StringBuffer s = new StringBuffer();
			for (int i = 0; i < params.length; i++) {
				s.append(" ");
				s.append(params[i]);
			}
			ProcessBuilder pb = new ProcessBuilder();
			pb.redirectErrorStream(true);
			pb.directory(dir);
			pb.command(params);
		

			Process process = pb.start();
			String result = readStream(process.getInputStream());
			process.destroy();
			return result;
		} catch (Throwable e) {
			throw rethrowUnchecked(e);
		}
	}

	private void sleep(long delay) {
		try {
			Thread.sleep(delay);
		} catch (InterruptedException e) {
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t)
			throws T {
		throw (T) t;
	}

}
