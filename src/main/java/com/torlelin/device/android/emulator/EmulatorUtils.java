/*
 * Launches and stops Android emulators, and reads or duplicates AVD definitions. It combines
 * environment lookups of the SDK and AVD folders, external emulator and adb processes, and direct
 * reads and writes of AVD ini files. Short commands go through runCommand, which collects output
 * on the shared executor so a timeout can be applied, while a launched emulator keeps running with
 * its output drained by ProcessOutputLogger. startEmulator claims a port in usedPorts and records
 * the emulator in runningEmulators, and stopEmulator must be called with that same record to free
 * the port and drop the entry. getRunningEmulators reports only emulators that adb lists and that
 * this JVM started.
 */
package com.torlelin.device.android.emulator;

import com.torlelin.device.android.AndroidDeviceUtils;
import com.torlelin.utils.NamedThreadFactory;
import com.torlelin.utils.OsUtils;
import com.torlelin.utils.OperatingSystemUtil;
import com.torlelin.utils.ThreadUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.log4j.Logger;

public class EmulatorUtils {

    /**
     * Shared with ProcessOutputLogger, which writes emulator output lines through this logger.
     */
    static Logger _log = Logger.getLogger(EmulatorUtils.class);

    public static final String SDK_HOME_ENV = "ANDROID_SDK_HOME";
    public static final String AVD_FOLDER_SUFFIX = "/.android/avd";
    public static final String ANDROID_HOME_ENV = "ANDROID_HOME";
    public static final String EMULATOR_EXE_SUFFIX = "/tools/emulator.exe";
    public static final String EMULATOR_SUFFIX = "/tools/emulator";
    public static final String AVDMANAGER_BAT_SUFFIX = "/tools/bin/avdmanager.bat";
    public static final String AVDMANAGER_SUFFIX = "/tools/bin/avdmanager";
    /**
     * First console port tried by allocatePort; candidates run upward from here in steps of two.
     */
    public static final int BASE_PORT = 5554;

    /**
     * Held for writing around both the probe-and-claim in allocatePort and the removal in
     * releasePort, so that for concurrent callers the check, socket probe and add happen as one
     * step.
     */
    private static ReadWriteLock portLock = new ReentrantReadWriteLock(false);
    /**
     * Ports handed out by allocatePort and not yet released; a port here is skipped even if its
     * socket is currently free, since the emulator given that port may not have bound it yet.
     */
    private static Set<Integer> usedPorts = new ConcurrentSkipListSet<>();
    /**
     * Emulators started by this JVM, keyed by their device id; getRunningEmulators looks up adb's
     * "emulator-" ids against these keys.
     */
    private static Map<String, RunningEmulator> runningEmulators = new ConcurrentHashMap<>();

    /**
     * Cached pool used for the timed output readers in runCommand, for the open-ended output
     * loggers of launched emulators, and for the demo tasks in main.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory("EmulatorExecutor-"));

    public static boolean isDirectory(String path) {
        File f = new File(path);
        return f.exists() && f.isDirectory();
    }

    public static boolean isExecutable(String path) {
        File f = new File(path);
        return f.exists() && f.isFile() && f.canExecute();
    }

    /**
     * Prefers ANDROID_SDK_HOME plus /.android/avd, then falls back to the user home plus
     * /.android/avd; each is accepted only if it is an existing directory, and null means neither
     * exists.
     */
    public static String getAvdFolder() {
        String path = System.getenv(SDK_HOME_ENV);
        if (path != null && isDirectory(path + AVD_FOLDER_SUFFIX)) return path + AVD_FOLDER_SUFFIX;

        path = System.getProperty("user.home");
        if (path == null) {
            throw new RuntimeException("Could not return AVD folder: No home dir is defined for user");
        }

        if (isDirectory(path + AVD_FOLDER_SUFFIX)) return path + AVD_FOLDER_SUFFIX;

        return null;
    }

    /**
     * Returns null instead of throwing when the file cannot be read, and callers treat null as
     * "skip this file" or "give up".
     */
    private static Properties readProperties(File f) {
        BufferedReader reader = null;
        Properties p = new Properties();

        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
            // Backslashes become forward slashes before loading because Properties.load treats a
            // backslash as an escape, which would strip the separators from Windows paths such as
            // C:\avd\x.avd.
            p.load(new StringReader(IOUtils.toString(reader).replace("\\", "/")));
            return p;
        } catch (Exception e) {
            _log.error("Could not read " + f.getName() + " file to Properties", e);
            return null;
        }
    }

    /**
     * Writes each property as a raw key=value line without Properties escaping, so backslashes
     * restored when isNotOsx() is true reach the file unchanged; readProperties turns them back
     * into slashes on the next read.
     */
    private static void writeProperties(File f, Properties p) throws FileNotFoundException {
        if (OperatingSystemUtil.isNotOsx()) {
            for(String key : p.stringPropertyNames()){
                p.replace(key, p.getProperty(key).replace("/", "\\"));
            }
        }
        FileOutputStream w = new FileOutputStream(f);
        PrintWriter pw = new PrintWriter(w);
        for(String key : p.stringPropertyNames()){
            pw.println(key + '=' + p.getProperty(key));
        }
        pw.close();
    }

    /**
     * Returns null when ANDROID_HOME is unset, but throws when it is set and the emulator binary
     * under tools is missing or not executable; the .exe name is chosen whenever isNotOsx() is
     * true.
     */
    public static String getEmulatorPath() {
        String sdkRoot = System.getenv(ANDROID_HOME_ENV);
        String emulatorPath = null;
        if (sdkRoot != null) {
            emulatorPath = sdkRoot + (OperatingSystemUtil.isNotOsx() ? EMULATOR_EXE_SUFFIX : EMULATOR_SUFFIX);
            if (!isExecutable(emulatorPath)) {
                throw new RuntimeException("Could not find emulator program under " + ANDROID_HOME_ENV + " environment variable");
            }
        }
        return emulatorPath;
    }

    /**
     * Same contract as getEmulatorPath, for the avdmanager script, using the .bat name when
     * isNotOsx() is true.
     */
    public static String getAvdManagerPath() {
        String sdkRoot = System.getenv(ANDROID_HOME_ENV);
        String avdmanagerPath = null;
        if (sdkRoot != null) {
            avdmanagerPath = sdkRoot + (OperatingSystemUtil.isNotOsx() ? AVDMANAGER_BAT_SUFFIX : AVDMANAGER_SUFFIX);
            if (!isExecutable(avdmanagerPath)) {
                throw new RuntimeException("Could not find avdmanager program under " + ANDROID_HOME_ENV + " environment variable");
            }
        }
        return avdmanagerPath;
    }

    /**
     * Size of the AVD's data folder in whole megabytes, truncated by integer division:
     * 1,572,864,000 bytes gives 1500. Throws when the emulator does not list the AVD or the AVD
     * folder is missing.
     */
    private static long getAvdSizeMb(String name) {
        List<String> avds = listAvdNames(5000);
        if (!avds.contains(name)) {
            throw new RuntimeException("AVD with name " + name + " does not exist");
        }

        String avdFolderPath = getAvdFolder();
        if (avdFolderPath == null) {
            throw new RuntimeException("Could not duplicate AVD: Cannot find AVD folder");
        }

        File avdFolder = new File(avdFolderPath);

        // the AVD's data lives in the "<name>.avd" folder next to its ini file
        File avdIniFile = new File(avdFolder, name + ".avd");

        return FileUtils.sizeOfDirectory(avdIniFile) / FileUtils.ONE_MB;
    }

    private static String runEmulatorCommand(String[] emulatorParams, int timeout) {
        return runCommand(getEmulatorPath(),emulatorParams,timeout);
    }

    private static String runAvdManagerCommand(String[] emulatorParams, int timeout) {
        return runCommand(getAvdManagerPath(),emulatorParams,timeout);
    }

    /**
     * Runs command with the given arguments and waits up to timeout milliseconds for its entire
     * output. Returns null on timeout, interruption, read failure or start failure, so callers
     * must handle null.
     */
    private static String runCommand(String command ,String[] emulatorParams, int timeout) {
        List<String> args = new ArrayList<>();
        args.add(command);
        args.addAll(Arrays.asList(emulatorParams));
        ProcessBuilder pb = new ProcessBuilder(args);
        // Merging stderr into stdout lets one reader drain everything, so the process cannot stall
        // on a full, unread error pipe.
        pb.redirectErrorStream(true);

        Process process = null;
        try {
            process = pb.start();
            Process p = process;
            // The output is read on the executor rather than here so that future.get below can
            // bound the wait; the reader finishes only when the process closes its output stream.
            Future<String> future = executor.submit(() -> {
                StringBuffer sb = new StringBuffer();
                try {
                    LineIterator lines = IOUtils.lineIterator(p.getInputStream(), Charset.defaultCharset());
                    while (lines.hasNext()) {
                        String line = lines.next();
                        if (line != null) {
                            sb.append(line);
                            sb.append(System.lineSeparator());
                        }
                    }
                } catch (IllegalStateException e) {
                    _log.warn("could not read process output for android sdk emulator", e);
                }
                return sb.toString();
            });

            try {
                return future.get(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                _log.error("Error running command " + command + " with args " + emulatorParams, e);
            }
        } catch (IOException e) {
            _log.error("Could not run command " + command + " with arguments: " + emulatorParams, e);
        }

        return null;
    }

    /**
     * Starts the emulator without waiting for it and returns the live process, or null if it could
     * not be started.
     */
    private static Process startEmulatorProcess(String[] emulatorParams) {
        List<String> args = new ArrayList<>();
        args.add(getEmulatorPath());
        args.addAll(Arrays.asList(emulatorParams));
        ProcessBuilder pb = new ProcessBuilder(args);
        pb.redirectErrorStream(true);


        try {
            Process process = pb.start();
            // The emulator's output must be drained continuously or the emulator can block on a
            // full pipe; the logger runs until the process closes its stream.
            executor.submit(new ProcessOutputLogger(process));
            return process;
        } catch (IOException e) {
            _log.error("Could not run android sdk emulator command with arguments: " + emulatorParams, e);
        }

        return null;
    }

    /**
     * Probes candidate ports 5554, 5556, up to 5752 (100 in all) and returns the first that is not
     * already claimed and can be bound right now, or null if none qualifies.
     */
    private static Integer allocatePort() {
        portLock.writeLock().lock();
        try {
            // Stepping by two leaves each odd neighbour free, since an emulator started with -port
            // N also uses N+1 for adb.
            for (int port = BASE_PORT; port < BASE_PORT + 200; port += 2) {
                try {
                    if (!usedPorts.contains(port)) {
                        // Binding and at once closing a ServerSocket tests that no other process
                        // holds the port; a bind failure throws IOException and moves on to the
                        // next candidate.
                        ServerSocket s = new ServerSocket(port);
                        s.close();
                        usedPorts.add(port);
                        return port;
                    }
                } catch (IOException ignored) {}
            }

            return null;
        } finally {
            portLock.writeLock().unlock();
        }
    }
    /**
     * Frees a port claimed by allocatePort so later starts can reuse it; removing a port that was
     * never claimed has no effect.
     */
    private static void releasePort(int port) {
        portLock.writeLock().lock();
        try {
            usedPorts.remove(port);
        } finally {
            portLock.writeLock().unlock();
        }
    }

    /**
     * Builds one AvdInfo per readable .ini file directly inside the AVD folder, without running
     * the emulator. Files that are not .ini or fail to parse are skipped, and a missing AVD folder
     * throws.
     */
    public static List<AvdInfo> listAvdInfos() {
        List<AvdInfo> avds = new ArrayList<>();
        String avdFolderPath = getAvdFolder();
        if (avdFolderPath == null) {
            throw new RuntimeException("Could not return list of AVD instances: Cannot find AVD folder");
        }

        File avdFolder = new File(avdFolderPath);
        File[] avdIniFiles = avdFolder.listFiles();
        if (avdIniFiles != null) {
            for (int i = 0; i < avdIniFiles.length; i++) {
                File f = avdIniFiles[i];
                if (f == null || !f.exists() || !f.isFile()) {
                    continue;
                }

                String fileName = f.getName();
                if (fileName == null || !fileName.endsWith(".ini")) {
                    continue;
                }

                Properties properties = readProperties(f);
                if (properties == null) {
                    continue;
                }
                AvdInfo avd = new AvdInfo();
                // Strips the four-character ".ini" suffix, so MyPhone.ini gives the name MyPhone.
                avd.setName(fileName.substring(0, fileName.length() - 4));
                avd.setPath(properties.getProperty("path"));
                avd.setTarget(properties.getProperty("target"));

                // The ini's path points at the AVD's data folder, whose config.ini supplies the
                // hardware settings; these are attached only when that file is readable and has at
                // least one entry.
                if (avd.getPath() != null) {
                    File avdFile = new File(avd.getPath() + "/config.ini");
                    if (avdFile.exists() && avdFile.isFile() && avdFile.canRead()) {
                        Properties dp = readProperties(avdFile);
                        Map<String,String> extraProperties = new HashMap<>();
                        for (String key : dp.stringPropertyNames()) {
                            extraProperties.put(key, dp.getProperty(key));
                        }
                        if (!extraProperties.isEmpty()) {
                            avd.setConfigProperties(extraProperties);
                        }
                    }
                }

                avds.add(avd);
            }
        }

        return avds;
    }

    /**
     * Asks the emulator binary for its AVD names, one per non-empty output line. Returns null when
     * the command fails or times out, unlike the empty list returned when there are no AVDs.
     */
    public static List<String> listAvdNames(int timeout) {
       String output = runEmulatorCommand(new String[] { "-list-avds" }, timeout);
        if (output == null) {
            return null;
        }

        List<String> avds = new ArrayList<>();
        Scanner sc = new Scanner(output);
        while (sc.hasNextLine()) {
            String avdName = sc.nextLine();
            if (avdName != null && !avdName.isEmpty()) {
                avds.add(avdName);
            }
        }
        sc.close();
        return avds;
    }

    /**
     * Requires the AVD to exist and its configured RAM to fit in free memory, deletes its
     * userdata-qemu.img.qcow2 image, claims a port and launches the emulator, then registers the
     * result in runningEmulators.
     */
    public static RunningEmulator startEmulator(String avdName) {
        if (!hasEnoughRam(avdName)) {
            throw new RuntimeException("Cannot start emulator with AVD");
        }

        // Comes before port allocation and throws when the AVD path cannot be resolved, so a
        // failed lookup leaves no port claimed.
        deleteUserdataImage(avdName);

        Integer port = allocatePort();

        Process process = null;
        // When no port is free, no process is started and the returned record carries a null port
        // and a null process.
        if (port != null) {
            process = startEmulatorProcess(new String[] { "-port", port + "", "-avd", avdName });
        }

        RunningEmulator emulator = new RunningEmulator(avdName, port, process);
        runningEmulators.put(emulator.getDeviceId(), emulator);

        return emulator;
    }

    /**
     * Resolves the AVD's data folder from the "path" entry of <name>.ini in the AVD folder; each
     * failure is logged at debug level and yields null.
     */
    private static String getAvdPath(String avdName) {
        List<String> avds = listAvdNames(5000);
        if (!avds.contains(avdName)) {
            _log.debug("AVD with name " + avdName + " does not exist");
            return null;
        }

        String avdFolderPath = getAvdFolder();
        if (avdFolderPath == null) {
            _log.debug("Cannot find AVD folder");
            return null;
        }

        File avdFolder = new File(avdFolderPath);
        File avdIniFile = new File(avdFolder, avdName + ".ini");
        if (!avdIniFile.exists() || !avdIniFile.isFile() || !avdIniFile.canRead()) {
            _log.debug("Cannot read AVD INI file");
            return null;
        }

        Properties properties = readProperties(avdIniFile);
        if (properties == null) {
            _log.debug("Cannot read AVD INI properties");
            return null;
        }

        return properties.getProperty("path");
    }

    /**
     * Returns false when the AVD's path cannot be resolved, and true when its config.ini is
     * unreadable or lacks hw.ramSize. Otherwise it compares that value with OsUtils' free physical
     * memory in megabytes.
     */
    public static boolean hasEnoughRam(String avdName) {
        String avdPath = getAvdPath(avdName);
        if (avdPath == null) {
            return false;
        }

        String ramSizeStr = null;

        if (avdPath != null) {
            File avdIniFile = new File(avdPath + "/config.ini");
            if (avdIniFile.exists() && avdIniFile.isFile() && avdIniFile.canRead()) {
                Properties properties = readProperties(avdIniFile);
                ramSizeStr = properties.getProperty("hw.ramSize");
            }
        }

        if (ramSizeStr != null) {
            Integer avdRamSize = Integer.parseInt(ramSizeStr);
            if (avdRamSize != null) {
                int freeRamSize = OsUtils.getFreePhysicalMemoryMb();
                // Strictly less: with hw.ramSize=1536, 2048 MB free gives true, while exactly 1536
                // MB free gives false.
                return avdRamSize < freeRamSize;
            }
        }

        return true;
    }

    /**
     * Deleting this qcow2 image before launch keeps changes stored in that file from carrying into
     * the new session. A missing file is not an error, but an unresolvable AVD path throws.
     */
    private static void deleteUserdataImage(String avdName) {
        String avdPath = getAvdPath(avdName);
        if (avdPath == null) {
            throw new RuntimeException("Could not find AVD folder for AVD " + avdName);
        }

        File diskImage = new File(avdPath + "/userdata-qemu.img.qcow2");
        if (diskImage.exists() && diskImage.canRead()) {
            diskImage.delete();
        }
    }

    /**
     * Asks the emulator to shut down through adb's emu console, sending help and then kill, each
     * with a one-second timeout. adb failures are only logged, and a null emulator is ignored.
     */
    public static void stopEmulator(RunningEmulator emulator, String adbPath) {
        if (emulator == null) {
            return;
        }

        try {
            AndroidDeviceUtils.runAdbForDevice(adbPath, emulator.getDeviceId(), 1000L, new String[] { "emu", "help" });
            AndroidDeviceUtils.runAdbForDevice(adbPath, emulator.getDeviceId(), 1000L, new String[] { "emu", "kill" });
        } catch (RuntimeException e) {
            _log.error("error running adb command ", e);
        } finally {
            // Runs in finally so the process is force-killed and the port and registry entry are
            // released whether or not the adb commands succeeded; errors from destroyForcibly are
            // swallowed so that this bookkeeping still happens.
            try {
                if (emulator.getProcess() != null) {
                    emulator.getProcess().destroyForcibly();
                }
            } catch (Exception ignored) {}

            releasePort(emulator.getPort());
            runningEmulators.remove(emulator.getDeviceId());
        }
    }

    /**
     * The TreeSet orders entries by AvdInfo's natural ordering, so AvdInfo must be Comparable, and
     * entries that compare equal are kept only once.
     */
    public static Set<AvdInfo> sortedAvdInfos() {
        return listAvdInfos().stream().collect(Collectors.toCollection(() -> new TreeSet<>()));
    }

    /**
     * Runs "adb devices" and keeps the first whitespace-separated token of each line starting with
     * "emulator-", so "emulator-5554<tab>device" yields "emulator-5554" and the header line is
     * skipped. Returns null when adb throws or gives no output.
     */
    public static List<String> listConnectedEmulators(String adbPath) {
        String output = null;
        try {
            output = AndroidDeviceUtils.runAdbForDevice(adbPath, null, 5000L, new String[] { "devices" });
        } catch (RuntimeException ignored) {}

        if (output == null) {
            return null;
        }

        List<String> devices = new ArrayList<>();
        Scanner sc = new Scanner(output);
        while (sc.hasNextLine()) {
            String line = sc.nextLine();
            if (line != null && !line.isEmpty()) {
                if (line.startsWith("emulator-")) {
                    String[] tokens = line.split("\\s+");
                    String deviceId = tokens[0];
                    if (deviceId != null) {
                        devices.add(deviceId);
                    }
                }
            }
        }
        sc.close();

        return devices;
    }

    /**
     * Lists only emulators that adb currently reports and that this JVM started and has not
     * stopped; emulators started elsewhere are left out. Returns null, not an empty list, when adb
     * fails or reports no emulators.
     */
    public static List<RunningEmulator> getRunningEmulators(String adbPath) {
        List<String> connectedEmulators = listConnectedEmulators(adbPath);
        if (connectedEmulators == null || connectedEmulators.isEmpty()) {
            return null;
        }

        List<RunningEmulator> emulators = new ArrayList<>();
        for (String deviceId : connectedEmulators) {
            RunningEmulator emulator = runningEmulators.get(deviceId);
            if (emulator != null) {
                emulators.add(emulator);
            }
        }

        return emulators;
    }

    /**
     * Copies an AVD under the name avdName-<current millis> by rewriting its ini and copying its
     * .avd data folder, and returns the new name. It first checks that the AVD exists and that its
     * data size is below the free space on the AVD folder's disk.
     */
    public static String duplicateAvd(String avdName) {
        List<String> avds = listAvdNames(5000);
        if (!avds.contains(avdName)) {
            throw new RuntimeException("AVD with name " + avdName + " does not exist");
        }

        String avdFolderPath = getAvdFolder();
        if (avdFolderPath == null) {
            throw new RuntimeException("Could not duplicate AVD: Cannot find AVD folder");
        }

        File avdFolder = new File(avdFolderPath);
        File avdIniFile = new File(avdFolder, avdName + ".ini");
        if (!avdIniFile.exists() || !avdIniFile.isFile() || !avdIniFile.canRead()) {
            throw new RuntimeException("Could not duplicate AVD: Cannot read AVD INI file");
        }

        Properties properties = readProperties(avdIniFile);
        if (properties == null) {
            throw new RuntimeException("Could not duplicate AVD: Cannot read AVD INI properties");
        }

        long freeSpaceMb = OsUtils.getFreeSpaceMb(avdFolder);
        long avdSizeMb = getAvdSizeMb(avdName);
        // The source size must be strictly below the free space, so a 1500 MB AVD needs at least
        // 1501 MB free.
        if (avdSizeMb >= freeSpaceMb) {
            throw new RuntimeException("Not enough disk space for duplicating AVD. " +
                    "Required disk space is " + avdSizeMb + "MB. " +
                    "Available disk space is " + freeSpaceMb + "MB");
        }

        String newAvdName = avdName + "-" + System.currentTimeMillis();

        // Every occurrence of the old name in every value is replaced, so a path ending in
        // MyPhone.avd becomes MyPhone-<millis>.avd and points at the folder copied below.
        for (String key : properties.stringPropertyNames()) {
            properties.replace(key, properties.getProperty(key).replace(avdName, newAvdName));
        }

        // The new ini is written before the data folder is created, and each later failure deletes
        // this ini again so no AVD entry is left without its folder.
        File newAvdIniFile = new File(avdFolder, newAvdName + ".ini");
        try {
            writeProperties(newAvdIniFile, properties);
        } catch (IOException e) {
            if (!newAvdIniFile.delete()) {
                newAvdIniFile.delete();
            }
            throw new RuntimeException("Could not duplicate AVD: Cannot write new AVD INI file " + newAvdIniFile.getAbsolutePath());
        }

        File srcAvdFolder = new File(avdFolder, avdName + ".avd");
        File destAvdFolder = new File(avdFolder, newAvdName + ".avd");
        // mkdir fails if the folder already exists or its parent is missing, and in that case no
        // copy is attempted.
        if (!destAvdFolder.mkdir()) {
            if (!newAvdIniFile.delete()) {
                newAvdIniFile.delete();
            }
            throw new RuntimeException("Could not duplicate AVD: Cannot create new AVD folder " + destAvdFolder.getAbsolutePath());
        }

        try {
            // On copy failure, both the new ini and the partly copied folder are removed before
            // the exception is thrown.
            jsystem.utils.FileUtils.copyDirectory(srcAvdFolder, destAvdFolder);
        } catch (IOException e) {
            if (!newAvdIniFile.delete()) {
                newAvdIniFile.delete();
            }
            jsystem.utils.FileUtils.deltree(destAvdFolder);
            throw new RuntimeException("Could not duplicate AVD: Cannot copy AVD " +
                    "folder from " + srcAvdFolder.getAbsolutePath() + " to " + destAvdFolder.getAbsolutePath() + ":" + e.getMessage());
        }

        return newAvdName;
    }

    /**
     * Manual demo: prints AVD lists, then starts at most two emulators in parallel and stops each
     * after two minutes. It polls running emulators once a second for two minutes, duplicates the
     * first AVD, and prints the first listed AVD's size.
     */
    public static void main(String[] args) {
        //Give your adb tool path
        String adbPath = "c:\\Users\\User\\android-sdks\\platform-tools\\adb.exe";
        // list the AVDs defined on the current machine
        System.out.println(listAvdInfos());
        System.out.println(sortedAvdInfos());
        System.out.println(listAvdNames(10000));

        // i counts launched tasks, so the loop stops after two.
        int i = 0;
        for (AvdInfo info : listAvdInfos()) {
            if (i++ >= 2) break;
            executor.submit(()->{
                if (info != null) {
                    // start a new emulator based on input Avd Info
                    RunningEmulator emu = EmulatorUtils.startEmulator(info.getName());
                    // Do your testing here .....

                    // sleep of 2 minutes
                    ThreadUtils.sleep(2 * 60 * 1000);

                    // close the running avd instance
                    stopEmulator(emu, "c:\\Users\\User\\android-sdks\\platform-tools\\adb.exe");
                }
            });

        }
        // 120 polls, one second apart, cover the two-minute lifetime of the demo emulators.
        for (int j = 0; j < 120; j++) {
            System.out.print(j + "]Running Emulators:");
            System.out.println(getRunningEmulators("c:\\Users\\User\\android-sdks\\platform-tools\\adb.exe"));
            ThreadUtils.sleep(1000);
        }

        String str = listAvdNames(10000).stream().findFirst().orElse(null);
        if (str != null) {
            String newDeviceAvdName = EmulatorUtils.duplicateAvd(str);
            System.out.println("new AVD name is " + newDeviceAvdName);
            System.out.println(listAvdInfos());
        }

        str = listAvdNames(10000).stream().findFirst().orElse(null);
        if (str != null) {
            System.out.println(getAvdSizeMb(str));
            hasEnoughRam(str);
        }
    }
}
