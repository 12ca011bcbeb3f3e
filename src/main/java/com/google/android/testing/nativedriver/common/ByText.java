package com.google.android.testing.nativedriver.common;

import java.util.List;

import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebElement;

/**
 * Mechanism used to locate elements within a document using text values.
 */
final class ByText extends AndroidNativeBy {
  final String text;

  ByText(String text) {
    this.text = text;
  }

  /**
   * The context must implement FindsByText, or the cast throws ClassCastException.
   */
  public WebElement findElement(SearchContext context) {
    return ((FindsByText) context).findElementByText(text);
  }

  /**
   * Same cast requirement as findElement.
   */
  public List<WebElement> findElements(SearchContext context) {
    return ((FindsByText) context).findElementsByText(text);
  }

  @Override
  public String toString() {
    return "AndroidNativeBy.text: " + text;
  }
}
