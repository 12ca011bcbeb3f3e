package com.google.android.testing.nativedriver.client;

import com.google.common.base.Preconditions;

import java.util.List;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebElement;

/**
 * Android {@link WebElement} proxy that queries nested elements by their
 * full or partial text.
 */
public class AndroidNativeElement extends RemoteWebElement implements com.google.android.testing.nativedriver.common.FindsByText {

  /**
   * Nested lookups go through the given driver, which must not be null.
   */
  public AndroidNativeElement(AndroidNativeDriver driver) {
    setParent(Preconditions.checkNotNull(driver));
  }

  /**
   * Each lookup sends the partial-text or text strategy name inherited from FindsByText.
   */
  @Override
  public WebElement findElementByPartialText(String text) {
    return findElement(USING_PARTIALTEXT, text);
  }

  @Override
  public WebElement findElementByText(String text) {
    return findElement(USING_TEXT, text);
  }

  @Override
  public List<WebElement> findElementsByPartialText(String text) {
    return findElements(USING_PARTIALTEXT, text);
  }

  @Override
  public List<WebElement> findElementsByText(String text) {
    return findElements(USING_TEXT, text);
  }
}
