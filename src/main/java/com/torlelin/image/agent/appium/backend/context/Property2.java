package com.torlelin.image.agent.appium.backend.context;

/**
 * A property presented by the underlying ST element - distinct
 * from the attributes presented by the Appium server.
 */
public class Property2 {
  /**
   * Shared property names of the underlying element tree.
   */
  public static final Property2 onScreenProperty = of("onScreen");
  public static final Property2 hiddenProperty = of("hidden");
  public static final Property2 accessibilityLabelProperty = of("accessibilityLabel");
  public static final Property2 textProperty = of("text");
  public static final Property2 placeholderProperty = of("placeholder");
  /**
   * Element type property for non-instrumented iOS elements.
   */
  public static final Property2 xcElementTypeProperty = of("XCElementType");
  public static final Property2 classProperty = of("class");
  public static final Property2 nodeNameProperty = of("nodeName");
  /**
   * Used for the Appium "name" attribute in NativeContext.
   */
  public static final Property2 contentDescProperty = of("content-desc");
  public static final Property2 xProperty = of("x");
  public static final Property2 yProperty = of("y");
  public static final Property2 widthProperty = of("width");
  public static final Property2 heightProperty = of("height");
  public static final Property2 enabledProperty = of("enabled");
  public static final Property2 selectedProperty = of("selected");

  public final String name;

  Property2(String name) {
    this.name = name;
  }

  public static Property2 of(String name) {
    return new Property2(name);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Property2 property2 = (Property2) o;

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
