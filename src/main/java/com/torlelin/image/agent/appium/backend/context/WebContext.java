/*
 * Resolves selectors for the web context without an OS flag, producing xpath queries against web
 * node attributes, with node name as the root property.
 */
package com.torlelin.image.agent.appium.backend.context;

import com.torlelin.imagestudio.model.XPathUtils;

public class WebContext extends AppContext implements ElementQueryStrategy {
  WebContext(AppType appType) {
    super(appType);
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
        // A regex match with the inline (?i) flag makes the tag comparison ignore case; the value
        // goes unquoted inside the regex literal.
        return Query.formatXpath("//*[cmd:matches(@nodeName,'(?i)%s')]", val);
      case NAME:
        // Unlike in the mobile web context, a name here matches text rather than
        // accessibilityLabel.
        return Query.formatXpath("//*[@propName=%s or @text=%s or @content-desc=%s]", XPathUtils.generateConcatForXPath(val), XPathUtils.generateConcatForXPath(val), XPathUtils.generateConcatForXPath(val));
      case LINK_TEXT:
        return Query.formatXpath("//*[@text=%s]", XPathUtils.generateConcatForXPath(val));
      case PARTIAL_LINK_TEXT:
        return Query.formatXpath("//*[contains(@text,%s)]", XPathUtils.generateConcatForXPath(val));
      case CSS:
        return Query.css(String.format("'%s'", val));
      case XPATH:
        // convertPath with true, the counterpart of the false passed by NativeContext.
        return Query.xpath(XPathTranslator.convertPath(true, selector.value));
    }

    return Query.fromSelector(selector);
  }

  @Override
  public AppContext copy() {
    // Returns the shared web constant, so a copy is the same object as AppContext.web.
    return AppContext.web;
  }

  @Override
  public Object clone() {
    return copy();
  }
}
