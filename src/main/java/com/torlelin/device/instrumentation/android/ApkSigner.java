/*
 * Validates keystores and signs APKs, either with a jarsigner class run in a separate JVM through
 * JDKLess or with signapk.jar and its bundled test key, chosen by the apk.signapk.jar setting.
 * validateKeystore first loads the keystore in-process to check the file and store password. It
 * then runs a keytool certificate request to check the alias and key password. Missing keystores
 * are created on demand by generateKeystore with the credentials held by the KeystoreConfig
 * singleton. Command lines are logged with password values masked, and failures are rethrown
 * unwrapped or turned into an InternalException with a user-facing message.
 */
package com.torlelin.device.instrumentation.android;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.OperatingSystemUtil;
import com.torlelin.utils.TempFileManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ApkSigner {

  private static Logger _log = Logger.getLogger(ApkSigner.class);

  /**
   * Empty strings fail first with a user input error. Next, the file must load with the store
   * password, and last, the alias and key password must open the key.
   */
  public static void validateKeystore(String keystorePath, String keystorePassword,
    String keyAlias, String keyPassword){
    // Check parameters for keystore signing
    if (keystorePath.isEmpty()
      || keystorePassword.isEmpty()
      || keyAlias.isEmpty()
      || keyPassword.isEmpty()) {
      throw new InternalException(null,
        "Some apk Singing data is missing. Please, review your data and try again.",
        InternalException.USER_INPUT_ERROR);
    }
    File file = new File(keystorePath);
    try( FileInputStream in = new FileInputStream(file) ) {
      // Uses the JVM default keystore type, so a store of another type fails here and is reported
      // as an invalid file or password.
      KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
      keyStore.load(in, keystorePassword.toCharArray());
    } catch (Exception e) {
      // Any load failure is reported as a missing file when the path does not exist; otherwise it
      // is reported as a bad file or password, with the original exception nested under a new
      // Throwable.
      if (!file.getAbsoluteFile().exists())
      {
        String absPath = file.getAbsolutePath();
        String message = "The keystore file " + absPath + " does not exist";
        _log.error(message);
        throw new InternalException(null, message,
          InternalException.USER_INPUT_ERROR);
      }
      throw new InternalException(new Throwable(e),
        "The keystore file or password is invalid. "
          + "Please, enter a valid keystore and password.",
        InternalException.USER_INPUT_ERROR);
    }
    try {
      // keytool -certreq only succeeds when the alias and key password open the private key, so it
      // checks what loading the store alone cannot.
      requestCertificate(keystorePath, keystorePassword, keyPassword, keyAlias);
    } catch (Exception e) {
      throw new InternalException(new Throwable(e),
        "Failed to validate keystore certificate",
        InternalException.USER_INPUT_ERROR);
    }
  }

  private static void requestCertificate(String keystore, String storePassword,
    String keyPassword, String alias) {
    ProcessResult processResult = null;
    try {
      String[] commandLine = new String[] { "-certreq", "-keystore", keystore,
        "-storepass", storePassword, "-keypass", keyPassword,
        "-alias", alias };
      _log.info("Running keytool\nCommand line: " + InstrumentationUtils.join(maskPasswords(commandLine)));
      _log.info("jarsigner finished with following output:");

      // keyTool returns only after the tool's output has ended, so waitFor below just collects the
      // exit code.
      processResult = JDKLess.keyTool(commandLine);
      Process process = processResult.process;
      // A non-zero exit is logged with masked passwords and the tool output, then reported to the
      // user as a bad alias or key password.
      if (process.waitFor() != 0) {
        _log.warn(Arrays.toString(maskPasswords(commandLine)) + " -> " + processResult.result);
        throw new InternalException(null,
          "The key alias or password is invalid. Please, enter the valid "
            + "key alias and password.",
          InternalException.USER_INPUT_ERROR);
      }
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }
  /**
   * signapk.jar is used only when the stored apk.signapk.jar property equals true in any letter
   * case. A missing configuration, a missing property or any other value selects jarsigner. On the
   * signapk path the keystore arguments are ignored.
   */
  public static void signApk(File apkFile, File keystoreFile,
                             String storePass, String keyPass, String alias) {
    boolean useSignApk = false;
    String useSignApkS = null;
    if (AppConfiguration.getInstance2() != null) {
      useSignApkS = AppConfiguration.getInstance2()
        .getStoredProperty("apk.signapk.jar");
    }
    if ("true".equalsIgnoreCase(useSignApkS)) {
      useSignApk = true;
    } else if ("false".equalsIgnoreCase(useSignApkS)) {
      useSignApk = false;
    }
    if (useSignApk) {
      signWithSignApk(apkFile);
    } else {
      runJarSigner(apkFile.getAbsolutePath(), keystoreFile, storePass, keyPass, alias);
    }
  }

  /**
   * A null keystore means debug.keystore in the APK directory when that file exists, otherwise
   * local.keystore there, generated if needed; a given path that does not exist gets a keystore
   * generated at that path.
   */
  private static void runJarSigner(String absolutePath, File appKeystore, String storePass, String keyPass, String alias){
    try {
      File defaultKeystore = null;
      if (appKeystore == null) {
        defaultKeystore = new File(InstrumentationUtils.getApkDir(),
          "debug.keystore");
        appKeystore = new File(InstrumentationUtils.getApkDir(),
          "local.keystore");
        if (!defaultKeystore.exists()) {
          generateKeystore(appKeystore);
        } else {
          appKeystore = defaultKeystore;
        }
      } else if (!appKeystore.exists()) {
        generateKeystore(appKeystore);
      }
      // Arguments follow jarsigner order: options, then the jar path, then the alias. With no
      // separate output option, the file is signed where it lies.
      String[] commandLine = new String[] { "-keystore",
        appKeystore.getAbsolutePath(),
        "-digestalg", "SHA1", "-sigalg", "MD5withRSA", "-storepass",
        storePass, "-keypass", keyPass,
        absolutePath, alias };
      _log.info("Running jarsigner\nCommand line: " + InstrumentationUtils.join(maskPasswords(commandLine)));
      _log.info("jarsigner finished with following output:");

      ProcessResult processResult = JDKLess.jarSigner(commandLine);
      Process process = processResult.process;
      // Any exit code other than zero is logged with masked passwords and becomes a
      // RuntimeException.
      if (process.waitFor() != 0) {
        _log.warn(Arrays.toString(maskPasswords(commandLine)) + " -> " + processResult.result);
        throw new RuntimeException("Failure. Application signing has failed.");
      }
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }
  /**
   * Does nothing for a null or unreadable file. Otherwise signapk.jar runs from bin/adb under the
   * application base directory with the test key pair kept there, writes into a new temp
   * directory, and the result is copied back over the input.
   */
  public static void signWithSignApk(File apk) {
    try {
      if (apk == null || !apk.canRead()) {
        return;
      }
      File baseDir = InstrumentationUtils.getApplicationBaseDir();
      File signApkDir = new File(new File(baseDir, "bin"), "adb");
      String tempPrefix = "temp";
      File temp = TempFileManager.getInstance()
        .createTempDirectory(tempPrefix, Long.toString(System.nanoTime()), null);
      File signedApk = new File(temp, apk.getName());
      ProcessBuilder pb = new ProcessBuilder("java", "-jar", "signapk.jar",
        "testkey.x509.pem", "testkey.pk8", apk.getAbsolutePath(),
        signedApk.getAbsolutePath()).directory(signApkDir);
      // The exit code is not read; if no signed file was written, Files.copy below throws, and the
      // exception is logged and rethrown.
      final Process process = pb.start();
      InputStream stdout = process.getInputStream();
      try (final BufferedReader br = new BufferedReader(
        new InputStreamReader(stdout))) {
        String line;
        while ((line = br.readLine()) != null) {
          if (!StringUtils.isEmpty(line)) {
            _log.warn(line);
          }
        }
      }
      final CopyOption[] options = new CopyOption[] { StandardCopyOption.REPLACE_EXISTING,
        StandardCopyOption.COPY_ATTRIBUTES };
      // REPLACE_EXISTING is required because the target is the original APK, and COPY_ATTRIBUTES
      // carries over the signed file's attributes.
      Files.copy(signedApk.toPath(), apk.toPath(), options);
      signedApk.delete();
    } catch (Exception e) {
      _log.error("sign exception - " + e.getMessage(), e);
      throw rethrow(e);
    }
  }

  /**
   * Synchronized so two threads cannot both find the file missing and run keytool on it at once.
   * Parents are created first so keytool can write the file, and an existing file is kept
   * untouched.
   */
  public static synchronized void generateKeystore(File appKeyStore) {
    appKeyStore.getParentFile().mkdirs();
    if (appKeyStore.exists()) {
      return;
    }
    String keyToolName;
    if (OperatingSystemUtil.isWindows()) {
      keyToolName = "keytool.exe";
    } else {
      keyToolName = "keytool";
    }
    // keytool is taken from the directory of the Java executable, named keytool.exe on Windows.
    final File keyToolFile = new File(
        InstrumentationUtils.getJavaExecutable().getParentFile(),
        keyToolName);
    // Store password, alias and key password come from KeystoreConfig, so the new key opens with
    // whatever credentials that singleton holds at this moment; the key is RSA 2048 valid for
    // 10000 days.
    String[] commandLine = {
      keyToolFile.getAbsolutePath(),
      "-genkey",
      "-v",
      "-storepass",
      KeystoreConfig.getInstance().getKeystorePassword(),
      "-keystore",
      appKeyStore.getAbsolutePath(),
      "-alias",
      KeystoreConfig.getInstance().getKeyAlias(),
      "-keyalg",
      "RSA",
      "-keysize",
      "2048",
      "-validity",
      "10000",
      "-dname",
      "CN=Android Debug,O=Android,C=US",
      "-keypass",
      KeystoreConfig.getInstance().getKeyPassword()};
    final String runCommandOutput = InstrumentationUtils.runCommandOutput(
        keyToolFile.getParentFile(), commandLine);
    _log.info("Generating new keystore: " + runCommandOutput);
  }

  /**
   * Prints the certificates of both APKs with keytool and compares the whole printed text ignoring
   * case, so no fingerprint is parsed.
   */
  public static boolean sameSignature(String apkA, String apkB) throws IOException {
    ProcessResult apkACert =  JDKLess.keyTool("-list", "-printcert", "-jarfile" ,apkA);
    ProcessResult apkBCert =  JDKLess.keyTool("-list", "-printcert", "-jarfile" ,apkB);
    return apkACert.result.equalsIgnoreCase(apkBCert.result) ;// return true if signature is the same.
  }

  // Copy of a command line with the password values hidden, for logging
  private static String[] maskPasswords(String[] commandLine) {
    // Works on a clone, so the real command line keeps its passwords. The value after each
    // -storepass or -keypass becomes ****: {-storepass, pw, -alias, k} gives {-storepass, ****,
    // -alias, k}. The loop stops one short, so a trailing flag with no value is left alone.
    String[] masked = commandLine.clone();
    for (int i = 0; i < masked.length - 1; i++) {
      if ("-storepass".equals(masked[i]) || "-keypass".equals(masked[i])) {
        masked[i + 1] = "****";
      }
    }
    return masked;
  }

  // Rethrows any throwable, checked or not, without wrapping it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // Erasure makes this cast do nothing, so checked exceptions from Process and Files escape
    // these methods undeclared.
    throw (T) thrown;
  }
}
