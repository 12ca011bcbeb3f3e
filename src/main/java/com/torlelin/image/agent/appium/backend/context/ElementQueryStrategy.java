package com.torlelin.image.agent.appium.backend.context;

/**
 * Strategy to construct queries from selectors based on the
 * app context. Associated with a specific property representing
 * the context root.
 */
interface ElementQueryStrategy {
  /**
   * Translates an Appium locator into a query for this context's element tree.
   */
  Query toQuery(Selector selector);

  /**
   * By default the Appium attribute name is used unchanged as the property name.
   */
  default ElementProperty toProperty(Attribute attribute) {
    return ElementProperty.of(attribute.name);
  }

  ElementProperty rootProperty();
}
