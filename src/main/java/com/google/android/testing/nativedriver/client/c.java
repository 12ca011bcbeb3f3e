package com.google.android.testing.nativedriver.client;

import javax.annotation.Nullable;

import org.openqa.selenium.WebDriver.Navigation;
import org.openqa.selenium.remote.CommandExecutor;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Remote driver for the Android native driver server, built by g; its navigation is wrapped by f.
 */
public class c extends RemoteWebDriver {

  c(CommandExecutor executor, @Nullable a hooks) {
    super(executor, DesiredCapabilities.android());
  }

  /**
   * Opens the url on the device.
   */
  void dS(String url) {
    get(url);
  }

  @Override
  public Navigation navigate() {
    return new f(this, super.navigate());
  }
}
