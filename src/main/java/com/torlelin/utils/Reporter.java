package com.torlelin.utils;

import com.torlelin.image.ToastLength;

/**
 * Operations a reporter must provide; ReporterFacade forwards its static calls to the active
 * implementation.
 */
public interface Reporter {
  void logInfo(String category, String message);
  void logWarning(String category, String message);
  void reportError(String category, String message);
  boolean matchesFilter(String input, String pattern);
  void logConditional(boolean condition, String message);
  boolean isFlagged();
  void resetState();
  void startSession();
  void track(Object context);
  void stopSession();
  void attachImage(String filename, ToastLength duration);
  void logQuietly(String message);
  /**
   * Returns a count for the given category and message.
   */
  int countEntries(String category, String message);
  void flushBuffer();
  void logVerbose(String category, String message);
  void pauseRecording();
  void resumeRecording();
  String formatReport(String header, String content, boolean addCount);
}
