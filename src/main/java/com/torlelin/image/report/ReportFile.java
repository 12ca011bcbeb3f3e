/*
 * A File subclass built from a path name, used as the element type that report selection handlers
 * receive.
 */
package com.torlelin.image.report;

import java.io.File;

public class ReportFile extends File
{
    private static final long serialVersionUID = 8959897777571482020L;

    public ReportFile( String name )
    {
        super(name);
    }
}
