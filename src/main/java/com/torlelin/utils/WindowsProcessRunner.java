package com.torlelin.utils;

class WindowsProcessRunner extends ProcessRunner {
    @Override
    protected String getAdbName() {
        return "adb.exe";
    }

    @Override
    protected void appendPathEntry(StringBuilder sb, String path) {
        // Windows PATH entries are separated by ';'.
        sb.append(';').append(path);
    }
}
