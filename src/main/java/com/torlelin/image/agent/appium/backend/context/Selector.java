/*
 * Parses an Appium locator strategy string and its value into a typed selector, and rejects
 * unsupported strategies with an invalid-selector error. For xpath, the value is first compiled to
 * check its syntax and then stripped of an optional "xpath=" prefix.
 */
package com.torlelin.image.agent.appium.backend.context;

import com.torlelin.image.agent.appium.backend.errors.STAppiumException;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

/**
 * A selector received from the Appium server: a locator strategy
 * and its value.
 */
public class Selector {
  /**
   * A single compiler shared by all selectors, used only to check syntax.
   */
  private final static XPath xpath = XPathFactory.newInstance().newXPath();

  public final SelectorType type;
  public final String value;
  private boolean dirty;

  private Selector(SelectorType strategy, String val) {
    type = strategy;
    // Only xpath values lose a prefix; every other strategy keeps the value as given.
    value = (strategy == SelectorType.XPATH) ? stripXpathPrefix(val) : val;
  }

  private static String stripXpathPrefix(String path) {
    if(path == null)
      return null;

    int index = path.indexOf("=");

    if (index < 0)
      return path;

    String key = path.substring(0,index).trim();

    // Only the text before the first '=' is tested, trimmed and case-blind: "XPath =//a" becomes
    // "//a", while "//a[@b='c']" has the key "//a[@b" and is returned unchanged.
    return "xpath".equalsIgnoreCase(key)? path.substring(index+1) : path;
  }

  private static void validateXpath(String strategy, String xpathStr) {
    try {
      xpath.compile(xpathStr);
    } catch (XPathExpressionException e) {
      // A compile failure is reported as an invalid selector naming the strategy and the
      // expression.
      throw STAppiumException.newInvalidSelectorException(strategy, xpathStr);
    }
  }

  @Override
  public String toString() {
    return type + "='" + value + "'";
  }

  public static Selector of(String strategy, String value) {
    // Strategy names must match exactly in lowercase; a null strategy makes the string switch
    // throw NullPointerException.
    switch (strategy) {
      case "tag name":
        return new Selector(SelectorType.TAG_NAME, value);
      case "class name":
        return new Selector(SelectorType.CLASS_NAME, value);
      case "name":
        return new Selector(SelectorType.NAME, value);
      case "partial link text":
        return new Selector(SelectorType.PARTIAL_LINK_TEXT, value);
      case "link text":
        return new Selector(SelectorType.LINK_TEXT, value);
      case "xpath":
        // Validation sees the value before the constructor strips the prefix.
        validateXpath(strategy, value);
        return new Selector(SelectorType.XPATH, value);
      case "css selector":
        throw STAppiumException.newInvalidSelectorException(strategy);
      case "accessibility id":
        return new Selector(SelectorType.ACCESSIBILITY_ID, value);
      case "id":
        return new Selector(SelectorType.ID, value);
      case "-android uiautomator":
        throw STAppiumException.newInvalidSelectorException(strategy);
      case "-ios uiautomation":
        throw STAppiumException.newInvalidSelectorException(strategy);
      default:
        throw STAppiumException.newInvalidSelectorException(strategy);
    }
  }
}
