package com.torlelin.image.agent.appium.backend.context;

/**
 * A property presented by the underlying ST element - distinct
 * from the attributes presented by the Appium server.
 */
public class ElementProperty {
  /**
   * Shared property names of the underlying element tree.
   */
  public static final ElementProperty onScreenProperty = of("onScreen");
  public static final ElementProperty hiddenProperty = of("hidden");
  public static final ElementProperty accessibilityLabelProperty = of("accessibilityLabel");
  public static final ElementProperty textProperty = of("text");
  public static final ElementProperty placeholderProperty = of("placeholder");
  /**
   * Element type property for non-instrumented iOS elements.
   */
  public static final ElementProperty xcElementTypeProperty = of("XCElementType");
  public static final ElementProperty classProperty = of("class");
  public static final ElementProperty nodeNameProperty = of("nodeName");
  /**
   * Used for the Appium "name" attribute in NativeContext.
   */
  public static final ElementProperty contentDescProperty = of("content-desc");
  public static final ElementProperty xProperty = of("x");
  public static final ElementProperty yProperty = of("y");
  public static final ElementProperty widthProperty = of("width");
  public static final ElementProperty heightProperty = of("height");
  public static final ElementProperty enabledProperty = of("enabled");
  public static final ElementProperty selectedProperty = of("selected");

  public final String name;

  ElementProperty(String name) {
    this.name = name;
  }

  public static ElementProperty of(String name) {
    return new ElementProperty(name);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ElementProperty property2 = (ElementProperty) o;

    // Names compare without regard to case, and two null names are equal.
    return name != null ? name.equalsIgnoreCase(property2.name) : property2.name == null;
  }

  @Override
  public int hashCode() {
    // The hash folds the case of each character, so names differing only in case give the same
    // hash.
    if (name == null) return 0;
    int h = 0;
    for (int i = 0; i < name.length(); i++) {
      h = 31 * h + Character.toLowerCase(Character.toUpperCase(name.charAt(i)));
    }
    return h;
  }
}
