/*
 * Lists the extra capability keys that CapabilityReader.getExtraCapabilities copies out of a
 * capabilities map as strings. Each constant carries its key in capName, compared without case, so
 * the constant name and the key spelling are independent, and adding a constant here is enough for
 * that key to be picked up.
 */
package com.torlelin.image.agent.appium.backend.session2;

public enum ExtraCapability {
    HYBRID_CLICK("hybridClick"),
    CLICKS_TIME_GAP("clicks.time.gap"),
    CHROME_LOAD_TIMEOUT("chrome.load.timeout"),

    ELEMENT_SWIPE_PARTIAL_APPEARANCE("elementSwipe.partialAppearance"),

    SCREEN_LATENCY("screen.latency"),
    SCREEN_QUALITY("screen.quality"),
    SCREEN_REFRESH("screen.refresh"),
    ADB_PORT_FORWARD("adb.port.forward"),
    REPORT_IMAGE_WIDTH("report.image.width"),
    ON_DEVICE_XPATH("on.device.xpath"),
    IGNORE_OCR_RECOMENDATION("ignore.ocr.recomendation"),

    JS_MAX_STRING_SIZE("js.max.string.size"),
    XCELEMENT_TYPE_INCLUDE("xcelement.type.include"),
    ANDROID_NATIVE_NON_INSTRUMENTED("android.native.nonInstrumented"),
    ANDROID_INSTRUMENTATION_CAMERA("android.instrumentation.camera"),
    ANDROID_INSTRUMENTATION_SECURITY("android.instrumentation.security"),
    IOS_NATIVE_NON_INSTRUMENTED("ios.native.nonInstrumented"),

    IOS_ELEMENTSENDTEXT_ACTION_FIRE("ios.elementsendtext.action.fire"),
    IOS_ATOMIC_SENDTEXT("ios.atomic.sendText"),
    IOS_NON_INSTRUMENTED_DUMP_ESCAPE_ATTRIBUTES("ios.non-instrumented.dump.escape.attributes"),
    IOS_NON_INSTRUMENTED_DUMP_ESCAPE_PARAMETERS("ios.non-instrumented.dump.parameters");

    /**
     * Key as it appears in the capabilities map; keys may contain dots and hyphens and are matched
     * as plain strings.
     */
    public final String capName;

    ExtraCapability(String capName) {
        this.capName = capName;
    }
}
