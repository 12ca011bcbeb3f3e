/*
 * Runs an external process on its own thread and collects its stderr text, line by line, into a
 * buffer, while stdout is discarded. A caller starts the thread, waits on it, then calls
 * getResult, which copies the buffered text into the shared ProcessResult next to the started
 * process. If starting or reading throws, the exception's cause is appended in place of output.
 */
package com.torlelin.device.instrumentation;

import com.torlelin.device.instrumentation.android.ProcessResult;

import java.io.BufferedReader;
import java.io.InputStreamReader;

class CommandRunner extends Thread {
	final ProcessBuilder builder;
	final ProcessResult result = new ProcessResult();
	final StringBuilder output = new StringBuilder();

	CommandRunner(ProcessBuilder builder) {
		super("STCUTe Runner");
		this.builder = builder;
	}

	@Override
	public void run() {
		try {
			// Only stderr is read; stdout is discarded so a chatty process cannot block on a full
			// pipe.
			this.builder.redirectErrorStream(false);
			this.builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
			result.process = this.builder.start();

		    try (BufferedReader inputReader = new BufferedReader(new InputStreamReader(this.result.process.getErrorStream(), "UTF-8"))) {
				String line;
				while (null != (line = inputReader.readLine())) {
					this.output.append(line);
					this.output.append("\n");
				}

			}
		} catch (Exception e) {
			this.output.append(e.getCause());
		}
	}

	/**
	 * This can be called while the thread is still reading, and it then returns the text read so
	 * far; RunnerWaiter uses this to notice the first output.
	 */
	ProcessResult getResult() {
		this.result.result = this.output.toString();
		return this.result;
	}
}
