package com.torlelin.device.instrumentation.android;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.image.agent.InternalException;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.utils.CommonFuncs;
import com.torlelin.utils.FileUtils;
import com.torlelin.utils.NullProgressListener;
import com.torlelin.utils.OperatingSystemUtil;
import com.torlelin.utils.ProgressListener;
import com.torlelin.utils.ReporterFacade;
import com.torlelin.utils.TempFileManager;
import com.torlelin.utils.concurrent.TaskExecutor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.Future;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

/**
 * Entry points for instrumenting an APK: decode and patch it as needed, then re-sign and zipalign
 * it with a keystore, either from the command line or from callers.
 */
public class AndroidInstrumentation {
    static Logger log = Logger.getLogger(AndroidInstrumentation.class);

    private static String defaultSuffix = "2";
    /**
     * Only read when a caller supplies an explicit instrumentation suffix; with a null suffix the
     * configuration property decides instead.
     */
    private static boolean newInstrumentation = false;

    public static void main(String[] args) {

        if (args == null || args.length == 0) {
            printUsageAndExit();
        }


        CommandLineOptions opts = new CommandLineOptions();

        StudioConfiguration.setProductName("seetest");
        opts.parseArgs(args);


        File keystoreFile = new File(KeystoreConfig.getInstance().getKeystoreFile());
        String storepass = KeystoreConfig.getInstance().getKeystorePassword();
        String alias = KeystoreConfig.getInstance().getKeyAlias();
        String keypass = KeystoreConfig.getInstance().getKeyPassword();
        // Default-keystore values are copied back into the options so the signing task later finds
        // them in one place.
        if (!opts.isDefaultKeystore()){
            keystoreFile = new File(opts.getKeystoreFile());
            storepass = opts.getKeystorePassword();
            keypass = opts.getKeyPassword();
            alias = opts.getAlias();
        }else{
            opts.setKeystoreFile(keystoreFile.getAbsolutePath());
            opts.setKeystorePassword(storepass);
            opts.setKeyPassword(keypass);
            opts.setKeyAlias(alias);
        }
        // Debug output prints both passwords in plain text.
        if (opts.isDebug()){
            System.out.println("Keystore file: " + keystoreFile.getAbsolutePath());
            System.out.println("storepass: " + storepass);
            System.out.println("keypass: " + keypass);
            System.out.println("alias: " + alias);
        }

        File apkFile = new File(opts.getAppApk());
        if (!apkFile.exists()) {
            System.err.println("File not found: " + opts.getAppApk());
            System.exit(1);
        }

        PrintStream out = System.out;
        // Stdout is swallowed during instrumentation so only the progress dots and the final
        // result reach the console through the saved stream.
        System.setOut(new PrintStream(new ByteArrayOutputStream()));
        try {
            System.err.println("Verify keystore/storepass/keypass/alias ...");
            ApkSigner.validateKeystore(keystoreFile.getAbsolutePath(), storepass, alias, keypass);

            ApkInfo apkInfo = instrumentPackage(new DotProgressListener(out), false, null, apkFile,
                    true, opts, null);
            if (apkInfo != null) {
                out.println("Success!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }

        System.exit(0);
    }

    public static void setNewInstrumentation(boolean value) {
        newInstrumentation = value;
    }

    @Deprecated
    public static ApkInfo instrumentApkWithDefaults(ProgressListener progressListener,
                                                    String apkPath, boolean strictInternetCheck, String instrumentation,
                                                    boolean isCameraInstrumented) {

        return instrumentApkWithId(progressListener, apkPath, strictInternetCheck, instrumentation, isCameraInstrumented, null, null);

    }

    public static ApkInfo instrumentApk(ProgressListener progressListener, String apkPath,
                                        boolean strictInternetCheck, String instrumentation, boolean isCameraInstrumented, SigningCredentials credentials) {

        return instrumentApkWithId(progressListener, apkPath, strictInternetCheck, instrumentation, isCameraInstrumented, credentials, null);

    }

    /**
     * Signing uses the given credentials, or the configured keystore when they are null; any
     * failure is logged and null is returned instead of throwing.
     */
    public static ApkInfo instrumentApkWithId(ProgressListener progressListener, String apkPath,
                                        boolean strictInternetCheck, String instrumentation, boolean isCameraInstrumented, SigningCredentials credentials, Long projectId) {
        File f = new File(apkPath);
        // Defaults to "true", which strips the SF, MF and RSA signature entries before re-signing.
        String metaClear = CommonFuncs.coalesce(AppConfiguration.getInstance2()
                .getStoredProperty("apk.meta.clear"), "true");

        boolean newInstrumentationValue = false;
        if (instrumentation == null) {
            newInstrumentationValue = Boolean.parseBoolean(CommonFuncs.coalesce(AppConfiguration.getInstance2().getStoredProperty("instrumentation.use_new_instrumentation"), "false"));
        }
        else{
            newInstrumentationValue = newInstrumentation;
        }

        CommandLineOptions opts = new CommandLineOptions();

        if (credentials == null) {
            KeystoreConfig.getInstance().loadFromProperties(true);
            opts.setKeystoreFile(KeystoreConfig.getInstance().getKeystoreFile());
            opts.setKeystorePassword(KeystoreConfig.getInstance().getKeystorePassword());
            opts.setKeyAlias(KeystoreConfig.getInstance().getKeyAlias());
            opts.setKeyPassword(KeystoreConfig.getInstance().getKeyPassword());
        } else {
            opts.setKeystoreFile(credentials.getKeystorePath());
            opts.setKeystorePassword(credentials.getKeystorePassword());
            opts.setKeyAlias(credentials.getKeyAlias());
            opts.setKeyPassword(credentials.getKeyPassword());
        }
        opts.setAppApk(apkPath);
        opts.setCamera(isCameraInstrumented);
        opts.setService(newInstrumentationValue);
        ApkInfo apkInfo = null;
        try {
            apkInfo = instrumentPackageWithId(progressListener, strictInternetCheck, instrumentation, f, false,
                    opts, metaClear, projectId);
        } catch (Exception e) {
            log.error("failed to instrument " + apkPath, e);
        }
        return apkInfo;
    }

    public static ApkInfo instrumentPackage(ProgressListener pm, boolean isSimulatorRunning, String instrumentation,
                                            File apkFile, boolean deleteOutDir, CommandLineOptions opts, String metaClear) {
        return instrumentPackageWithId(pm, isSimulatorRunning, instrumentation, apkFile, deleteOutDir, opts, metaClear, null);
    }

    /**
     * Reports progress on a 0 to 7 scale; a true return from setProgressStat is treated as
     * cancellation and makes this method return null.
     */
    public static ApkInfo instrumentPackageWithId(ProgressListener pm, boolean isSimulatorRunning, String instrumentation,
                                            File apkFile, boolean deleteOutDir, CommandLineOptions opts, String metaClear, Long projectId) {
        ApkInfo apkInfo;
        try {

            if (pm == null) {
                pm = NullProgressListener.getInstance();
            }

            pm.setMinMaxBounds(0, 7);
            if (pm.setProgressStat(1, "Process...(1/7)")) {
                return null;
            }

            AppInfo appInfo = InstrumentationUtils.readAppInfo(apkFile, opts.isCamera());

            // The debuggable flag is what triggers the Internet Permission message, so the check
            // and the message text must stay in step with how readAppInfo sets it.
            if (!appInfo.debuggable) {
                if (!isSimulatorRunning) {
                    String error = "The APK file should have an 'Internet Permission' in order to launch the application in instrumented mode.";
                    throw new InternalException(null, error,InternalException.USER_INPUT_ERROR);
                } else {
                    String error = "<html><body>The APK file should have an 'Internet Permission' in order to launch the application in instrumented mode.<br>"
                            + "Click  <A href=\"" + AppConfiguration.getInstance2().getDocUrl("Instrumenting Android Applications") + "\">here</A> for more information.</body></html>";
                    ReporterFacade.getInstance()
                            .reportError(error, "Failure: APK 'Internet Permission' is missing !");
                }
            }
            // Defaults to the project work directory; when the output directory is to be deleted,
            // it becomes ~/resultInstrumentation or the parent of -outApk.
            File parentWorkDir = com.torlelin.utils.AppInfo.getIosProjectDir(projectId);
            if (deleteOutDir) {
                String apk = opts.getOutApk();
                if ((apk == null) || apk.isEmpty()) {
                    parentWorkDir = new File(System.getProperty("user.home"), "resultInstrumentation");
                    if (!parentWorkDir.exists()) {
                        parentWorkDir.mkdirs();
                    }
                } else {
                    File outApkFile = new File(apk);
                    parentWorkDir = outApkFile.getParentFile();
                }
            }

            log.info("state 0");
            apkInfo = new ApkInfo();
            String packageName;
            String launcherActivity;
            boolean testOnly;
            packageName = appInfo.packageName;
            launcherActivity = appInfo.activityName;
            testOnly = appInfo.testOnly;

            String suffix = instrumentation == null  ? defaultSuffix:instrumentation;
            // Name shared by the work APK and its properties file, for example com.appMain.2 with
            // the default suffix.
            String name = packageName + launcherActivity + '.' + suffix;

            boolean isSigned = appInfo.enabled;

            apkInfo.setMainActivity(launcherActivity);
            apkInfo.setPackageName(packageName);
            apkInfo.setSigned(isSigned);

            // Test-only apps are copied without changes and are not instrumented or re-signed.
            if (testOnly) {
                File targetFile = new File(parentWorkDir, apkFileName(name));
                FileUtils.copyFile(apkFile, targetFile);
                apkInfo.setWorkDir(targetFile);
            } else {
                apkInfo = runInstrumentation(pm, appInfo, apkFile, parentWorkDir, name, suffix, packageName,
                        launcherActivity, opts, metaClear);
            }

        } finally {
            // Runs even on early return or exception, so the final progress step is always
            // reported.
            if (pm.setProgressStat(7, "Process...(7/7)")) {
            }
        }

        if (apkInfo == null) {
            log.warn("Failed to instrument android application");
            return null;
        }

        return apkInfo;
    }

    private static void printUsageAndExit() {
        String usage;
        if (OperatingSystemUtil.isNotOsx()) {
            usage = "instrument.exe <sign configuration> -appApk <application APK> -bundleFile <bundleFile> [-camera]\n\n"
                    + "Sign configuration:\n"
                    + "-defaultKeystore  - will use the default keystore (ignore keysore, storepass, keypass and alias)\n"
                    + "or\n"
                    + "-keystore      <keystore>            - the keystore file used to sign the apk\n"
                    + "-storepass     <storepass>           - the password for the keystore\n"
                    + "-keypass       <keypass>             - the password for the used key\n"
                    + "-alias         <alias>               - the alias used in keystore\n\n"
                    + "-appApk        <application APK>     - the target application apk file path\n"
                    + "-bundleFile    <bundleFile>          - the output bundle file path \n"
                    + "-camera                              - support camera instrumentation (option)\n\n\n"
                    + "To disable application security mode:\n"
                    + "instrument.exe <sign configuration>  -appApk <application APK> -outApk <out APK path> -disableSecurityMode \n";
        } else {
            usage = "./instrument <sign configuration> -appApk <application APK> -bundleFile <bundleFile> [-camera]\n\n"
                    + "Sign configuration:\n"
                    + "-defaultKeystore                   - will use the default keystore (ignore keysore, storepass, keypass and alias)\n"
                    + "or\n"
                    + "-keystore      <keystore>         - the keystore file used to sign the apk\n"
                    + "-storepass     <storepass>        - the password for the keystore\n"
                    + "-keypass       <keypass>          - the password for the used key\n"
                    + "-alias         <alias>            - the alias used in keystore\n\n"
                    + "-appApk        <application APK>  - the target application apk file path\n"
                    + "-bundleFile    <bundleFile>       - the output bundle file path\n"
                    + "-camera                           - support camera instrumentation (option)\n\n\n"
                    + "To disable application security mode:\n"
                    + "./instrument  <sign configuration> -appApk <application APK> -outApk <out APK path> -disableSecurityMode\n";
        }

        System.err.println("Error in processing input.\n" + usage);
        System.exit(1);
    }

    /**
     * SneakyThrows lets checked exceptions from the finally block, such as Future.get, escape
     * without being declared.
     */
    @SneakyThrows
    private static ApkInfo runInstrumentation(ProgressListener pm, AppInfo appInfo, File apkFile, File parentWorkDir, String name, String suffix,
                                              String packageName, String mainActivity, CommandLineOptions opts, String metaClear) {

        ApkInfo apkInfo = null;
        File tempDir = null;
        Future fur = null;
        boolean bundle = opts.getBundleFile() != null;
        Future skeletonService = null;
        try {
            log.info("state 1");
            if (pm.setProgressStat(2, "Process...(2/7)")) {
                return null;
            }

            File targetFile = null;
            if (opts.getOutApk() != null) {
                targetFile = new File(opts.getOutApk());
            }
            if (targetFile == null) {
                targetFile = new File(parentWorkDir, apkFileName(name));
            }
            File privateDirFile = new File(parentWorkDir, "a." + apkFileName(name));
            String mainName = packageName + mainActivity + '.' + suffix;
            File resFile = new File(targetFile.getParentFile(), mainName + ".properties");

            // The signing task runs in the background and is joined in finally; its directories
            // are handed to a background delete thread.
            if (!opts.isDisableSecurityMode() && !opts.isService()) {
                SigningTask apkPreparerCallable = new SigningTask(pm, appInfo, opts, privateDirFile);
                skeletonService = TaskExecutor.getInstance().submit("instrumentSkeletonSubmit", apkPreparerCallable);
            }
            if (!opts.isDisableSecurityMode()) {
                writeBundleProperties(new File(parentWorkDir, name + ".properties"), mainActivity, packageName,
                        appInfo.testOnly, appInfo.launcherName, appInfo.applicationName, apkFileName(name));
            }
            // Service or security-mode changes decode the APK once, apply every patch including
            // the camera one, then rebuild it, so the camera block below is skipped when in
            // service mode.
            if (opts.isService() || opts.isDisableSecurityMode()) {
                File oriDir = InstrumentationUtils.decompileApk(apkFile, false, false, !opts.isCamera(), false);
                if (opts.isService()) { //parse manifest
                    File tmpManifest = InstrumentationUtils.decompileApk(apkFile, true, false, false, false);
                    File manifestFile = ServiceInstrumentation.getAndroidManifestFile(tmpManifest);
                    ServiceInstrumentation.instrumentService(oriDir, manifestFile);
                    org.apache.commons.io.FileUtils.deleteDirectory(tmpManifest);
                }
                if(opts.isDisableSecurityMode()){
                    FlagSecureInstrumentation.instrumentDirectory(oriDir);
                }
                if (opts.isCamera()){
                    if (appInfo.hardwareAccelerated) {
                        CameraPatcher.instrument(oriDir, appInfo.keepOriginal, appInfo.multiProcess);
                    } else {
                        log.error("Stop instrumenting. Camera permission does not exist");
                        return null;
                    }
                }
                apkFile = InstrumentationUtils.buildApk(oriDir, false);
                org.apache.commons.io.FileUtils.deleteDirectory(oriDir);
            }

            if (!opts.isService() && opts.isCamera()) {
                if (appInfo.hardwareAccelerated) {
                    File oriDir = InstrumentationUtils.decompileApk(apkFile, false, false, false, false);
                    CameraPatcher.instrument(oriDir, appInfo.keepOriginal, appInfo.multiProcess);
                    apkFile = InstrumentationUtils.buildApk(oriDir, false);
                    org.apache.commons.io.FileUtils.deleteDirectory(oriDir);
                } else {
                    log.error("Stop camera instrumentation. Camera permission does not exist");
                }
            }

            log.info("state 4");

            // Only listed for later deletion, and only when the signing task ran.
            tempDir = TempFileManager.getInstance().createTempDirectory("temp", Long.toString(System.nanoTime()), null);
            KeystoreSignTask ksTask= new KeystoreSignTask(apkFile, opts, targetFile, metaClear, pm);
            fur = TaskExecutor.getInstance().submit("resignApkSubmit", ksTask);

            if (opts.getBundleFile() != null) {
            }
            log.info("state 17");
            apkInfo = new ApkInfo();
            apkInfo.setMainActivity(mainActivity);
            apkInfo.setPackageName(packageName);
            apkInfo.setSigned(opts.isService());

            apkInfo.setWorkDir(targetFile);

            apkInfo.setApkFile(privateDirFile);
            apkInfo.setOutputFile(resFile);

        } catch (Exception e) {
            log.error("Instrumentation failed", e);
            throw e;
        } finally {
            // A return inside finally discards any exception thrown above and also returns null on
            // cancellation.
            if (pm.setProgressStat(6, "Process...(6/7)")) {
                return null;
            }

            if (skeletonService != null) {
                ApkPreparer skeletonPreparer = (ApkPreparer) skeletonService.get();

                File[] files = new File[5];
                files[0] = tempDir;
                files[1] = skeletonPreparer.getWorkDir();
                files[2] = skeletonPreparer.getPackedFile();
                files[3] = skeletonPreparer.getExtractedDir();
                files[4] = skeletonPreparer.getSigningDir();
                FileDeleteThread thread = new FileDeleteThread("delete", files);
                thread.start();
            }


            // Blocks until re-signing finishes; a false result or a missing task turns into an
            // OPERATION_FAILURE, replacing any earlier exception.
            if (fur != null && (Boolean) fur.get()) {
                String bundleName = opts.getBundleFile();
                // A bundle name that already ends in .bundle.zip gets no zip file written, and the
                // work directory is kept.
                if ((bundleName != null) && !bundleName.endsWith(".bundle.zip")) {
                    String bname = bundleName + ".bundle.zip";
                    FileUtils.zip(parentWorkDir, new File(bname));
                    // Deletes the whole work directory after zipping it.
                    InstrumentationUtils.deleteFiles(new File[]{parentWorkDir});
                }

            } else {
                log.warn("Failed to instrument android application");
                String error = "Failed to instrument android application";
                throw new InternalException(null, error,InternalException.OPERATION_FAILURE);
            }

        }
        return apkInfo;
    }

    private static String apkFileName(String name) {
        return name + ".apk";
    }

    /**
     * Copies the APK without the chosen META-INF signature entries, signs it, then zipaligns it
     * into outputFile; returns false on any error.
     */
    static boolean resignApk(File src, File keystore, String storepass, String alias, String keypass, File outputFile, String metaClear, ProgressListener pm) {
        File tempZipedFile;
        try {
            ArrayList<String> removeFiles = new ArrayList<String>();
            tempZipedFile = TempFileManager.getInstance().findOrCreateTempFile("resign", ".apk", null, true);
            if (metaClear == null) {
                metaClear = "true";
            }
            // Comma-separated tokens; "true" removes SF, MF and RSA, "false" stops processing, and
            // unknown tokens are ignored; for example "sf,dsa" removes SF and DSA entries.
            String[] mlist = metaClear.split(",");
            for (String meta : mlist) {
                if ("true".equalsIgnoreCase(meta)) {
                    log.info("delete all zip entries.");
                    removeFiles.add("reg:META-INF/.*\\.SF");
                    removeFiles.add("reg:META-INF/.*\\.MF");
                    removeFiles.add("reg:META-INF/.*\\.RSA");
                    break;
                } else if ("sf".equalsIgnoreCase(meta)) {
                    removeFiles.add("reg:META-INF/.*\\.SF");
                    log.info("delete sf zip entry.");
                } else if ("mf".equalsIgnoreCase(meta)) {
                    removeFiles.add("reg:META-INF/.*\\.MF");
                    log.info("delete mf zip entry.");
                } else if ("rsa".equalsIgnoreCase(meta)) {
                    removeFiles.add("reg:META-INF/.*\\.RSA");
                    log.info("delete rsa zip entry.");
                } else if ("dsa".equalsIgnoreCase(meta)) {
                    removeFiles.add("reg:META-INF/.*\\.DSA");
                    log.info("delete rsa zip entry.");
                } else if ("basic".equalsIgnoreCase(meta)) {
                    removeFiles.add("reg:^META-INF/(.*)[.](SF|RSA|DSA)$");
                    log.info("delete SF/RSA/DSA zip entry.");
                } else if ("false".equalsIgnoreCase(meta)) {
                    break;
                }
            }
            if (removeFiles.size() > 0) {
                FileUtils.removeZipEntries(src, tempZipedFile, removeFiles.toArray(new String[]{}));
            } else {
                FileUtils.copyFile(src, tempZipedFile);
            }
            log.info("state 7");

            ApkSigner.signApk(tempZipedFile, keystore, storepass, alias, keypass);
            log.info("state 8");
            // Zipalign runs after signing, so the signature must be a kind that survives
            // alignment.
            InstrumentationUtils.zipAlign(tempZipedFile.getAbsolutePath(), outputFile.getAbsolutePath());
            tempZipedFile.delete();
            return true;
        } catch (Exception e) {
            log.error("Failed to re-sign apk ", e);
            return false;
        }

    }

    private static void writeBundleProperties(File propsFile, String mainActivity, String packageName,
                                              boolean isWatchSupport, String launcherName, String applicationName, String fileName) throws IOException {
        Properties props = new Properties();
        props.setProperty("mainActivity", mainActivity);
        props.setProperty("packageName", packageName);
        props.setProperty("isWatchSupport", isWatchSupport ? "true" : "false");
        props.setProperty("type", "android");
        props.setProperty("labelName", applicationName);
        props.setProperty("file.name", fileName);
        // Properties.setProperty throws a NullPointerException on a null value, so every field
        // from AppInfo must be non-null.
        props.setProperty("version", "2");
        props.setProperty("applicationVersion", launcherName);
        propsFile.getParentFile().mkdirs();
        FileWriter fw = new FileWriter(propsFile);
        props.store(fw, null);
        fw.close();
    }

}
