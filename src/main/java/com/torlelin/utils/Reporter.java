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
  default void reportMessage(String message) { logQuietly(message); }
  default void showStatusMessage(String message) { logQuietly(message); }
  /** Reports an error message with the plain "Error" title. */
  default void logError(String message) { reportError(message, "Error"); }
  /** Ends the reporting session, as when memory runs out. */
  default void shutdown() { stopSession(); }
  /** Called before a page opens in the browser: what is buffered is written out first. */
  default void beforeBrowse() { flushBuffer(); }
}
