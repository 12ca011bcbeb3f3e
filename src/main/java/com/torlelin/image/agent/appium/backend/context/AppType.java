/*
 * Enumerates the three app contexts, each carrying its Appium context name, its SeeTest name and
 * the alias strings that map back to it; fromString resolves an alias to a type.
 */
package com.torlelin.image.agent.appium.backend.context;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * App type, linking an Appium context name and its aliases
 * (e.g. "NATIVE_APP", "CHROMIUM") to the SeeTest app type name
 * ("NATIVE" or "WEB").
 */
public enum AppType {
  NATIVE_NON_INSTRUMENTED("NATIVE_APP", "NATIVE", "NATIVE_APP", "NATIVE", "NATIVE_APP_NON_INSTRUMENTED"),
  NATIVE_INSTRUMENTED("NATIVE_APP_INSTRUMENTED", "NATIVE", "NATIVE_APP_INSTRUMENTED"),
  WEB("WEBVIEW_1", "WEB", "WEBVIEW_1", "WEB", "CHROMIUM");

  public final String appiumName;
  public final String seetestName;
  private final List<String> mAppiumNameAliases;

  AppType(String appiumName, String seetestName,String... aliases) {
    this.appiumName = appiumName;
    this.seetestName = seetestName;
    this.mAppiumNameAliases = Arrays.asList(aliases);
  }

  public boolean hasAlias(String alias) {
    // Blank input never matches; otherwise the input is uppercased and trimmed before lookup, so "
    // native_app " matches NATIVE_APP in NATIVE_NON_INSTRUMENTED.
    return StringUtils.isBlank(alias) ? false : mAppiumNameAliases.contains(alias.toUpperCase().trim());
  }

  public static Optional<AppType> fromString(String alias) {
    // Returns the first type, in declaration order, that lists the alias, or empty if none does.
    return Arrays.stream(AppType.values()).filter(appType -> appType.hasAlias(alias)).findFirst();
  }
}
