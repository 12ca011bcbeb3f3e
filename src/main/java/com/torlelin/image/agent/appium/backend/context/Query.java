package com.torlelin.image.agent.appium.backend.context;

import java.util.Objects;

/**
 * A query is composed of a selector value translated into
 * a specific context.
 * It is different from a selector because it may have been
 * transformed to an xpath or css query.
 */
public class Query {
  private final SelectorType type;
  public final String name;
  public final String value;

  private Query(SelectorType type, String value) {
    this.type = type;
    this.value = value;
    // Only CSS queries are named "css"; every other type, including types passed through from a
    // selector, is named "xpath".
    this.name = type == SelectorType.CSS ? "css" : "xpath";
  }

  /**
   * For example, an xpath query "//a" gives "xpath=//a".
   */
  public String toLocatorString() {
    return name + "=" + value;
  }


  /**
   * Values are inserted as given; a value meant as a string literal is quoted with
   * XPathUtils.generateConcatForXPath first, so a quote inside it does not end the literal.
   */
  static Query formatXpath(String val, Object... formatArgs){
    return Query.xpath(String.format(val, formatArgs));
  }

  static Query xpath(String val) {
    return new Query(SelectorType.XPATH, val);
  }

  static Query css(String val) {
    return new Query(SelectorType.CSS, val);
  }

  static Query fromSelector(Selector selector) {
    return new Query(selector.type, selector.value);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Query query = (Query) o;

    // Queries are equal when their locator strings match, so two non-CSS queries with the same
    // value are equal even if their types differ.
    return Objects.equals(this.toLocatorString(), query.toLocatorString());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(this.toLocatorString());
  }
}
