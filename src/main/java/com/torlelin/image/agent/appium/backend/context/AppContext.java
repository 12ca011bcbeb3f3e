/*
 * Models the app context a selector is resolved against, tagging it with an AppType and answering
 * native, web and instrumentation checks from that type. Three shared instances without an OS flag
 * are held as constants, while the factory methods build new per-OS contexts carrying an android
 * flag. Subclasses supply query translation and copying, and clone delegates to copy.
 */
package com.torlelin.image.agent.appium.backend.context;

/**
 * An AppContext is appium's representation of a top-level state
 * of the application, be it webview, instrumented native, or
 * non-instrumented native.
 */
public abstract class AppContext implements ElementQueryStrategy {
  /**
   * Shared instances; because the NativeContext and WebContext constructors are package-private,
   * code outside this package reaches these classes only through the constants.
   */
  public static final NativeContext nativeNonInstrumented = new NativeContext(AppType.NATIVE_NON_INSTRUMENTED);
  public static final NativeContext nativeInstrumented = new NativeContext(AppType.NATIVE_INSTRUMENTED);
  public static final WebContext web = new WebContext(AppType.WEB);

  protected AppType appType = AppType.NATIVE_NON_INSTRUMENTED;

  AppContext(AppType appType) {
    this.appType = appType;
  }

  public boolean isNative() {
    // Both native types count, so an instrumented context is native and instrumented at once.
    return appType == AppType.NATIVE_INSTRUMENTED || appType == AppType.NATIVE_NON_INSTRUMENTED;
  }

  public boolean isWeb() {
    return appType == AppType.WEB;
  }

  public boolean isInstrumented() {
    return appType == AppType.NATIVE_INSTRUMENTED;
  }

  public boolean isNonInstrumented() {
    return appType == AppType.NATIVE_NON_INSTRUMENTED;
  }

  public String getSeetestName() {
    return appType.seetestName;
  }

  public String getAppiumName() {
    return appType.appiumName;
  }

  public AppType getAppType() {
    return appType;
  }

  public static AppContext createNative(boolean android) {
    return new MobileNativeContext(AppType.NATIVE_NON_INSTRUMENTED, android);
  }

  public static AppContext createInstrumented(boolean android) {
    return new MobileNativeContext(AppType.NATIVE_INSTRUMENTED, android);
  }

  public static AppContext createWeb(boolean android) {
    return new MobileWebContext(AppType.WEB, android);
  }

  public abstract AppContext copy();

  @Override
  public Object clone() {
    return copy();
  }

}
