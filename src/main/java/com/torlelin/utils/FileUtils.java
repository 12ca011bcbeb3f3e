package com.torlelin.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;

import lombok.SneakyThrows;

/**
 * File helpers of this package: application paths that may be URLs, zip rewriting, and the
 * model's FileUtils helpers handed on.
 */
public class FileUtils {

    private static final String REGEX_PREFIX = "reg:";

    public static Document parseXmlFile(String fileName, boolean validating) {
        return com.torlelin.imagestudio.model.FileUtils.parseXmlFile(fileName, validating);
    }

    public static void copyFile(File src, File dst) {
        com.torlelin.imagestudio.model.FileUtils.copyFile(src, dst);
    }

    @SneakyThrows
    public static void zip(File directory, File zipFile) {
        com.torlelin.imagestudio.model.FileUtils.zip(directory, zipFile);
    }

    public static void unzip(File zipFile, File directory, boolean override) {
        com.torlelin.imagestudio.model.FileUtils.unzip(zipFile, directory, override);
    }

    /**
     * Whether the path is an http, https or ftp URL rather than a file path.
     */
    public static boolean isUrl(String path) {
        if (path == null) {
            return false;
        }
        try {
            String protocol = new URL(path).getProtocol();
            return "http".equals(protocol) || "https".equals(protocol) || "ftp".equals(protocol);
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * A URL is downloaded to a new temporary file, whose path is returned; any other path is
     * returned as it is. With trustIgnored, an https server is accepted when its host is the one
     * named in the URL.
     */
    @SneakyThrows
    public static String resolveFilePath(String path, boolean trustIgnored) {
        if (!isUrl(path)) {
            return path;
        }
        URL url = new URL(path);
        String name = new File(url.getPath()).getName();
        int dot = name.lastIndexOf('.');
        File target = File.createTempFile("download", dot >= 0 ? name.substring(dot) : null);
        URLConnection connection = url.openConnection();
        if (trustIgnored && connection instanceof HttpsURLConnection) {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] { new TrustAllManager() }, null);
            ((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
            ((HttpsURLConnection) connection).setHostnameVerifier(new FilePathHostnameVerifier(path));
        }
        try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(target)) {
            IOUtils.copy(in, out);
        }
        return target.getAbsolutePath();
    }

    /**
     * Copies the zip src to dst without the entries that match one of the names: "reg:" followed
     * by a regular expression, or else an entry name or name prefix.
     */
    @SneakyThrows
    public static void removeZipEntries(File src, File dst, String[] names) {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(src.toPath()));
             ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(dst.toPath()))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (matchesAny(entry.getName(), names)) {
                    continue;
                }
                out.putNextEntry(new ZipEntry(entry.getName()));
                IOUtils.copy(in, out);
                out.closeEntry();
            }
        }
    }

    private static boolean matchesAny(String entryName, String[] names) {
        for (String name : names) {
            if (name.startsWith(REGEX_PREFIX)) {
                if (Pattern.compile(name.substring(REGEX_PREFIX.length())).matcher(entryName).find()) {
                    return true;
                }
            } else if (entryName.startsWith(name)) {
                return true;
            }
        }
        return false;
    }
}
