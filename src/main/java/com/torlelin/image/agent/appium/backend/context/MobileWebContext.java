/*
 * Translates Appium selectors into queries for a web view, keeping the android flag from
 * FlaggedAppContext to steer xpath translation; element roots are identified by node name.
 */
package com.torlelin.image.agent.appium.backend.context;

import com.torlelin.imagestudio.model.XPathUtils;

/**
 * Android and iOS-specific representation of the web app context;
 * the android flag is only used for xpath translation.
 */
class MobileWebContext extends FlaggedAppContext implements ElementQueryStrategy {
  MobileWebContext(AppType appType, boolean android) {
    super(appType, android);
  }

  @Override
  public ElementProperty rootProperty() {
    return ElementProperty.nodeNameProperty;
  }

  @Override
  public Query toQuery(Selector selector) {
    String val = selector.value;
    switch (selector.type) {
      case ID:
        return Query.formatXpath("//*[@id=%s]", XPathUtils.generateConcatForXPath(val));
      case ACCESSIBILITY_ID:
        return Query.formatXpath("//*[@content-desc=%s]", XPathUtils.generateConcatForXPath(val));
      case CLASS_NAME:
        return Query.formatXpath("//*[@class=%s]", XPathUtils.generateConcatForXPath(val));
      case TAG_NAME:
        // The tag goes unquoted inside a regex with the inline (?i) flag, so tag names match
        // nodeName regardless of case, e.g. "div" matches DIV.
        return Query.formatXpath("//*[cmd:matches(@nodeName,'(?i)%s')]", val);
      case NAME:
        // A name may match propName, accessibilityLabel or content-desc.
        return Query.formatXpath("//*[@propName=%s or @accessibilityLabel=%s or @content-desc=%s]", XPathUtils.generateConcatForXPath(val), XPathUtils.generateConcatForXPath(val), XPathUtils.generateConcatForXPath(val));
      case LINK_TEXT:
        return Query.formatXpath("//*[@text=%s]", XPathUtils.generateConcatForXPath(val));
      case PARTIAL_LINK_TEXT:
        return Query.formatXpath("//*[contains(@text,%s)]", XPathUtils.generateConcatForXPath(val));
      case CSS:
        return Query.css(String.format("'%s'", val));
      case XPATH:
        // The third flag is true here, unlike in the native contexts.
        return Query.xpath(XPathTranslator.convertWithAttributes(android, isInstrumented(), true, selector.value));
    }

    return Query.fromSelector(selector);
  }

  @Override
  public AppContext copy() {
    // Builds a new web context through the factory and keeps the android flag; the type is always
    // WEB.
    return AppContext.createWeb(android);
  }

  @Override
  public Object clone() {
    return copy();
  }
}
