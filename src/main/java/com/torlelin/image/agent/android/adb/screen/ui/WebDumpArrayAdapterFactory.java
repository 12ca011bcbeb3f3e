/*
 * Supplies WebDumpArrayAdapter to Gson for WebDumpElement arrays and declines every other type by
 * returning null.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

class WebDumpArrayAdapterFactory implements TypeAdapterFactory
{
   @Override
   public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type)
   {
      if (!WebDumpElement[].class.isAssignableFrom(type.getRawType()))
         return null;
      // getDelegateAdapter skips this factory, so the delegate is the adapter Gson would otherwise
      // use and the lookup does not recurse into create.
      TypeAdapter<WebDumpElement[]> delegate = gson.getDelegateAdapter(this, TypeToken.get(WebDumpElement[].class));
      TypeAdapter<JsonElement> jsonAdapter = gson.getAdapter(JsonElement.class);
      // nullSafe lets a JSON null become null without reaching readElements.
      return (TypeAdapter<T>) new WebDumpArrayAdapter(this, delegate, jsonAdapter).nullSafe();
   }

}
