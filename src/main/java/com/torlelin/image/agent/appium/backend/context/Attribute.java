package com.torlelin.image.agent.appium.backend.context;

/**
 * An attribute presented by the Appium server - distinct from
 * the underlying ST element representation.
 */
public class Attribute {
  /**
   * Shared attributes; equality ignores case, so of("Name") equals NAME.
   */
  public static final Attribute VISIBLE = of("visible");
  public static final Attribute LABEL = of("label");
  public static final Attribute NAME = of("name");
  public static final Attribute VALUE = of("value");
  public static final Attribute TYPE = of("type");
  public static final Attribute MULTIPLE = of("multiple");

  public final String name;

  private Attribute(String name) {
    this.name = name;
  }

  public static Attribute of(String name) {
    return new Attribute(name);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Attribute attribute = (Attribute) o;

    // Names compare without regard to case, and two null names are equal.
    return name != null ? name.equalsIgnoreCase(attribute.name) : attribute.name == null;
  }

  @Override
  public int hashCode() {
    // Fold case the same way equalsIgnoreCase does, so equal names hash alike.
    return name != null
        ? name.codePoints()
            .map(cp -> Character.toLowerCase(Character.toUpperCase(cp)))
            .reduce(0, (h, cp) -> 31 * h + cp)
        : 0;
  }
}
