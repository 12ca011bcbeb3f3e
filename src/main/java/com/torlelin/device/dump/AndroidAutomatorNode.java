package com.torlelin.device.dump;

import com.google.gson.annotations.SerializedName;

/**
 * One node of the window hierarchy that the UI automator on an Android device returns as JSON,
 * read with Gson: the view's class, bounds ("[left,top][right,bottom]"), texts, state flags and
 * child nodes.
 */
public class AndroidAutomatorNode {
   @SerializedName("class")
   private String clazz;
   private String packageName;
   private String bounds;
   private String id;
   private String text;
   private String contentDesc;
   private String knownSuperClass;
   private int index;
   private boolean enabled;
   private boolean checkable;
   private boolean checked;
   private boolean focusable;
   private boolean focused;
   private boolean visibleToUser;
   private boolean clickable;
   private boolean longClickable;
   private boolean password;
   private boolean scrollable;
   private boolean selected;
   private AndroidAutomatorNode[] child;

   public String getClazz() {
      return clazz;
   }

   public String getPackageName() {
      return packageName;
   }

   public String getBounds() {
      return bounds;
   }

   public String getId() {
      return id;
   }

   public String getText() {
      return text;
   }

   public String getContentDesc() {
      return contentDesc;
   }

   public String getKnownSuperClass() {
      return knownSuperClass;
   }

   public int getIndex() {
      return index;
   }

   public boolean isEnabled() {
      return enabled;
   }

   public boolean isCheckable() {
      return checkable;
   }

   public boolean isChecked() {
      return checked;
   }

   public boolean isFocusable() {
      return focusable;
   }

   public boolean isFocused() {
      return focused;
   }

   public boolean isVisibleToUser() {
      return visibleToUser;
   }

   public boolean isClickable() {
      return clickable;
   }

   public boolean isLongClickable() {
      return longClickable;
   }

   public boolean isPassword() {
      return password;
   }

   public boolean isScrollable() {
      return scrollable;
   }

   public boolean isSelected() {
      return selected;
   }

   public AndroidAutomatorNode[] getChild() {
      return child;
   }
}
