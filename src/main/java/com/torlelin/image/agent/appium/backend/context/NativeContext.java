/*
 * Resolves selectors and attributes for native apps without an android flag, producing xpath
 * queries over the class, resource-id, id, text and content-desc attributes.
 */
package com.torlelin.image.agent.appium.backend.context;

import com.torlelin.imagestudio.model.XPathUtils;

public class NativeContext extends AppContext implements ElementQueryStrategy {
  NativeContext(AppType appType) {
    super(appType);
  }

  @Override
  public AppContext copy() {
    // A fresh instance with the same type, unlike WebContext.copy, which returns the shared
    // constant.
    return new NativeContext(appType);
  }

  @Override
  public ElementProperty toProperty(Attribute attribute) {
    // Attribute equality ignores case, so "Name" or "NAME" maps to content-desc; every other
    // attribute becomes a property of its own name.
    return Attribute.NAME.equals(attribute) ? ElementProperty.contentDescProperty : ElementProperty.of(attribute.name);
  }

  @Override
  public ElementProperty rootProperty() {
    return ElementProperty.classProperty;
  }

  @Override
  public Query toQuery(Selector selector) {
    String val = selector.value;
    switch (selector.type) {
      case ID:
        // An id may match either resource-id or id.
        return Query.formatXpath("//*[@resource-id=%s or @id=%s]", XPathUtils.generateConcatForXPath(val), XPathUtils.generateConcatForXPath(val));
      case ACCESSIBILITY_ID:
        return Query.formatXpath("//*[@content-desc=%s]", XPathUtils.generateConcatForXPath(val));
      case CLASS_NAME:
        return Query.formatXpath("//*[@class=%s]", XPathUtils.generateConcatForXPath(val));
      case TAG_NAME:
        return Query.formatXpath("//*[@class=%s]", XPathUtils.generateConcatForXPath(val));
      case NAME:
        return Query.formatXpath("//*[@text=%s or @content-desc=%s]", XPathUtils.generateConcatForXPath(val), XPathUtils.generateConcatForXPath(val));
      case LINK_TEXT:
        return Query.formatXpath("//*[@text=%s]", XPathUtils.generateConcatForXPath(val));
      case PARTIAL_LINK_TEXT:
        return Query.formatXpath("//*[contains(@text,%s)]", XPathUtils.generateConcatForXPath(val));
      case CSS:
        return Query.css(String.format("'%s'", val));
      case XPATH:
        // Uses convertPath with false and passes no OS or instrumentation flags, since this
        // context carries neither.
        return Query.xpath(XPathTranslator.convertPath(false, selector.value));
    }

    return Query.fromSelector(selector);
  }

  @Override
  public Object clone() {
    return copy();
  }
}
