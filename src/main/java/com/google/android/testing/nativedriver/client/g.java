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
public class g {

  private static final String sG = "http://localhost:54129/hub";
  private static final int vr = 54129;

  /**
   * MalformedURLException is checked; it is rethrown unchecked.
   */
  private static URL b() {
    try {
      return new URL(sG);
    } catch (MalformedURLException e) {
      throw Throwables.propagate(e);
    }
  }

  @Nullable private a a_3;
  @Nullable private CommandExecutor a;

  /**
   * Hooks are optional and may stay null.
   */
  public g a(@Nullable a hooks) {
    this.a_3 = hooks;
    return this;
  }
  
  /**
   * Uses the default hub on localhost port 54129.
   */
  public g a() {
    return a(b());
  }

  public g a(URL hubUrl) {
    a = new HttpCommandExecutor(Preconditions.checkNotNull(hubUrl));
    return this;
  }

  public g a(CommandExecutor executor) {
    this.a = Preconditions.checkNotNull(executor);
    return this;
  }

  /**
   * Throws NullPointerException if no executor or hub URL was set.
   */
  public AndroidNativeDriver b_4() {
    return new AndroidNativeDriver(Preconditions.checkNotNull(a), a_3);
  }
}
