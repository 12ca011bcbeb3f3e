/*
 * Translates Appium selectors and attributes into xpath or css queries and element properties for
 * a native app, with choices that depend on both the android flag and the instrumented type. The
 * constructor fixes the type property and the attribute map once, and toProperty, rootProperty and
 * toQuery read them afterwards.
 */
package com.torlelin.image.agent.appium.backend.context;

import com.google.common.collect.ImmutableMap;
import com.torlelin.imagestudio.model.XPathUtils;

import java.util.Map;
import java.util.Optional;

/**
 * Android and iOS-specific representation of the native mobile app context,
 * which includes attribute and query mappings based on OS and instrumentation.
 */
class MobileNativeContext extends FlaggedAppContext implements ElementQueryStrategy {
  /**
   * Maps attributes to properties; NAME appears only for instrumented contexts.
   */
  private final Map<Attribute, ElementProperty> propertyMap;
  private final ElementProperty typeProperty;

  MobileNativeContext(AppType appType, boolean android) {
    super(appType, android);
    // non-instrumented iOS elements expose their type as XCElementType
    typeProperty = (android || isInstrumented()) ? ElementProperty.classProperty : ElementProperty.xcElementTypeProperty;

    // Entries common to every native variant; the ImmutableMap cannot be changed after
    // construction.
    Map<Attribute, ElementProperty> map = new ImmutableMap.Builder<Attribute, ElementProperty>()
        .put(Attribute.VISIBLE, ElementProperty.onScreenProperty)
        .put(Attribute.LABEL, ElementProperty.accessibilityLabelProperty)
        .put(Attribute.TYPE, typeProperty)
        .build();

    if(isInstrumented()) {
      propertyMap =  new ImmutableMap.Builder<Attribute, ElementProperty>()
          .putAll(map)
          .put(Attribute.NAME, ElementProperty.textProperty)
          .build();
    } else {
      propertyMap = map;
    }
  }

  @Override
  public ElementProperty toProperty(Attribute attribute) {
    // Keys are matched by name ignoring case, so Attribute.of("Label") yields
    // accessibilityLabelProperty, while an unmapped attribute such as "enabled" falls back to a
    // property of the same name.
    Optional<Map.Entry<Attribute, ElementProperty>> propertyEntryOpt = propertyMap
        .entrySet()
        .stream()
        .filter((entry) -> entry.getKey().name.equalsIgnoreCase(attribute.name))
        .findFirst();

    return propertyEntryOpt.isPresent()? propertyEntryOpt.get().getValue() : ElementProperty.of(attribute.name);
  }

  @Override
  public ElementProperty rootProperty() {
    return typeProperty;
  }

  @Override
  public Query toQuery(Selector selector) {
    String val = selector.value;
    switch (selector.type) {
      case ID:
        // generateConcatForXPath turns the value into an xpath string expression, and the same
        // expression is tested against both accessibilityLabel and placeholder.
        return Query.formatXpath("//*[@accessibilityLabel=%s or @placeholder=%s]", XPathUtils.generateConcatForXPath(val), XPathUtils.generateConcatForXPath(val));
      case ACCESSIBILITY_ID:
        return Query.formatXpath("//*[@accessibilityLabel=%s]", XPathUtils.generateConcatForXPath(val));
      case CLASS_NAME:
        // On iOS a class name may match either the class or the XCElementType attribute, mirroring
        // the type property chosen in the constructor.
        return android ? Query.formatXpath("//*[@class=%s]", XPathUtils.generateConcatForXPath(val)) :
            Query.formatXpath("//*[@class=%s or @XCElementType=%s]", XPathUtils.generateConcatForXPath(val), XPathUtils.generateConcatForXPath(val));
      case TAG_NAME:
        return Query.formatXpath("//*[@class=%s]", XPathUtils.generateConcatForXPath(val));
      case NAME:
        // Instrumented apps compare against text, the others against name; content-desc is checked
        // in both.
        return isInstrumented() ?
            Query.formatXpath("//*[@text=%s or @content-desc=%s]", XPathUtils.generateConcatForXPath(val), XPathUtils.generateConcatForXPath(val)) :
            Query.formatXpath("//*[@name=%s or @content-desc=%s]", XPathUtils.generateConcatForXPath(val), XPathUtils.generateConcatForXPath(val));
      case LINK_TEXT:
        return Query.formatXpath("//*[@text=%s]", XPathUtils.generateConcatForXPath(val));
      case PARTIAL_LINK_TEXT:
        return Query.formatXpath("//*[contains(@text,%s)]", XPathUtils.generateConcatForXPath(val));
      case CSS:
        return Query.css(String.format("'%s'", val));
      case XPATH:
        // Translation receives the OS and instrumentation flags, with the third argument false
        // where the mobile web context passes true.
        return Query.xpath(XPathTranslator.convertWithAttributes(android, isInstrumented(), false, selector.value));
    }

    // Reached for strategies without a case here, such as ANDROID_UIAUTOMATOR; the raw value
    // passes through, and Query labels it xpath because it is not CSS.
    return Query.fromSelector(selector);
  }

  @Override
  public AppContext copy() {
    return new MobileNativeContext(appType, android);
  }

  @Override
  public Object clone() {
    return copy();
  }
}
