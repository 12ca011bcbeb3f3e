/*
 * Lists the three filter kinds, each with the label that toString returns in place of the constant
 * name.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

enum FilterType
   {
   XPath ("XPath Filter"),
   Text  ("Free Text Filter"),
   Regex ("Regular Expression Filter");

   final String _displayText;
   
   FilterType (String text)
      {
      _displayText = text;
      }

   @Override
   public String toString ()
      {
      return _displayText;
      }
   }
