package com.torlelin.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

import lombok.SneakyThrows;
import org.apache.commons.exec.ExecuteException;
import org.apache.log4j.Logger;

public class CommandRunner {
    private static Logger log = Logger.getLogger(CommandRunner.class);

    public static String runMacCommandThrows(String command, File fileDir) {
        return execute(command, OsType.MACOSX, true, fileDir);
    }

    public static String runMacCommandThrows(String command) {
        return execute(command, OsType.MACOSX, true, null);
    }

    public static String runMacCommand(String command) {
        return execute(command, OsType.MACOSX, false, null);
    }

    public static String runWinCommand(String command) {
        return execute(command, OsType.WINDOWS, false, null);
    }

    /**
     * Execute command and return the output
     *
     * @param command     - The command to execute
     * @param osType      - The OS in which the command should execute
     * @param checkStatus - True if you want to check the exit status of the process
     * @param file        - The working directory, or null to keep the current one
     * @return the command result string
     */
    @SneakyThrows
    public static String execute(String command, OsType osType, boolean checkStatus, File file) {
        ProcessBuilder builder;
        switch (osType) {
            case WINDOWS:
                //Windows command line requires cmd and /C to execute command.
                // The /C flag means that it will perform the command specified and then stop (the command).
                builder = new ProcessBuilder("cmd", "/C", command);
                break;
            case LINUX:
            case MACOSX:
                // LINUX and MACOSX share the bash path; only WINDOWS goes through cmd.
                builder = new ProcessBuilder("/bin/bash", "-c", command);
                break;
            case UNKNOWN:
            default:
                // UNKNOWN always fails here, before any process is started.
                throw new UnsupportedOperationException("Unknown OS Type");
        }

        //Handle sdterr as regular output stream
        builder.redirectErrorStream(true);
        //Set working directory
        if (file != null) builder.directory(file);

        Process process;

        //Start the process
        process = builder.start();

        StringBuilder result = new StringBuilder();

        // Process.getInputStream returns the process's STDOUT (with STDERR merged into it)
        BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        String line;
        // When readLine() == null the end of the stream is reached
        while ((line = br.readLine()) != null) {
            // Every line, including the last, gets a trailing newline, so "a" prints as "a\n".
            result.append(line + "\n");
        }
        br.close();

        //Wait for the process and check its exit status only when requested
        try {
            //Check status, if wasn't success throw an exception
            if (checkStatus) {
                int status = process.waitFor();
                if (status != 0) {
                    // Non-zero exit only surfaces when checkStatus is true; runMacCommand and
                    // runWinCommand return output regardless of exit code.
                    throw new ExecuteException("Process output: \n" + result.toString(), status);
                }
            }
        } catch (InterruptedException e) {
            // Interruption is swallowed, the interrupt flag is not restored, and the output read
            // so far is still returned.
            e.printStackTrace();
        }

        return result.toString();
    }

    /**
     * Runs a command in folder and returns its combined stdout and stderr, or null if anything
     * throws.
     */
    public static String execute(File folder, String... command) {
        try {
            ProcessBuilder pb = new ProcessBuilder(command);
            // Merging stderr into stdout means one stream is read, so the child cannot block on a
            // full, unread error pipe.
            pb.redirectErrorStream(true);
            pb.directory(folder);
            InputStream is = pb.start().getInputStream();
            int c;
            StringBuffer s = new StringBuffer();
            while ((c = is.read()) != -1) {
                // Each byte is cast to a char, so only single-byte output is reproduced exactly;
                // multibyte characters come out as separate chars.
                s.append((char) c);
            }
            is.close();
            return s.toString();
        } catch (Exception e) {
            log.error("Cannot execute", e);
            return null;
        }
    }
}
