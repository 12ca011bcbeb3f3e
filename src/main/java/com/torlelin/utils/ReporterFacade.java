package com.torlelin.utils;

/**
 * Facade providing static access to the global Reporter instance.
 * Delegates all calls to the active Reporter instance.
 */
public class ReporterFacade {

  /**
   * The global reporter instance.
   */
  private static Reporter reporter;

  /**
   * Gets the global reporter instance, creating a LoggingReporter on first use.
   *
   * @return The reporter instance
   */
  public static Reporter getInstance() {
    // Lazy creation is not synchronized, so concurrent first calls may each create a
    // LoggingReporter.
    if (reporter == null) {
      reporter = new LoggingReporter();
    }
    return reporter;
  }

  /**
   * Sets the global reporter instance.
   *
   * @param reporter The reporter to use
   */
  public static void setInstance(Reporter reporter) {
    ReporterFacade.reporter = reporter;
  }

  public static void logInfo(String category, String message) {
    getInstance().logInfo(category, message);
  }

  public static void logWarning(String category, String message) {
    getInstance().logWarning(category, message);
  }

  public static void reportError(String category, String message) {
    getInstance().reportError(category, message);
  }

  public static boolean matchesFilter(String input, String pattern) {
    return getInstance().matchesFilter(input, pattern);
  }

  public static void logConditional(boolean condition, String message) {
    getInstance().logConditional(condition, message);
  }

  public static String formatReport(String header, String content, boolean addCount) {
    return getInstance().formatReport(header, content, addCount);
  }

  public static boolean isFlagged() {
    return getInstance().isFlagged();
  }

  public static void resumeRecording() {
    getInstance().resumeRecording();
  }
}
