/*
 * Enumerates app-info query strings: APP_INFO asks for the whole record, and each other constant
 * adds a key parameter naming one bundle property.
 */
package com.torlelin.device;

public enum AppInfoKey {
    APP_INFO("appinfo"),
    BUNDLE_IDENTIFIER("appinfo?key=CFBundleIdentifier"),
    BUNDLE_DYSPLAY_NAME("appinfo?key=CFBundleDisplayName"),
    BUNDLE_VERSION("appinfo?key=CFBundleVersion"),
    BUNDLE_VERSION_STR("appinfo?key=CFBundleShortVersionString"),
    BUNDLE_NAME("appinfo?key=CFBundleName"),
    BUNDLE_SIGNATURE("appinfo?key=CFBundleSignature"),
    BUNDLE_LOCALS("appinfo?key=CFBundleLocalizations"),
    URL_SCHEMES("appinfo?key=CFBundleURLTypes");

    /**
     * Set once by the constructor and returned unchanged by getParam.
     */
    private String param;

    AppInfoKey(String param) {
        this.param = param;
    }

    public String getParam(){
        return param;
    }
}
