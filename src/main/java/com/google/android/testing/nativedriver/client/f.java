package com.google.android.testing.nativedriver.client;

import org.openqa.selenium.WebDriver.Navigation;

/**
 * Wraps selenium's {@link Navigation}, adding a hook into the client driver.
 */
public class f implements Navigation {

  private final Navigation a;
  final c a_3;

  f(c owner, Navigation toWrap) {
    this.a_3 = owner;
    this.a = toWrap;
  }

  /**
   * Hands the url to the owning driver instead of the wrapped navigation.
   */
  public void dT(String url) {
    a_3.dS(url);
  }

  /**
   * The remaining navigation calls pass straight through to the wrapped object.
   */
  @Override
  public void back() {
    a.back();
  }

  @Override
  public void forward() {
    a.forward();
  }

  @Override
  public void to(String url) {
    a.to(url);
  }

  @Override
  public void to(java.net.URL url) {
    a.to(url);
  }

  @Override
  public void refresh() {
    a.refresh();
  }
}
