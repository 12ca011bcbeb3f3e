/*
 * Turns the tagged APK into a signed copy that carries the configured package name. It expands the
 * APK into a work directory, rewrites AndroidManifest.xml with appInfo.packageName, rebuilds and
 * repacks it, and signs it with the keystore from signingConfig. When an output file is given, it
 * also aligns the result into that file. Call prepare before the getters: each File they return
 * stays null until the step that sets it has run, and isSigned turns true only when every step
 * completes. Progress is reported at steps 4 and 5 of 7, and failures reach the caller unwrapped.
 */
package com.torlelin.device.instrumentation.android;

import com.torlelin.utils.FileUtils;
import com.torlelin.utils.ThreadUtils;
import com.torlelin.utils.ProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.FileAlreadyExistsException;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

class ApkPreparer {

    /**
     * Set to true only at the end of a full run; it stays false when the listener stops prepare
     * after the build.
     */
    private boolean signed;
    private ProgressListener progressListener;
    private AppInfo appInfo;
    private File workDir;
    private File packedFile;
    private File extractedDir;
    private File signingDir;
    private CommandLineOptions signingConfig;
    private File outputFile;

    public ApkPreparer(ProgressListener progressListener,
                       AppInfo appInfo,
                       CommandLineOptions signingConfig, File outputFile) {
        this.progressListener = progressListener;
        this.appInfo = appInfo;
        this.signingConfig = signingConfig;
        this.outputFile = outputFile;
    }

    boolean isSigned() {
        return signed;
    }

    public File getWorkDir() {
        return workDir;
    }

    public File getPackedFile() {
        return packedFile;
    }

    public File getExtractedDir() {
        return extractedDir;
    }

    public File getSigningDir() {
        return signingDir;
    }


    public ApkPreparer prepare() {
        try {
            AndroidInstrumentation.log.info("state 9");
            File originalApk = InstrumentationUtils.getTagFile();
            AndroidInstrumentation.log.info("state 10");

            if (progressListener.setProgressStat(4, "Process...(4/7)")) {

            }

            // Getting AndroidManifest
            workDir = InstrumentationUtils.decompileApk(originalApk, true, false, false, true);

            // The manifest sits at the top of the work directory, and updateManifest edits it in
            // place before buildApk reads the directory.
            File mainfestFile = new File(workDir, "AndroidManifest.xml");

            // updateManifest returns false once the file is written, so the flow goes on to the
            // build; a true result would end prepare with nothing built or signed.
            if (updateManifest(mainfestFile)) {

                return this;
            }
            AndroidInstrumentation.log.info("state 14");
            try {
                packedFile = InstrumentationUtils.buildApk(workDir, false);

                // When the listener answers true here, the run stops with the rebuilt, unsigned
                // APK in packedFile, and extractedDir and signingDir stay null.
                if (progressListener.setProgressStat(5, "Process...(5/7)")) {
                    signed = false;
                    return this;
                }

                extractedDir = InstrumentationUtils.unzipWithPostResources(packedFile);

                // signingDir is the repacked file that signApk and zipAlign receive below.
                signingDir = InstrumentationUtils.zipApk(extractedDir);

            } catch (FileAlreadyExistsException e) {

                // The build may fail when another process (e.g. anti virus)
                // holds the files; wait a bit and retry once
                ThreadUtils.sleep(2000);
                // This is a single retry after a two second pause; it passes true to buildApk and
                // skips the step 5 progress check.
                try {

                    packedFile = InstrumentationUtils.buildApk(workDir, true);
                    extractedDir = InstrumentationUtils.unzipWithPostResources(packedFile);

                    signingDir = InstrumentationUtils.zipApk(extractedDir);
                } catch (FileAlreadyExistsException f) {
                    // Failed again: add a hint about a possible anti virus
                    f.initCause(new Throwable("It may be because anti virus"));
                    AndroidInstrumentation.log.info("state 14");
                    // A second FileAlreadyExistsException is rethrown with the added cause, so no
                    // third attempt is made.
                    throw f;
                }

            }
            AndroidInstrumentation.log.info("state 15");

            // Signing the APK
            ApkSigner.signApk(signingDir, new File(
                            signingConfig.getKeystoreFile()), signingConfig.getKeystorePassword(),
                    signingConfig.getKeyPassword(), signingConfig.getAlias());
            AndroidInstrumentation.log.info("state 16");
            // Without an output file the signed APK stays at signingDir unaligned, and signed
            // still becomes true.
            if (outputFile != null) {
                InstrumentationUtils.zipAlign(signingDir.getAbsolutePath(),
                        outputFile.getAbsolutePath());
            }
            signed = true;
            return this;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }


    /**
     * Parses the manifest, sets its package through InstrumentationUtils.setManifestPackage and
     * writes the DOM back over the same file as indented UTF-8.
     */
    private boolean updateManifest(File mainfestFile) {
        try {
            AndroidInstrumentation.log.info("state 11");
            Document document = FileUtils.parseXmlFile(
                    mainfestFile.getAbsolutePath(), false);
            AndroidInstrumentation.log.info("state 12");
            InstrumentationUtils.setManifestPackage(document, appInfo.packageName);
            DOMSource domSource = new DOMSource(document);
            // Opening this stream empties the file, so the parse above has to finish first.
            OutputStreamWriter fw = new OutputStreamWriter(new FileOutputStream(mainfestFile),
                    "UTF-8");
            StreamResult streamResult = new StreamResult(fw);
            AndroidInstrumentation.log.info("state 13");
            Transformer tr = null;
            TransformerFactory tf = TransformerFactory.newInstance();
            tr = tf.newTransformer();
            tr.setOutputProperty(OutputKeys.INDENT, "yes");
            tr.transform(domSource, streamResult);
            fw.close();
            return false;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Erasure makes the cast to T do nothing, so checked throwables leave undeclared; the
        // RuntimeException return type only lets callers write throw rethrow(e) so the compiler
        // sees the path end.
        throw (T) thrown;
    }

}
