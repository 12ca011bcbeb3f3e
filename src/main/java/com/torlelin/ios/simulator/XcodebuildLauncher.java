/*
 * Starts the PaltielX test runner on a simulator with xcodebuild testwithoutbuilding. It then
 * polls an HTTP ping endpoint on localhost until the endpoint answers 200, the process dies, or
 * the timeout passes. It refuses to start when ps already shows an xcodebuild aimed at the same
 * udid. On success the running process is wrapped in a RunnerProcess. On early exit its stderr
 * goes into the thrown exception, and on timeout the process is killed.
 */
package com.torlelin.ios.simulator;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.CommandRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeoutException;

import lombok.SneakyThrows;
import org.apache.log4j.Logger;

public class XcodebuildLauncher implements AutomationLauncher {

    private static final Logger log = Logger.getLogger(XcodebuildLauncher.class);

    @Override
    @SneakyThrows
    public RunnerProcess launch(Simulator simulator, long timeoutMillis,
                                int instrumentationPort,
                                int mirrorPort, int sysPort) {

        String udid = simulator.getSerialNumber();
        // Check if we are the ones running xcodebuild.
        String psOutput = CommandRunner.runMacCommand("ps -e | grep [x]codebuild");

        // TODO we do not kill all running instances of xcodeproj here, we should do it.
        if (psOutput.contains("platform=iOS Simulator,id=" + udid)) {
            throw new IllegalStateException("Someone is running xcodebuild for " + simulator
                    + " and it is not me!");
        }

        IosSimulatorControl control = IosSimulatorControl.getInstance();
        String paltielXProject = control.prepareResources().concat("/paltiel_bin");
        String xcodeBuildCommand = "xcodebuild testwithoutbuilding -project " + paltielXProject.concat("/Paltiel.xcodeproj") +
                " -scheme PaltielX -destination 'platform=iOS Simulator,id=" + udid
                + "' -derivedDataPath " + paltielXProject;
        // Run through bash -c so that the shell parses the single-quoted destination as one
        // argument.
        ProcessBuilder xcodebuild = new ProcessBuilder("/bin/bash", "-c", xcodeBuildCommand);
        // The deadline is fixed before start, so the time the process takes to start counts
        // against timeoutMillis.
        long endTime = System.currentTimeMillis() + timeoutMillis;
        Process process = xcodebuild.start();

        int instrumentationPort2 = 6580;
        URL url = new URL("http://localhost:" + instrumentationPort2 + "/ping");

        int code = 0;
        // Ends on the first 200, on process exit, or at the deadline. A non-200 answer loops again
        // without the 100 ms sleep.
        while (System.currentTimeMillis() < endTime && process.isAlive() && code != HttpURLConnection.HTTP_OK) {
            try {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                code = connection.getResponseCode();
            } catch (ConnectException ce) {
                log.trace("PaltielX is still not responding...");
                Thread.sleep(100);
            } catch (Exception e) {
                throw new InternalException(e,
                        "Unexpected exception occurred while waiting for PaltielX to responde.",
                        InternalException.INTERNAL_ERROR);
            }
        }


        // Checked before the deadline, so an exit is reported with its code and stderr even when
        // the time has also run out.
        if (!process.isAlive()) {
            StringBuilder err = new StringBuilder();
            try(BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    err.append(line).append(System.lineSeparator());
                }
            }
            throw new InternalException(new Exception(err.toString()),
                    "xcodebuild terminated before PaltielX responded. " +
                    "Exit code : " + process.exitValue(),
                    InternalException.INTERNAL_ERROR);

        }

        // The process is still alive here. If the deadline passed without a 200, it is killed
        // before the timeout is thrown.
        if (System.currentTimeMillis() > endTime) {
            process.destroyForcibly();
            throw new TimeoutException("Timeout waiting for XCConnection to responde to ping.");
        }

        // The ping port 6580 goes to pingPort, instrumentationPort to port and sysPort to
        // secondaryPort, with no extra pids.
        RunnerProcess result = new RunnerProcess(process, simulator.getSerialNumber(), "localhost",
                                                 instrumentationPort2, instrumentationPort, sysPort);

        return result;
    }

    @Override
    public boolean canLaunch(Simulator simulator) {

        // Returns false for every simulator.
        return false;
    }
}
