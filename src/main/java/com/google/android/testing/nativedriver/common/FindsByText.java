package com.google.android.testing.nativedriver.common;

import java.util.List;

import org.openqa.selenium.WebElement;

/**
 * Locates elements by their full or partial text.
 */
public interface FindsByText {

  /**
   * Strategy names sent with find requests for full and partial text.
   */
  public static final String USING_TEXT = "text";
  public static final String USING_PARTIALTEXT = "partial text";

  WebElement findElementByText(String text);

  List<WebElement> findElementsByText(String text);

  WebElement findElementByPartialText(String text);

  List<WebElement> findElementsByPartialText(String text);
}
