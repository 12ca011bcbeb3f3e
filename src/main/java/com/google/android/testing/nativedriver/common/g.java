package com.google.android.testing.nativedriver.common;

import java.util.List;

import org.openqa.selenium.WebElement;

/**
 * Locates elements by their full or partial text.
 */
public interface g {

  /**
   * Strategy names sent with find requests for full and partial text.
   */
  public static final String sS = "text";
  public static final String sT = "partial text";

  WebElement b(String text);

  List<WebElement> s(String text);

  WebElement a(String text);

  List<WebElement> r(String text);
}
