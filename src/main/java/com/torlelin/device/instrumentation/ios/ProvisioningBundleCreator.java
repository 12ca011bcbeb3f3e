/*
 * Packs a provisioning profile, a .p12 certificate and the encrypted password into one bundle
 * file. It copies them into a fresh temp directory under the fixed names "out.mobileprovision",
 * "out.p12" and "_a", zips that directory, and writes the zip to the destination behind a block of
 * random bytes. copySkipping reverses the last step: calling it with the same count as was
 * prepended gives back the zip. Any failure is rethrown unchanged through rethrow.
 */
package com.torlelin.device.instrumentation.ios;

import com.torlelin.utils.EncryptUtils;
import com.torlelin.utils.TempFileManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import org.apache.commons.io.FileUtils;

public class ProvisioningBundleCreator
{
    public static void createBundle(File provisioningProfile, File certificateFile, String password, File destination)
    {

        File tempDir = TempFileManager.getInstance().newTempDirectory();
        try
        {
            // The fixed entry names inside the zip are the names a reader of the bundle has to
            // look for.
            File destFile = new File(tempDir, "out.mobileprovision");
            FileUtils.copyFile(provisioningProfile, destFile);

            FileUtils.copyFile(certificateFile, new File(tempDir, "out.p12"));

            // The password is stored only in encrypted form, as the "_a" entry, overwriting any
            // existing file of that name.
            String encoded = EncryptUtils.encrypt(password, "<encryption-key>");
            FileUtils.write(new File(tempDir, "_a"), encoded, false);

            File tmpZip =  TempFileManager.getInstance().findOrCreateTempFile("abcd", ".tmp", null, true);
            IpaUtils.zip(tempDir, tmpZip);

            // The zip is written to the destination behind DEF_APPENDED_BYTES_COUNT random bytes.
            ProvisioningBundleCreator.prependRandomBytes(tmpZip, destination, DEF_APPENDED_BYTES_COUNT);

            // These removals sit inside the try, so they run only when every earlier step has
            // succeeded.
            FileUtils.deleteDirectory(tempDir);
            tmpZip.delete();
        }
        catch (Throwable t)
        {
            // The original throwable reaches the caller without being wrapped, even though the
            // method declares no checked exceptions.
            throw rethrow(t);
        }
    }

    public static void main(String... args) {
        createBundle(new File("C:\\Users\\user\\Desktop\\out.mobileprovision"),
                new File("C:\\Users\\user\\Desktop\\out.p12"),
                "<password>",
                new File("C:\\Users\\user\\Desktop\\out.def"));
    }

    /**
     * The size of the random prefix. The same count must be passed to copySkipping to recover the
     * zip.
     */
    private static final int DEF_APPENDED_BYTES_COUNT = 1037;


    /**
     * Copies the file, prepending the given number of random bytes.
     */
    public static void prependRandomBytes(File from, File to,
                                           final int bytesCount) {

        try {
            if (to.getParentFile() != null && !to.getParentFile().exists())
                to.getParentFile().mkdirs();
            byte[] bytes = null;
            FileInputStream fis = null;
            FileOutputStream fos = null;
            int ch;
            try {
                fis = new FileInputStream(from);
                fos = new FileOutputStream(to);
                bytes = new byte[1024 * 4];
                ch = 0;

                // Seeded from the clock, so each bundle gets a different prefix.
                final Random r = new Random(System.currentTimeMillis());
                final byte[] randomBytes = new byte[bytesCount];
                r.nextBytes(randomBytes);

                // Prepend the zip with random bytes
                fos.write(randomBytes);

                // Write content
                while ((ch = fis.read(bytes)) != -1) {
                    fos.write(bytes, 0, ch);
                }

            } finally {
                closeStream(fis);
                closeStream(fos);
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Copies from to to after discarding the first bytesCount bytes, for example to strip the
     * prefix that prependRandomBytes adds. Parent directories are created first, and both streams
     * are closed quietly.
     */
    public static void copySkipping(File from, File to,
                                           final int bytesCount) {

        try {
            if (to.getParentFile() != null && !to.getParentFile().exists())
                to.getParentFile().mkdirs();
            byte[] bytes = null;
            FileInputStream fis = null;
            FileOutputStream fos = null;
            int ch;
            try {
                fis = new FileInputStream(from);
                fos = new FileOutputStream(to);
                bytes = new byte[1024 * 4];
                ch = 0;


                // Skip
                for(int i=0;i < bytesCount;i++) {
                    // Reads one byte at a time and ignores the result. If the file is shorter than
                    // bytesCount, reading reaches end of stream and the output file is empty.
                    fis.read();
                }

                // Write content
                while ((ch = fis.read(bytes)) != -1) {
                    fos.write(bytes, 0, ch);
                }

            } finally {
                closeStream(fis);
                closeStream(fos);
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Closes the stream if it is not null and swallows any IOException on close.
     */
    public static void closeStream(Closeable stream) {
        if (stream != null)
            try {
                stream.close();
            } catch (IOException e) {
            }
    }

    // Rethrows any throwable without wrapping or declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because of erasure the cast to T is unchecked, so the throwable is thrown as-is and
        // checked exceptions escape undeclared. The RuntimeException return type lets callers
        // write "throw rethrow(t)" so the compiler treats the call as ending the method.
        throw (T) thrown;
    }

}
