/*
 * Reads the effective CSS value of a web element by running JavaScript in the page. The element's
 * cached xpath is converted to a selector, and the requested property name is camel-cased. Both
 * are escaped and formatted into a script template, which runs through hybridRunJavascript. The
 * "text" of the reply is read as the result, and non-web contexts are rejected.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.context.XPathTranslator;
import com.torlelin.image.agent.appium.backend.commands.AbstractCommand;
import com.torlelin.image.agent.appium.backend.commands.ParamKey;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;
import com.torlelin.image.agent.appium.cache.CacheEntry;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.text.WordUtils;

public class GetCssPropertyCommand extends AbstractCommand {
    /**
     * Script template with two %s slots, filled in order with the selector and the property name.
     * It takes the first node document.evaluate yields and prefers its computed style value,
     * falling back to the cascaded value, which follows 'inherit' up through parent elements. The
     * result stays '' when no element is found.
     */
    @SuppressWarnings("all")
    private static final String computedStyleScript = "var isElement1 = function(node, opt_tagName) {" +
            "    return !!node && node.nodeType == 1 && (!opt_tagName || node.tagName.toUpperCase() == opt_tagName);" +
            "};" +
            "var getParentElement1 = function(node) {" +
            "    var elem = node.parentNode;" +
            "    while (elem && elem.nodeType != 1 && elem.nodeType != 9 && elem.nodeType != 11) {" +
            "        elem = elem.parentNode;" +
            "    }" +
            "    return (isElement1(elem) ? elem : null);" +
            "};" +
            "var getOwnerDocument1 = function(node) {" +
            "    if (node == null) {" +
            "        return null;" +
            "    }" +
            "    return node.nodeType == 9 ? node : (node.ownerDocument || node.document);" +
            "};" +
            "var getCascadedStyle_1 = function(elem, styleName) {" +
            "    var style = elem.currentStyle || elem.style;" +
            "    var value = style[styleName];" +
            "    if (!(value !== void 0)) {" +
            "        value = style.getPropertyValue(styleName);" +
            "    }" +
            "    if (value != 'inherit') {" +
            "        return (value !== void 0) ? value : null;" +
            "    }" +
            "    var parent = getParentElement1(elem);" +
            "    return parent ? getCascadedStyle_1(parent, styleName) : null;" +
            "};" +
            "var getComputedStyle1 = function(element, property) {" +
            "    var doc = getOwnerDocument1(element);" +
            "    if (doc.defaultView && doc.defaultView.getComputedStyle) {" +
            "        var styles = doc.defaultView.getComputedStyle(element, null);" +
            "        if (styles) {" +
            "            return styles[property] || styles.getPropertyValue(property) || '';" +
            "        }" +
            "    }" +
            "    return '';" +
            "};" +
            "var getEffectiveStyle1 = function(elem, styleName) {" +
            "    var style = getComputedStyle1(elem, styleName) || getCascadedStyle_1(elem, styleName);" +
            "    if (style === null) {" +
            "        return null;" +
            "    }" +
            "    return style;" +
            "};" +
            "var found = document.evaluate(\"%s\", document, null, XPathResult.ANY_TYP, null);" +
            "var element = found.iterateNext();" +
            "var result = '';" +
            "if (element != null) {" +
            "    result = getEffectiveStyle1(element, \"%s\")" +
            "}";

    /**
     * Converts a hyphenated name to camel case: "background-color" splits into "background" and
     * "color" and becomes "backgroundColor". Names starting with "-" are left as they are.
     * "float", "cssFloat" and "styleFloat", in any case, become "cssFloat", and null returns null.
     */
    private static String toCamelCase(String str) {
        if (str == null) return str;

        String res = str;

        if (!str.startsWith("-")) {
            String[] parts = str.split("-");

            if (parts.length > 1) {
                String omittedFirst = Arrays.stream(parts)
                        .skip(1)
                        .map(s -> WordUtils.capitalize(s))
                        .collect(Collectors.joining());

                res = parts[0] + omittedFirst;
            }
        }

        if ("float".equalsIgnoreCase(res) ||
                "cssFloat".equalsIgnoreCase(res) ||
                "styleFloat".equalsIgnoreCase(res)
        ) {
            res = "cssFloat";
        }

        return res;
    }

    private static String buildStyleScript(String selector, String prop) {
        // Both values are Java-escaped so that quotes and backslashes survive inside the
        // double-quoted strings of the script.
        String propName = StringEscapeUtils.escapeJava(toCamelCase(prop));
        String escaped = StringEscapeUtils.escapeJava(selector);

        return String.format(computedStyleScript, escaped, propName);
    }

    @Override
    protected void doExecute() {
        // Checked before any element lookup, so a non-web context fails without touching the
        // cache.
        if (!session.getContext().isWeb()) {
            throw STAppiumException.newNotImplementedException(this, session.getContext());
        }

        CacheEntry cacheEntry = findElement(getFirstParam("id"));

        String xpath = XPathTranslator.convertSelector(cacheEntry.getXpath());
        String script = buildStyleScript(xpath, getFirstParam("propertyName"));

        // The JavaScript call targets the raw cached xpath, while the converted selector is used
        // only inside the script.
        readResult(ParamKey.TEXT, controller.hybridRunJavascript(cacheEntry.getXpath(), 0, script));
    }
}
