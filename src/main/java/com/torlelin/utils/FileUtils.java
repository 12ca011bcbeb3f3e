package com.torlelin.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.w3c.dom.Document;

/**
 * File helpers of this package: a fresh temporary directory, and XML parsing handed on to the
 * model's FileUtils.
 */
public class FileUtils {

    public static File createTempDirectory() throws IOException {
        return Files.createTempDirectory("support").toFile();
    }

    public static Document parseXmlFile(String fileName, boolean validating) {
        return com.torlelin.imagestudio.model.FileUtils.parseXmlFile(fileName, validating);
    }
}
