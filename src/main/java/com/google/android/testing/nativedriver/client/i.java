package com.google.android.testing.nativedriver.client;

/**
 * Class-name constants for Android's built-in views.
 */
@SuppressWarnings("javadoc")
public interface i {
  
  public static final String sK = "android.widget.EditText";
  public static final String sM = "android.widget.TextView";
  public static final String sO = "android.view.View";
  public static final String sH = "android.widget.Button";
  public static final String sL = "android.widget.RadioButton";
  public static final String sI = "android.widget.CheckBox";
  public static final String sN = "android.widget.ToggleButton";
  public static final String sJ = "android.widget.CheckedTextView";
  public static final String sP = "android.webkit.WebView";
}
