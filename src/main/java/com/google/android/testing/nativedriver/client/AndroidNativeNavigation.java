/*
 * Delegates every standard navigation call unchanged to the wrapped selenium Navigation. Only
 * openUrlInDriver goes to the owning driver instead, through its openUrl method.
 */
package com.google.android.testing.nativedriver.client;

import org.openqa.selenium.WebDriver.Navigation;

/**
 * Wraps selenium's {@link Navigation}, adding a hook into the client driver.
 */
public class AndroidNativeNavigation implements Navigation {

  private final Navigation wrapped;
  final AndroidNativeDriver driver;

  /**
   * Neither argument is checked for null, so a null wrapped navigation fails only on the first
   * delegated call.
   */
  AndroidNativeNavigation(AndroidNativeDriver owner, Navigation toWrap) {
    this.driver = owner;
    this.wrapped = toWrap;
  }

  public void openUrlInDriver(String url) {
    driver.openUrl(url);
  }

  @Override
  public void back() {
    wrapped.back();
  }

  @Override
  public void forward() {
    wrapped.forward();
  }

  @Override
  public void to(String url) {
    wrapped.to(url);
  }

  @Override
  public void to(java.net.URL url) {
    wrapped.to(url);
  }

  @Override
  public void refresh() {
    wrapped.refresh();
  }
}
