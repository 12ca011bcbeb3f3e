package com.torlelin.ios.simulator;

import com.torlelin.utils.CommandRunner;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

/**
 * Starts and stops one background "log stream" process for the booted simulator, writing its
 * output under the user's simulator_diagnostics directory.
 */
public class DiagnosticSimulatorLogging {

    private static final Logger log = Logger.getLogger(DiagnosticSimulatorLogging.class);

    /**
     * The logging process for the currently running Simulator. If there is no
     * currently running process, this is null.
     */
    private static final AtomicReference<Process> loggerProcess = new AtomicReference<>();

    private static final Path diagnosticsDir = Paths.get(System.getProperty("user.home"),"simulator_diagnostics");

    public static void startLogging(){
        try {
            // Only one logger process is kept; a leftover one is killed before a new one starts so
            // it is not orphaned.
            if(null != loggerProcess.get()){
                log.error("Previous simulator logger process is still running!");
                stopLogging();
            }
            // A random UUID file name keeps each session's log separate, e.g.
            // simulator_diagnostics/simulator_logs/<uuid>.log.
            String uuid = UUID.randomUUID().toString();
            File outputFile = new File(diagnosticsDir.toFile()
                    ,"simulator_logs/" + uuid + ".log");

            outputFile.getParentFile().mkdirs();
            outputFile.createNewFile();
            log.debug("Start logging booted simulator - output: " + outputFile.getAbsolutePath());

            // "booted" makes simctl pick whichever simulator is booted, so this assumes exactly
            // one is.
            Process process = new ProcessBuilder("xcrun", "simctl", "spawn", "booted", "log", "stream").
                    redirectOutput(outputFile).
                    start();
            loggerProcess.set(process);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void stopLogging() {
        log.debug("stopLogging was called");
        Optional.ofNullable(
                loggerProcess.getAndSet(null)
        ).ifPresent(process -> {
            System.out.println("Destroy logger process");
            process.destroyForcibly();
        });
    }

    /**
     * The relative path is resolved against simulator_diagnostics in the user's home directory.
     */
    public static String resolveDiagnosticsPath(String relativePath) {
        return Paths.get(diagnosticsDir.toString(), relativePath).toString();
    }

    public static void main(String[] args) {
        try {
            File outputFile = Paths.get(System.getProperty("user.home"),"trial/my.log").toFile();
            outputFile.getParentFile().mkdirs();
            outputFile.createNewFile();
            System.out.println("Output: " + outputFile.getAbsolutePath());

            Process process = new ProcessBuilder("echo", "fff").
                    redirectOutput(outputFile).
                    start();
            Thread.sleep(1000);
            process.destroyForcibly();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void checkPortInUse(){
        try {
            // Any lsof output means at least one of the ports 6580, 6670 or 6671 is already bound;
            // this only prints and does not stop anything.
            String output =  CommandRunner.runMacCommand("lsof -i:6580,6670,6671");
            if(!Strings.isNullOrEmpty(output)){
                System.out.println("port in use!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
