/*
 * Starts an external OCR helper program and exchanges line-based requests and replies with it over
 * its standard streams. start must run first, because it fills in the process and the streams that
 * sendCommand writes to and polls. Each reply is read until a terminator, an error marker, end of
 * stream or a timeout. close ends the child if it has not already exited.
 */
package com.torlelin.image.ocr;

import com.torlelin.logging.Log4jConfig;
import com.torlelin.utils.EncryptUtils;

import lombok.SneakyThrows;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OcrHelperProcess {

	public static int maxId = 0;
	public int id = -1;
	public boolean running = false;
	public Process process = null;
	public InputStream in = null;
	public BufferedOutputStream stdin = null;
	public boolean ready = false;

	/**
	 * Process.exitValue throws IllegalThreadStateException while the child is still running, so
	 * reaching the catch means the child is alive.
	 */
	private static boolean isAlive(Process process) {
		try {
			process.exitValue();
			return false;
		} catch (IllegalThreadStateException t) {
			return true;
		}
	}

	@SneakyThrows
	public static String sendCommand(OcrHelperProcess p, String command, long timeout, String... params) {

		// send command
		StringBuffer sb = new StringBuffer();

		sb.append(command);
		if (params != null && params.length > 0) {
			for (String s : params) {
				if (s == null || s.isEmpty())
					continue;

				sb.append(",");
				sb.append(EncryptUtils.utf8ToHex(s));
			}
		}

		sb.append("\n");

		String commandstr = sb.toString();
		try {
			p.stdin.write(commandstr.getBytes());
			p.stdin.flush();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		// read result; the response is appended after the command line
		long tsBegin = System.currentTimeMillis();

		byte[] inboughBuff = new byte[100000];

		while (true) {

			// is time out?
			long now = System.currentTimeMillis();
			long elapsedTime = now - tsBegin;

			if (elapsedTime > timeout)
				throw new RuntimeException("timeout");

			int avail = p.in.available();

			// The terminator and error markers are checked only when no bytes are waiting, so a
			// reply is judged only once the helper pauses its output.
			if (avail == 0) {

				// no more characters to read

				String response = sb.toString();

				if (response.endsWith("##\r\n")) // the ending of the result
					// string ...
					break;

				int idx = sb.indexOf("at OCRHelper.Program.");
				if (idx >= 0) {
					Log4jConfig.getLogger(OcrHelper.class).error("OCR fail: " + sb.toString());
					throw new RuntimeException("OCR failed");
				}

				idx = response.indexOf("OCR ERROR:");
				if (idx >= 0) {

					Log4jConfig.getLogger(OcrHelper.class).error("OCR fail: " + sb.toString());
					throw new RuntimeException("OCR failed");
				}
			}

			// read some characters

			boolean endOfStream = false;
			while (avail > 0) {
				int count = p.in.read(inboughBuff);
				if (count < 0) {
					endOfStream = true;
					break;
				}
				// Each chunk is decoded with the platform default charset, which is also the
				// charset the command was encoded in.
				sb.append(new String(inboughBuff, 0, count));
				avail -= count;
			}

			// the helper closed its output: return what was read so far
			if (endOfStream)
				break;

			Thread.sleep(1);
		}

		return sb.toString();
	}

	/**
	 * Reuses the given object or creates a new one. It then runs exec with params in dir, passing
	 * a copy of the current environment as name=value strings.
	 */
	public static OcrHelperProcess start(OcrHelperProcess process, File dir, String exec, String... params)
			throws IOException {

		if (process == null) {
			process = new OcrHelperProcess();
		}

		// environment

		Map<String, String> env;

		env = new HashMap<String, String>(System.getenv());

		String[] envp = new String[env.size()];

		int i = 0;

		for (String key : env.keySet()) {
			String value = env.get(key);
			envp[i++] = key + "=" + value;
		}

		// command params
		List<String> l = new ArrayList<String>();
		l.add(exec);
		if (params != null) {
			l.addAll(Arrays.asList(params));
		}
		String[] cmdarray = l.toArray(new String[] {});

		// run
		process.process = Runtime.getRuntime().exec(cmdarray, envp, dir);
		process.in = process.process.getInputStream();
		process.stdin = new BufferedOutputStream(process.process.getOutputStream());

		return process;
	}

	/**
	 * Does nothing if start never ran or the child has already exited.
	 */
	public void close() {

		if (process != null && isAlive(process))
			process.destroy();
	}
}
