package com.torlelin.device.instrumentation.android;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

/**
 * Starts the given process on its own thread and collects its merged output into a
 * {@link ProcessResult} while it runs.
 */
class ProcessRunner extends Thread {
	private static final Logger log = Logger.getLogger(ProcessRunner.class);
	private final ProcessBuilder builder;
	private final ProcessResult result = new ProcessResult();

	ProcessRunner(ProcessBuilder builder) {
		super("ProcessRunner " + builder.command());
		setDaemon(true);
		this.builder = builder;
	}

	@Override
	public void run() {
		try {
			builder.redirectErrorStream(true);
			result.process = builder.start();
			try (BufferedReader br = new BufferedReader(new InputStreamReader(result.process.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = br.readLine()) != null) {
					synchronized (result) {
						result.result = result.result + line + "\n";
					}
				}
			}
		} catch (IOException e) {
			log.error("Failed to run " + builder.command(), e);
		}
	}

	ProcessResult getProcessResult() {
		synchronized (result) {
			return result;
		}
	}
}
