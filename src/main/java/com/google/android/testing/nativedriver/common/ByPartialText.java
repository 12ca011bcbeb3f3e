package com.google.android.testing.nativedriver.common;

import java.util.List;

import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebElement;

/**
 * Mechanism used to locate elements within a document using partial text.
 */
final class ByPartialText extends AndroidNativeBy {
  final String text;

  ByPartialText(String text) {
    this.text = text;
  }

  /**
   * The context must implement FindsByText, or the cast throws ClassCastException.
   */
  public WebElement findElement(SearchContext context) {
    return ((FindsByText) context).findElementByPartialText(text);
  }

  /**
   * Same cast requirement as findElement.
   */
  public List<WebElement> findElements(SearchContext context) {
    return ((FindsByText) context).findElementsByPartialText(text);
  }

  @Override
  public String toString() {
    return "AndroidNativeBy.partialText: " + text;
  }
}
