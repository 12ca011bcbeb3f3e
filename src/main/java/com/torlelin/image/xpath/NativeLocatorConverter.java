/*
 * Extends the base conversion with native-zone keys. After the base rules, it tries id, class and
 * tag rewrites on the native zone. Then it builds text-equality and partial-text XPaths through
 * XPathUtils.generateConcatForXPath. A locator that none of these rules handle is returned
 * unchanged.
 */
package com.torlelin.image.xpath;

import com.torlelin.image.agent.LanguageTranslator;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.imagestudio.model.XPathUtils;
import com.torlelin.imagestudio.model.ZoneType;

import java.util.function.Supplier;

import org.apache.commons.lang3.mutable.MutableObject;

public class NativeLocatorConverter extends BaseLocatorConverter {

    public NativeLocatorConverter(LanguageTranslator languageProperties) {
        super(languageProperties);
    }

    @Override
    public String convert(String platformName, String locator, boolean allowInvisible) {
        MutableObject<String> mutableLocator = createLocator(locator);

        // The order matters: the base rules run first, then id (only when the
        // legacy.id.identification setting is not "true"), then class, then tag. Each
        // short-circuits the rest.
        if (toXpath(platformName, mutableLocator, allowInvisible) ||
                matchNativeAttribute(platformName, mutableLocator, "id=",
                        () -> !"true".equalsIgnoreCase(StudioConfiguration.getInstance2().getProperty("legacy.id.identification")), allowInvisible) ||
                matchNativeAttribute(platformName, mutableLocator, "class=", null, allowInvisible) ||
                matchNativeAttribute(platformName, mutableLocator, "tag=", null, allowInvisible)) {
            return mutableLocator.getValue();
        }

        // Matching uses the translated locator, but the XPath is built from the caller's original
        // string.
        if (matchPlatform(ZoneType.NATIVE, platformName, mutableLocator, "text=")) {
            return buildTextXpath(locator, allowInvisible);
        }

        if (matchPlatform(ZoneType.NATIVE, platformName, mutableLocator, "partial_text=")) {
            return buildPartialTextXpath(locator, allowInvisible);
        }

        return locator;
    }

    private String buildPartialTextXpath(String locator, boolean allowInvisible) {
        // The text after the prefix goes through generateConcatForXPath and is inserted without
        // added quotes, so that helper supplies the string expression. "partial_text=Save" yields
        // a contains(@text, ...) test on "Save".
        String value = XPathUtils.generateConcatForXPath(locator.substring("partial_text=".length()));
        String predicate = allowInvisible ? VISIBLE_SUFFIX : "]";
        return "xpath=" + "//*[contains(" + "@text" + "," + value + ")" + predicate;
    }

    private String buildTextXpath(String locator, boolean allowInvisible) {
        String value = XPathUtils.generateConcatForXPath(locator.substring("text=".length()));
        String predicate = allowInvisible ? VISIBLE_SUFFIX : "]";
        return "xpath=" + "//*[" + "@text" + "=" + value + predicate;
    }

    private boolean matchNativeAttribute(String platform, MutableObject<String> locator, String key,
                                         Supplier<Boolean> predicate, boolean allowInvisible) {
        return rewriteIfMatch(ZoneType.NATIVE, platform, locator, key, predicate, allowInvisible);
    }
}
