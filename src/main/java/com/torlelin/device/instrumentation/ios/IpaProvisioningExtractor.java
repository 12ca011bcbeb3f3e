/*
 * Unpacks a provisioning bundle into a fresh temp directory and exposes the provisioning profile,
 * the .p12 certificate and its decrypted password from files inside that directory. extract() must
 * run first, since it alone assigns tmpDir; the getters only build paths under it and do not check
 * that the files exist. The caller owns cleanup through deleteTempDir or deleteTempDirIfExists.
 */
package com.torlelin.device.instrumentation.ios;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.EncryptUtils;
import com.torlelin.utils.TempFileManager;

import java.io.File;
import java.io.IOException;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;

public class IpaProvisioningExtractor {

    private File file;
    private File tmpDir = null;

    public IpaProvisioningExtractor(File file) {
        this.file = file;
        if (!file.exists()) {
            throw new InternalException(null, "File not found: " + file.getAbsolutePath(),
                    InternalException.INTERNAL_ERROR);
        }
    }

    public void extract() {
        tmpDir = TempFileManager.getInstance().newTempDirectory();
        // The input is first copied through copySkipping into a reusable temp file, which is then
        // read as a zip archive; the intermediate file is removed once extraction is done.
        File decTmp = TempFileManager.getInstance().findOrCreateTempFile("abcd", ".tmp", null, true);
        ProvisioningBundleCreator.copySkipping(file, decTmp, 1037);
        IpaUtils.extractArchive(decTmp, tmpDir);
        FileUtils.deleteQuietly(decTmp);
    }

    public void deleteTempDir() {
        try {
            FileUtils.deleteDirectory(tmpDir);
        } catch (IOException ignore) {
        }
    }

    public File getProvisionFile() {
        return new File(tmpDir, "out.mobileprovision");
    }

    public File getP12File() {
        return new File(tmpDir, "out.p12");
    }

    @SneakyThrows
    public String getPassword() {
        // The file _a holds encrypted text; reading and decrypting it may throw checked
        // exceptions, which @SneakyThrows lets escape undeclared.
        return EncryptUtils.decrypt(FileUtils.readFileToString(new File(tmpDir, "_a")), "<decryption-key>");
    }

    public void deleteTempDirIfExists() {
        if (tmpDir.exists()) {
            try {
                FileUtils.deleteDirectory(tmpDir);
            } catch (IOException ignore) {
            }
        }

    }
}
