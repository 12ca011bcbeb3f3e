package com.google.android.testing.nativedriver.common;

import org.openqa.selenium.By;

/**
 * Android locators: by full text (d) and by partial text (e); class-name lookups use the
 * inherited By.className.
 */
public abstract class c extends By {

  /**
   * Elements whose text equals the given text.
   */
  public static By a(String text) {
    return new d(text);
  }

  /**
   * Elements whose text contains the given text.
   */
  public static By b(String text) {
    return new e(text);
  }
}
