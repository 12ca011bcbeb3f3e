/*
 * Rewrites short locators of the form key=value into XPath locators, after first running them
 * through a LanguageTranslator template. convert translates the string, then toXpath edits the
 * shared MutableObject in place and reports whether it handled the locator. A locator that is not
 * handled comes back as the caller's original string. Strings that already start with "xpath=" or
 * "/" are kept as they are or given the prefix. The keys hint, contentDescription and error are
 * rewritten on any platform, while alt, placeholder, type and nodename are rewritten only on the
 * web zone. Subclasses reuse toXpath, rewriteIfMatch and matchPlatform to add keys of their own.
 */
package com.torlelin.image.xpath;

import com.torlelin.image.agent.LanguageTranslator;
import com.torlelin.imagestudio.model.ZoneType;
import com.torlelin.utils.CommonFuncs;

import java.util.function.Supplier;

import org.apache.commons.lang3.mutable.MutableObject;

public class BaseLocatorConverter implements LocatorConverter {

    /**
     * Appended in place of the plain closing bracket, so the XPath also requires the node to be on
     * screen and either have hidden='false' or no hidden attribute.
     */
    protected static final String VISIBLE_SUFFIX = " and (@hidden='false' or not(@hidden)) and @onScreen='true']";
    private LanguageTranslator languageProperties;

    public BaseLocatorConverter(LanguageTranslator languageProperties) {
        this.languageProperties = languageProperties;
    }

    @Override
    public String convert(String platformName, String locator, boolean allowInvisible) {
        MutableObject<String> mutableLocator = createLocator(locator);
        // If toXpath returns false, this returns the untranslated input rather than the translated
        // value held in mutableLocator.
        return toXpath(platformName, mutableLocator, allowInvisible) ? mutableLocator.getValue() : locator;
    }

    protected boolean toXpath(String platform, MutableObject<String> locator, boolean allowInvisible) {
        // A null translated locator counts as handled, so convert returns null. An existing
        // "xpath=" locator passes through unchanged.
        if (locator.getValue() == null || getWithoutNull(locator).startsWith("xpath=")) {
            return true;
        }

        // A bare absolute or descendant path such as "//button" only needs the prefix, giving
        // "xpath=//button".
        if (getWithoutNull(locator).startsWith("/")) {
            locator.setValue("xpath=" + getWithoutNull(locator));
            return true;
        }

        // With no '=' present, indexOf gives -1, so typeLength is 0 and type is "", which matches
        // no case. For "hint=Search", typeLength is 5 and type is "hint=".
        int typeLength = getWithoutNull(locator).indexOf("=") + 1;
        String type = getWithoutNull(locator).substring(0, typeLength);

        switch (type) {
            case "hint=":
            case "contentDescription=":
            case "error=":
                return rewriteToXpath(locator, type, null, allowInvisible);
        }

        // Any other key is rewritten only when the platform is the web zone. Otherwise it is
        // reported as unhandled.
        return isWebAttributeLocator(platform, locator);
    }

    private static String getWithoutNull(MutableObject<String> locator) {
        return locator.getValue() != null ? locator.getValue() : "";
    }

    private boolean isWebAttributeLocator(String platform, MutableObject<String> locator) {
        // The keys are tried in order and the first one that matches stops the chain, because of
        // the short-circuit ||.
        return ZoneType.WEB.is(platform) &&
                (matchWebAttribute(platform, locator, "alt=") ||
                        matchWebAttribute(platform, locator, "placeholder=") ||
                        matchWebAttribute(platform, locator, "type=") ||
                        matchWebAttribute(platform, locator, "nodename="));
    }

    private boolean matchWebAttribute(String platform, MutableObject<String> locator, String key) {
        return rewriteIfMatch(ZoneType.WEB, platform, locator, key, null, true);
    }

    protected boolean rewriteIfMatch(ZoneType matchZoneType, String platform, MutableObject<String> locator, String key,
                                     Supplier<Boolean> predicate, boolean allowInvisible) {
        // The zone check runs first, so the locator is left untouched on other platforms.
        return matchZoneType.is(platform) && rewriteToXpath(locator, key, predicate, allowInvisible);
    }

    private boolean rewriteToXpath(MutableObject<String> locator, String key,
                                   Supplier<Boolean> predicate, boolean allowInvisible) {
        // An optional predicate can veto the rewrite even when the key matches; a null predicate
        // means there is no extra condition.
        if (!valueMatches(locator, key) || (predicate != null && !predicate.get())) {
            return false;
        }
        locator.setValue("xpath=" + "//*[@" + key + "'" + getWithoutNull(locator).substring(key.length()) + "'" +
                (allowInvisible ? VISIBLE_SUFFIX : "]"));
        return true;
    }

    protected boolean matchPlatform(ZoneType matchZoneType, String platform, MutableObject<String> locator, String key) {
        return matchZoneType.is(platform) && valueMatches(locator, key);
    }

    private boolean valueMatches(MutableObject<String> locator, String key) {
        // The key is lowercased before being handed to the case-insensitive prefix check.
        return locator.getValue() != null
                && CommonFuncs.startsWithAnyLowercased(locator.getValue(), new String[]{key.toLowerCase()});
    }

    protected MutableObject<String> createLocator(String locator) {
        return new MutableObject<>(getLanguageProperties().translateTemplate(locator));
    }

    private LanguageTranslator getLanguageProperties() {
        // Supplies LanguageTranslator::new as the fallback for a null field and stores the result
        // back, so later calls reuse the same translator.
        return languageProperties = CommonFuncs.coalesceLazy(languageProperties, LanguageTranslator::new);
    }

}
