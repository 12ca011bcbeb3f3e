package com.google.android.testing.nativedriver.common;

import org.openqa.selenium.By;

/**
 * Android locators: by full text (ByText) and by partial text (ByPartialText); class-name lookups use the
 * inherited By.className.
 */
public abstract class AndroidNativeBy extends By {

  /**
   * Elements whose text equals the given text.
   */
  public static By text(String text) {
    return new ByText(text);
  }

  /**
   * Elements whose text contains the given text.
   */
  public static By partialText(String text) {
    return new ByPartialText(text);
  }
}
