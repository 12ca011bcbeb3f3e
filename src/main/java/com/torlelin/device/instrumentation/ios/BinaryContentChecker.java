package com.torlelin.device.instrumentation.ios;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Utilities to search in binary content
 */
public class BinaryContentChecker {

    public static final int CHUNK_SIZE = 5 * 1024 * 1024; // 5 MB

    /**
     * Answers if a file contains the given bytes or not
     */
    public static boolean containsBytes(File f, byte[] bytes) throws IOException {
        try (RandomAccessFile rf = new RandomAccessFile(f, "r");
             FileChannel fc = rf.getChannel())  {
            return -1 != indexOfPattern(fc, bytes, f.length());
        }
    }

    /**
     * KMP search reading the file in 5 MB chunks; returns the match start or -1. An empty pattern
     * fails at pattern[0].
     */
    private static int indexOfPattern(FileChannel fc, byte[] pattern, long fileSize) throws IOException {
        int[] failure = buildFailureTable(pattern);

        int j = 0;
        if (fileSize == 0) {
            return -1;
        }

        ByteBuffer buffer = ByteBuffer.allocate(CHUNK_SIZE);
        int limitOffset = 0;
        fc.read(buffer);
        for(int i = 0; i < fileSize; i++) {
            int localIdx = i - limitOffset;
            // Assumes each read fills the whole chunk; a short read leaves limitOffset out of step
            // with the file offset.
            if(localIdx >= buffer.limit()) {
                buffer.clear();
                limitOffset += CHUNK_SIZE;
                fc.read(buffer);
                localIdx = 0;
            }
            byte c = buffer.get(localIdx);
            // Falls back through the failure table instead of rescanning, so each byte is read
            // once.
            while (j > 0 && pattern[j] != c) {
                j = failure[j - 1];
            }
            if (pattern[j] == c) {
                j++;
            }
            if (j == pattern.length) {
                // For example, a 3-byte pattern ending at i = 10 starts at 8.
                return i - pattern.length + 1;
            }
        }
        return -1;
    }

    /**
     * Computes the failure function for the KMP pattern matching algorithm.
     *
     * @param pattern the pattern for which to build the failure table
     * @return the failure function as integer array
     */
    private static int[] buildFailureTable(byte[] pattern) {
        int[] failure = new int[pattern.length];

        int j = 0;
        for (int i = 1; i < pattern.length; i++) {
            while (j > 0 && pattern[j] != pattern[i]) {
                j = failure[j - 1];
            }
            if (pattern[j] == pattern[i]) {
                j++;
            }
            // failure[i] is the length of the longest proper prefix of the pattern that is also a
            // suffix of pattern[0..i]; for "abab" it is 0,0,1,2.
            failure[i] = j;
        }

        return failure;
    }
}
