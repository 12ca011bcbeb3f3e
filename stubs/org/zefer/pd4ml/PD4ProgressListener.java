/*
 * Stand-in for org.zefer.pd4ml.PD4ProgressListener (PD4ML HTML-to-PDF library, not served by
 * Maven Central): told how far a conversion has come. The PD4ML stand-in reports no progress.
 */
package org.zefer.pd4ml;

public interface PD4ProgressListener {
}
