package com.google.android.testing.nativedriver.client;

/**
 * Class-name constants for Android's built-in views.
 */
@SuppressWarnings("javadoc")
public interface ClassNames {
  
  public static final String EDIT_TEXT = "android.widget.EditText";
  public static final String TEXT_VIEW = "android.widget.TextView";
  public static final String VIEW = "android.view.View";
  public static final String BUTTON = "android.widget.Button";
  public static final String RADIO_BUTTON = "android.widget.RadioButton";
  public static final String CHECK_BOX = "android.widget.CheckBox";
  public static final String TOGGLE_BUTTON = "android.widget.ToggleButton";
  public static final String CHECKED_TEXT_VIEW = "android.widget.CheckedTextView";
  public static final String WEB_VIEW = "android.webkit.WebView";
}
