/*
 * Holds one node of a web page dump as parsed from JSON, with its nested nodes in c, and decides
 * whether a node carries enough data to be kept. deserialize accepts either one object or an array
 * whose first item is the root. It picks a plain Gson or one with WebDumpArrayAdapterFactory,
 * depending on how the root's children are encoded.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.util.Map;

public class WebDumpElement
{
   public static final String ChildrenFieldName = "c";
   public String id;
   public String name;
   public String cN;
   public String nN;
   public String type;
   public String tagName;
   public String placeholder;
   public String elementType;
   public String alt;
   public String disabled;
   public int cols = -1;
   public int rows = -1;
   public String column_names = null;
   public double SpanRect1Left = 0;
   public double SpanRect1Top = 0;
   public double SpanRect1Width = 0;
   public double SpanRect1Height = 0;
   public int scrollLeft = 0;
   public int scrollTop = 0;
   /**
    * Coordinates default to -1. WebDumpFetcher adds parent offsets to x and y and uses the root's
    * x, y, w and h as the viewport.
    */
   public double y = -1;
   public double x = -1;
   public double w = -1;
   public double h = -1;
   public String text = null;
   public String img = null;
   public String anchor = null;
   public String parentIframeId = null;
   public String parentIframeName = null;
   public String focused = null;
   public String value = null;
   public double zoom = 1;
   public double devicePixelRatio = -1;
   public String hid = null;
   public int index = -1;
   public String selected = null;
   public String xpath = null;
   public String checked = null;
   public float __s4un__ = -1;
   /**
    * Starts as an empty array, so getChildren gives an empty array rather than null when the JSON
    * has no c key, since Gson builds the object through the no-argument constructor.
    */
   private WebDumpElement c[] = new WebDumpElement[0];
   public Map<String, String> additionalAttributes;

   private boolean hasValue(String string)
   {
      return string != null && !string.isEmpty();
   }

   /**
    * True when any of eleven string fields is non-null and non-empty; nN, tagName, type, xpath and
    * the numeric fields are not consulted.
    */
   public boolean isInteresting()
   {
        return hasValue(id) || hasValue(name) || hasValue(cN) || hasValue(text) || hasValue(img) || hasValue(anchor)
                || hasValue(value) || hasValue(placeholder) || hasValue(alt) || hasValue(elementType) || hasValue(hid);
   }
   
   public static WebDumpElement deserialize(String str)
   {
      GsonBuilder builder = new GsonBuilder();
      JsonReader red = new JsonReader(new StringReader(str));
      JsonElement x = new JsonParser().parse(red);
      // For an array, only the first item is used, and an empty array makes get(0) throw.
      JsonObject obj = x.isJsonArray() ? x.getAsJsonArray().get(0).getAsJsonObject() : x.getAsJsonObject();
      JsonElement first = obj.get(ChildrenFieldName);
      // When the root's c is a real JSON array, the plain Gson path is taken; otherwise the
      // factory is registered so that a string-encoded c is parsed by WebDumpArrayAdapter.
      if(first != null && first.isJsonArray())
      {
         return new Gson().fromJson(obj,WebDumpElement.class);
      }
      else
         builder.registerTypeAdapterFactory(new WebDumpArrayAdapterFactory());
      
      return builder.create().fromJson(obj, WebDumpElement.class);
   }

   public WebDumpElement[] getChildren()
   {
      return c;
   }
}
