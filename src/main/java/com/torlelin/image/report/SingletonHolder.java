/*
 * Holds the single ManualReportManager, created when this holder class initializes.
 */
package com.torlelin.image.report;

class SingletonHolder {
    final static ManualReportManager instance = new ManualReportManager();

    private SingletonHolder() {
        super();
    }
}
