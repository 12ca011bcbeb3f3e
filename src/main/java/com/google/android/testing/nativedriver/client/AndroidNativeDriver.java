package com.google.android.testing.nativedriver.client;

import javax.annotation.Nullable;

import org.openqa.selenium.WebDriver.Navigation;
import org.openqa.selenium.remote.CommandExecutor;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Remote driver for the Android native driver server, built by AndroidNativeDriverBuilder; its navigation is wrapped by AndroidNativeNavigation.
 */
public class AndroidNativeDriver extends RemoteWebDriver {

  AndroidNativeDriver(CommandExecutor executor, @Nullable DriverHooks hooks) {
    super(executor, DesiredCapabilities.android());
  }

  /**
   * Opens the url on the device.
   */
  void openUrl(String url) {
    get(url);
  }

  @Override
  public Navigation navigate() {
    return new AndroidNativeNavigation(this, super.navigate());
  }
}
