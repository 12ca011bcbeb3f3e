/*
 * Runs Java tool classes in a separate JVM. jarSigner and keyTool put bin/adb/tags under the
 * working directory on the classpath and call runJava. runJava starts the process and collects its
 * merged output, and callers get both the Process and the text in a ProcessResult.
 */
package com.torlelin.device.instrumentation.android;

import com.torlelin.utils.OperatingSystemUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JDKLess {
	private static ProcessResult runJava(String classpath, String className, String... args)
            throws IOException
    {
        List<String> command = new ArrayList<>();
        ProcessResult res = new ProcessResult();
        // A jre/bin folder under the working directory is preferred; without it, the running JVM's
        // own bin folder supplies the java executable.
        File folder = new File(new File(System.getProperty("user.dir")), "jre");
        File binFolder = new File(folder, "bin");
        if (!binFolder.exists()) {
            binFolder = new File(new File(System.getProperty("java.home")),
                    "bin");
        }
        String internalPath = new File(binFolder.getAbsolutePath(),(OperatingSystemUtil.isWindows() ? "java.exe" : "java")).getAbsolutePath();
        command.add(internalPath);
        if (classpath != null) {
            command.add("-cp");
            command.add(classpath);
        }
        command.add(className);
        if (args != null)
            command.addAll(Arrays.asList(args));


        ProcessBuilder builder = new ProcessBuilder(command);
        builder.directory(binFolder);
        // The child starts with an empty environment, and stderr is merged into stdout so one
        // reader drains everything and the child cannot stall on an unread error pipe.
        builder.environment().clear();
        builder.redirectErrorStream(true);
        res.process = builder.start();
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                res.process.getInputStream(), "UTF-8"));
        String line = null; /*
		 * This method blocks until there is bytes to read, the end of the
		 * stream is detected, or an exception is thrown.
		 */
        while ((line = reader.readLine()) != null) {
            sb.append(line);
            sb.append("\n");
        }
        reader.close();
        res.result = sb.toString();

        return res;
    }
	public static ProcessResult jarSigner(String... args) throws IOException{
		File mainFolder = new File(System.getProperty("user.dir"));
		String classpath = new File(new File(mainFolder, "bin"), "adb")
				.getAbsolutePath();
		classpath = new File(classpath, "tags").getAbsolutePath();
		return runJava(classpath, "sunex.security.tools.JarSigner", args);
	}

	public static ProcessResult keyTool(String... args) throws IOException{
		File mainFolder = new File(System.getProperty("user.dir"));
		String classpath = new File(new File(mainFolder, "bin"), "adb")
				.getAbsolutePath();
		classpath = new File(classpath, "tags").getAbsolutePath();
		return runJava(classpath, "sunex.security.tools.KeyTool", args);
	}
	/**
	 * Manual runner that starts the JarSigner class with a fixed classpath and prints the
	 * resulting ProcessResult.
	 */
	public static void main(String... args) throws IOException {

		ProcessResult result = runJava("C:\\Users\\sample\\Desktop\\a.zip", "sun.security.tools.JarSigner");
		
		System.out.println(result);
	}

}
