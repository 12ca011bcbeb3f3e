package com.torlelin.utils;

class OsxProcessRunner extends ProcessRunner {
    @Override
    protected String getAdbName() {
        return "adb";
    }

    @Override
    protected void appendPathEntry(StringBuilder sb, String path) {
        // macOS PATH entries are separated by ':'.
        sb.append(':').append(path);
    }
}
