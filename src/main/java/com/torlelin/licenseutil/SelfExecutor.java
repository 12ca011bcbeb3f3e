/*
 * Acts as a restart helper meant to run as its own process. It shows a "Restarting" dialog and
 * takes the product name from the pnamedir environment variable. It then polls until the main
 * application process has exited and launches the application executable found under user.dir. The
 * process exit code reports the outcome: 0 when launched, 1 when the wait timed out and 2 when the
 * launch failed, with an error dialog for the last two.
 */
package com.torlelin.licenseutil;

import com.torlelin.config.ProcessChecker;
import com.torlelin.config.ProductConfig;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.utils.OperatingSystemUtil;
import com.torlelin.utils.ThreadUtils;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SelfExecutor {

	public static final String ENV_PNAMEDIR = "pnamedir";
	
	/**
	 * Milliseconds to wait before giving up for the other process to close
	 */
	private static long TIMEOUT_MS = 60000L;
	/**
	 * With the 60000 ms timeout this allows 120 checks before giving up.
	 */
	private static long POLL_INTERVAL_MS = 500L;

	public static void main(final String[] args) {
		final JDialog restartDialog = createRestartDialog();
		// The dialog stays visible while the wait and launch below run, and disappears when the
		// process exits.
		restartDialog.setVisible(true);
		try {
			// A missing variable passes null here. Any exception is only reported, and the restart
			// continues.
			StudioConfiguration.setProductName(System.getenv(ENV_PNAMEDIR));
		} catch (Exception e) {
			System.err.println("Could not get "+ENV_PNAMEDIR+" env variable:");
			e.printStackTrace();
			logToLog4j(Level.ERROR, "Could not get "+ENV_PNAMEDIR+" env variable", e);
		}
		
		System.out.println("Self Executor started");

		if (!waitForProcessExit()) {
			logToLog4j(Level.ERROR, "Timeout waiting for process to close.", null);
			JOptionPane.showMessageDialog(null, "Timeout waiting for process to close.", "SeeTest Restart",
					JOptionPane.ERROR_MESSAGE);
			System.exit(1);

		}

		Boolean isSeeTest = false;
		
		System.out.println("the user dir is : " + System.getProperty("user.dir"));
		
		// Passes false to ProcessChecker.getAppExecutableName, and the result is resolved against
		// the user.dir directory.
		String exe = getExecutablePath(isSeeTest);		
		File exeFile = new File(new File(System.getProperty("user.dir")), exe);
		String wholePath = exeFile.getAbsolutePath();
		System.out.println("the whole path is : " +wholePath);
		logToLog4j(Level.DEBUG, "the whole path is : " +wholePath, null);
		ProcessBuilder processBuilder = new ProcessBuilder(wholePath);

		try {
			processBuilder.start();
		} catch (IOException e) {
			System.err.println("Tried to launch SeeTest from: \""+exe+"\" and failed");
			logToLog4j(Level.ERROR, "Tried to launch SeeTest from: \""+exe+"\" and failed", e);
			JOptionPane.showMessageDialog(null, "The restart has failed. Please restart SeeTest Manually\n"
					+ e.getClass().getSimpleName() + ": " + e.getMessage(), "SeeTest Restart",
					JOptionPane.ERROR_MESSAGE);
			System.exit(2);
		}
		System.exit(0);
	}
	
	 /**
	  * Swallows any logging failure so a broken log4j setup cannot abort the restart.
	  */
	 private static void logToLog4j(Level level, final String msg, Exception e) {
		 try {
			Logger.getLogger(SelfExecutor.class).log(level, msg, e);
		} catch (Exception e2) {
		}
	    }

	private static JDialog createRestartDialog() {
		JDialog dialog = new JDialog();
		dialog.setTitle("Restarting");
		dialog.setPreferredSize(new Dimension(350, 100));
		JLabel msgLabel = new JLabel("Restarting " + StudioConfiguration.getProductName() + ", please wait...",
				SwingConstants.CENTER);
		msgLabel.setIcon(UIManager.getIcon("OptionPane.warningIcon"));
		dialog.getContentPane().add(msgLabel);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.pack();
		dialog.setLocationRelativeTo(null); // this centers the dialog
		return dialog;
	}

	private static String getExecutablePath(Boolean isSeeTest) {
		String runCmd = ProcessChecker.getAppExecutableName(isSeeTest);
		// On macOS the path to the stub inside the app bundle is appended, so the executable
		// itself is started rather than the bundle directory.
		if (OperatingSystemUtil.isOsx()) {
			runCmd += ProductConfig.macAppStubPath;
		}
		return runCmd;
	}

	/**
	 * 
	 * @return false if timed out, true if success
	 */
	public static boolean waitForProcessExit() {
		// The timeout counts poll intervals rather than wall-clock time, so time spent in
		// isProcessRunning is not included.
		try {
			long timeout = 0;
			while (timeout < TIMEOUT_MS) {
				if (!ProcessChecker.isProcessRunning(ProcessChecker.getDefaultAppExecutableName(), true)) {
					return true;
				}
				timeout += POLL_INTERVAL_MS;
				ThreadUtils.sleep(POLL_INTERVAL_MS);
			}
		} catch (IOException e) {
			// If the process check itself fails, the method waits a fixed 7 seconds and reports
			// success, so the launch is still attempted.
			System.err.println("Wait 7 seconds before trying to restart SeeTest");
			ThreadUtils.sleep(7000L);
			return true;
		}
		System.err.println("Timeout while waiting for the application to be closed");
		return false;
	}
}
