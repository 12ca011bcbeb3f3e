package com.google.android.testing.nativedriver.client;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.net.MalformedURLException;
import java.net.URL;

import javax.annotation.Nullable;

import org.openqa.selenium.remote.CommandExecutor;
import org.openqa.selenium.remote.HttpCommandExecutor;

/**
 * Builds a {@link AndroidNativeDriver} instance.
 */
public class AndroidNativeDriverBuilder {

  private static final String DEFAULT_SERVER_URL = "http://localhost:54129/hub";
  private static final int DEFAULT_PORT = 54129;

  /**
   * MalformedURLException is checked; it is rethrown unchecked.
   */
  private static URL defaultServerUrl() {
    try {
      return new URL(DEFAULT_SERVER_URL);
    } catch (MalformedURLException e) {
      throw Throwables.propagate(e);
    }
  }

  @Nullable private DriverHooks hooks;
  @Nullable private CommandExecutor executor;

  /**
   * Hooks are optional and may stay null.
   */
  public AndroidNativeDriverBuilder withHooks(@Nullable DriverHooks hooks) {
    this.hooks = hooks;
    return this;
  }
  
  /**
   * Uses the default hub on localhost port 54129.
   */
  public AndroidNativeDriverBuilder withDefaultServer() {
    return withServer(defaultServerUrl());
  }

  public AndroidNativeDriverBuilder withServer(URL hubUrl) {
    executor = new HttpCommandExecutor(Preconditions.checkNotNull(hubUrl));
    return this;
  }

  public AndroidNativeDriverBuilder withCommandExecutor(CommandExecutor executor) {
    this.executor = Preconditions.checkNotNull(executor);
    return this;
  }

  /**
   * Throws NullPointerException if no executor or hub URL was set.
   */
  public AndroidNativeDriver build() {
    return new AndroidNativeDriver(Preconditions.checkNotNull(executor), hooks);
  }
}
