package com.torlelin.ios.simulator;

import com.torlelin.utils.ThreadUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;
import org.apache.log4j.Logger;

public class FbsimctlSimulatorController extends ProductType {

    private static final Logger _log = Logger.getLogger(FbsimctlSimulatorController.class);

    public static final int DEFAULT_TIMEOUT = 20;

    private final Map<String,Process> bootProcesses = new ConcurrentHashMap<>();

    @Override
    @SneakyThrows
    public boolean applySettings(Simulator simulator, Map<String, String> settings, boolean isDirectLaunch) {
        String booleanArgument = isDirectLaunch ? "--direct-launch" : "";

        ProcessBuilder pb = new ProcessBuilder("/bin/bash", "-c", "./fbsimctl " + simulator.getSerialNumber() +
                " boot " + booleanArgument + " -- listen --stdin");
        pb.directory(new File(IosSimulatorControl.prepareResources()));
        // The SIMCTL_CHILD_ prefix makes simctl pass these variables on to processes launched in
        // the simulator.
        settings.forEach((key, value) -> pb.environment().put("SIMCTL_CHILD_" + key, value));
        // merge stderr into stdout to catch when fbsimctl is ready - we must wait
        pb.redirectErrorStream(true);
        Process process = pb.start();
        // Blocks with no timeout until fbsimctl reports that listening has started; closing the
        // reader afterwards stops further output from being read.
        boolean ready = false;
        try(BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream()))){
            String line;
            while ((line = lines.readLine()) != null) {
                System.out.println(line);
                if (line.contains("Listen Started: stdin") || line.contains("listen started:")) {
                    ready = true;
                    break;
                }
            }
        }
        if (!ready) {
            process.destroyForcibly();
            return false;
        }
        // The boot process is kept because the shutdown below has to destroy it.
        bootProcesses.put(simulator.getSerialNumber(), process);
        // A fixed 1-second pause after fbsimctl reports ready.
        ThreadUtils.sleep(1000);
        return true;
    }

    @Override
    @SneakyThrows
    public boolean isSupported(Simulator simulator) {
        // Waits up to two 20-second periods, 40 s in all, and then continues even if shutdown has
        // not finished.
        ProcessBuilder pb = new ProcessBuilder("/bin/bash", "-c", "./fbsimctl "+ simulator.getSerialNumber()+" shutdown");
        pb.directory(new File(IosSimulatorControl.prepareResources()));
        Process result = pb.start();
        result.waitFor(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
        if(result.isAlive()){
            _log.debug(
                    "simulator shutdown process didn't finish after " + DEFAULT_TIMEOUT + " seconds. Will wait again");
            result.waitFor(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
        }
        if(result.isAlive()){
            _log.warn("simulator shutdown process is still alive after second wait of " + DEFAULT_TIMEOUT +"seconds");
        }
        // Throws if no boot process was recorded, for example when the simulator was booted
        // outside this JVM.
        Optional.ofNullable(bootProcesses.remove(simulator.getSerialNumber()))
                .map(Process::destroyForcibly)
                .orElseThrow(() -> new IllegalStateException("Failed to shutdown!" +
                        "Missing the boot process for simulator " + simulator.getSerialNumber()));
            return true;
    }
}
