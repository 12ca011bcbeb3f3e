/*
 * Numbers report sections as "major" or "major.minor" strings, advancing one level at a time.
 */
package com.torlelin.image.agent.report;

/**
 * Holds section number
 *
 */
class SectionNumber {
    private int major;
    private int minor;
	final ReportWriter owner;

    public SectionNumber(ReportWriter owner, final int major, final int minor) {
    	this.owner = owner;
        this.major = 0;
        this.minor = 0;
        this.major = major;
        this.minor = minor;
    }

    public SectionNumber(ReportWriter owner) {
        this(owner, 0, 0);
    }

    public String nextSection() {
        // Starting a new section resets the subsection, so from 2.3 this returns "3".
        major++;
        minor = 0;
        return toString();
    }

    public String nextSubsection() {
        minor++;
        return toString();
    }

    @Override
    public String toString() {
        // With minor 0 only the major number is shown, so "1" is followed by "1.1" after
        // nextSubsection.
        return minor == 0 ? major + "" : major + "." + minor;
    }
}
