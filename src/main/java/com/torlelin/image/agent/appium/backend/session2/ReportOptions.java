/*
 * Groups the report format, directory and test name read by CapabilityReader.getReportOptions; any
 * of the three may be null.
 */
package com.torlelin.image.agent.appium.backend.session2;

public class ReportOptions {
    public final String format;
    public final String directory;
    public final String testName;

    public ReportOptions(final String format, final String directory, final String testName) {
        this.format = format;
        this.directory = directory;
        this.testName = testName;
    }
}
