package com.google.android.testing.nativedriver.client;

import com.google.common.base.Preconditions;

import java.util.List;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebElement;

/**
 * Android {@link WebElement} proxy that queries nested elements by their
 * full or partial text.
 */
public class h extends RemoteWebElement implements com.google.android.testing.nativedriver.common.g {

  /**
   * Nested lookups go through the given driver, which must not be null.
   */
  public h(c driver) {
    setParent(Preconditions.checkNotNull(driver));
  }

  /**
   * Each lookup sends the partial-text or text strategy name inherited from g.
   */
  @Override
  public WebElement a(String text) {
    return findElement(sT, text);
  }

  @Override
  public WebElement b(String text) {
    return findElement(sS, text);
  }

  @Override
  public List<WebElement> r(String text) {
    return findElements(sT, text);
  }

  @Override
  public List<WebElement> s(String text) {
    return findElements(sS, text);
  }
}
