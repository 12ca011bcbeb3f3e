/*
 * Polls for a batch script in the Windows temp directory and runs it whenever it appears. main
 * loops without end: each pass sleeps pollIntervalMs, runs the script if it exists through
 * InstrumentationUtils.runAndWait, and logs the result. It then deletes the script so the next
 * pass waits for a new one. getScriptFile names the one path that the dropping side and this loop
 * share.
 */
package com.torlelin.device.wp;

import com.torlelin.device.instrumentation.android.InstrumentationUtils;
import com.torlelin.device.instrumentation.android.ProcessResult;
import com.torlelin.utils.TempFileManager;
import com.torlelin.utils.ThreadUtils;

import java.io.File;

import org.apache.log4j.Logger;

public class WPCodedUITestExecutor {

	private static Logger log = Logger.getLogger(WPCodedUITestExecutor.class);

	public static String scriptFileName = "__run_coded_ui_test.bat";

	static int pollIntervalMs = 3000;

	public static File getScriptFile() {
		return new File(TempFileManager.getInstance().getWindowsTempPath(), scriptFileName);
	}

	public static void main(String[] args) {

		int i = 0;
		File scriptFile = getScriptFile();
		// Any exception is caught inside the loop, so a failed run logs an error and polling goes
		// on.
		while(true) {
			System.out.println("Iteration: " + (++i));
			try {
				ThreadUtils.sleep(pollIntervalMs);
				System.out.println("Looking for file: " + scriptFile.getAbsolutePath());
				if (scriptFile.exists()) {
					System.out.println("Script file was found: " + scriptFile.getAbsolutePath());
					log.info("Run coded ui script file was f ound: " + scriptFile.getAbsolutePath());
					ProcessResult result = InstrumentationUtils.runAndWait(scriptFile.getParentFile(), 15000L, new String[] { scriptFile.getAbsolutePath() });
					log.info("Run coded ui script was executed: " + scriptFile.getAbsolutePath());
					log.info("Coded UI Execution script output: " + result.result);
					System.out.println("Coded UI Execution script output: " + result.result);
				}
			} catch(Exception e) {
				log.error("Cannot run coded UI test", e);
			} finally {
				// Deletion sits in finally, so a script that threw is removed too and is not rerun
				// on the next poll.
				if (scriptFile!=null && scriptFile.exists()) {
					scriptFile.delete();
					System.out.println("Run coded ui script was deleted: " + scriptFile.getAbsolutePath());
					log.info("Run coded ui script was deleted: " + scriptFile.getAbsolutePath());
				}
			}
		}
	}
}
