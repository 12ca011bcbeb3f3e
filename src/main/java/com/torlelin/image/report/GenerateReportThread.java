/*
 * Background thread that reads the configured default reporter type and asks the report manager to
 * generate a report.
 */
package com.torlelin.image.report;

import com.torlelin.imagestudio.model.StudioConfiguration;

class GenerateReportThread extends Thread
{
    final GenerateReportListener listener;

    GenerateReportThread( GenerateReportListener l )
    {
        this.listener = l;
    }

    public void run()
    {
        String reportType = StudioConfiguration.getInstance().getProperty("default.reporter.type");
        // Only a type of "pdf" in any letter case passes true; a missing property gives null, for
        // which equalsIgnoreCase returns false.
        ManualReportManager.getInstance().generateReport( true, "pdf".equalsIgnoreCase( reportType ) );
    }
}
