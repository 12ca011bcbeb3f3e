package com.torlelin.ios.simulator;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.CachedPattern;
import com.torlelin.utils.CommandRunner;
import com.google.common.base.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Optional;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;

import lombok.SneakyThrows;
import org.apache.log4j.Logger;

/**
 * Launches the PaltielX XCTest runner on a simulator through fbsimctl.
 */
public class PaltielXRunner implements AutomationLauncher {

    private static final Logger log = Logger.getLogger(PaltielXRunner.class);

    @Override
    @SneakyThrows
    public RunnerProcess launch(Simulator device, long timeout, int exitCode, int port, int interruptCode) {
        // Called for its side effect, which verifies simulator support before resources are used.
        IosSimulatorControl.getInstance();
        String xctestPath = IosSimulatorControl.prepareResources().concat("/paltiel_bin")
                .concat("/Build/Products/Debug-iphonesimulator/PaltielX-Runner.app");
        String componentPath = xctestPath.concat("/PlugIns/PaltielX.xctest");
        String cmd = (new StringBuilder()).append("./fbsimctl ").append(device.getSerialNumber()).append(" install ")
                .append(xctestPath).append(" -- launch_xctest ").append(componentPath).append(" ")
                .append("com.apple.test.PaltielX-Runner").append(" -- listen --stdin").toString();

        // Start XCTest process.
        ProcessBuilder pb = new ProcessBuilder("/bin/bash", "-c", cmd);
        pb.directory(new File(IosSimulatorControl.prepareResources()));
        pb.redirectErrorStream(true);
        long now = System.currentTimeMillis();
        // The timeout is in milliseconds and is shared by the ping wait and both PID lookups.
        long maxTime = now + timeout;
        Process process = pb.start();

        // Wait for the xctest to respond.
        URL ping = new URL("http://localhost:" + port + "/ping");
        int responseCode = 0;
        // Polls /ping every 100 ms until it returns HTTP 200, the process exits, or the deadline
        // passes; a non-200 reply is retried with no delay.
        while (System.currentTimeMillis() < maxTime && process.isAlive() && responseCode != HttpURLConnection.HTTP_OK) {
            try {
                HttpURLConnection conn = (HttpURLConnection) ping.openConnection();
                responseCode = conn.getResponseCode();
            } catch (ConnectException e) {
                log.trace("PaltielX is still not responding...");
                Thread.sleep(100);
            } catch (Exception e) {
                process.destroyForcibly();
                throw new InternalException(e, "Unexpected exception occurred while waiting for PaltielX to responde.",
                        InternalException.INTERNAL_ERROR);
            }
        }
        // The PID lookups run before the liveness and timeout checks, so a failure in them throws
        // its own TimeoutException first.
        Integer paltielxPID;
        Integer testmanagerPID;
        try {
            paltielxPID = findPaltielXPid(device, new BufferedReader(new InputStreamReader(process.getInputStream())), maxTime);
            log.debug("*** Found paltielxPID: " + paltielxPID + " ***");
            testmanagerPID = findTestManagerdPid(paltielxPID, maxTime);
            log.debug("*** Found testmanagerdPID: " + testmanagerPID + " ***");
        } catch (Exception e) {
            process.destroyForcibly();
            throw e;
        }
        if (!process.isAlive())
            throw new InternalException(null, "fbsimctl terminated before PaltielX responded.",
                    InternalException.INTERNAL_ERROR);
        else if (System.currentTimeMillis() > maxTime)
        {
            process.destroyForcibly();
            throw new TimeoutException("Timeout waiting for XCConnection to responde to ping.");
        }

        else
            return new RunnerProcess(process, device.getSerialNumber(), "localhost", port, exitCode, interruptCode, paltielxPID, testmanagerPID);
    }

    @SneakyThrows
    private Integer findTestManagerdPid(Integer paltielxPID, long maxTime) {
        int launchdSimPID;

        try {
            // The parent of the PaltielX process is taken as launchd_sim, and testmanagerd is
            // searched for among its children.
            launchdSimPID = Integer.parseInt(CommandRunner.runMacCommand("ps -o ppid= "+paltielxPID).trim());
        } catch (Exception e) {
            throw new InternalException(e, "Cannot obtain launchd_sim pid.", InternalException.INTERNAL_ERROR);
        }

        while (System.currentTimeMillis() < maxTime)
        {
            try {
                String result = CommandRunner.runMacCommand("ps -e -o ppid= -o pid= -o command= | grep '[ ]*"+launchdSimPID+".*testmanager[d]'");
                if (Strings.isNullOrEmpty(result)) {
                    Thread.sleep(100);
                    continue;
                }
                // Takes the second column, the pid, from the first "ppid pid command" line.
                Matcher matcher = CachedPattern.of("^[0-9]+\\s+([0-9]+)").matcher(result.trim());

                if (matcher.find()) {
                    return Integer.parseInt(matcher.group(1));
                } else
                    throw new InternalException(null, "Cannot parse testmanagerd pid from: "+result, InternalException.INTERNAL_ERROR);
            } catch (Exception e){
                // Errors, including the parse failure above, are logged and retried until the
                // deadline.
                log.error("",e);
            }
        }
        throw new TimeoutException("Could not obtain testmanagerd pid.");
    }

    private Integer findPaltielXPid(Simulator device, BufferedReader output, long maxTime) throws TimeoutException {
        // The matcher thread reads the fbsimctl output until it finds the launch line; group 1 is
        // the PID.
        Optional<Matcher> res = waitForOutputMatch(output, device.getSerialNumber() + " .*: launch: Process XCTRunner .*" +
                "\\| PID ([0-9]+)", maxTime);
        if (res.isPresent())
            return Integer.parseInt(res.get().group(1));
        throw new TimeoutException("Could not obtain PaltielX pid.");
    }

    private Optional<Matcher> waitForOutputMatch(BufferedReader output, String expression, long maxTime) {
        AtomicReference<Matcher> result = new AtomicReference<>(null);
        CachedPattern pattern = CachedPattern.of(expression);
        Thread t = new OutputMatcherThread(this, "output.matcher", output, pattern, result);
        try {
            t.start();
            long now;
            // Waits in a loop because wait can wake spuriously; each wait is limited to the time
            // left before maxTime.
            while (result.get() == null && (now = System.currentTimeMillis()) < maxTime)
                synchronized (result) {
                    try {
                        result.wait(maxTime - now);
                    } catch (InterruptedException e) {
                        log.warn("Interrupted", e);
                    }
                }
            return Optional.ofNullable(result.get());
        }finally {
            // Interrupting does not unblock readLine; the thread only ends on its next line or at
            // end of stream.
            t.interrupt();
        }
    }


    @Override
    public boolean canLaunch(Simulator device) {
        return false;
    }
}
