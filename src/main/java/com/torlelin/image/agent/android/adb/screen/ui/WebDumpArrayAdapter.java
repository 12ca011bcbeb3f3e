/*
 * Reads a WebDumpElement array that may appear either as a JSON array or as a string holding the
 * array's JSON, and writes arrays through Gson's delegate adapter. It first reads the value as a
 * JsonElement tree, then either converts that tree or parses the string again with a new reader.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringReader;

class WebDumpArrayAdapter extends TypeAdapter<WebDumpElement[]>
{
   final TypeAdapter delegate;
   final TypeAdapter jsonAdapter;
   final WebDumpArrayAdapterFactory factory;

   WebDumpArrayAdapter(WebDumpArrayAdapterFactory factory, TypeAdapter delegate, TypeAdapter jsonAdapter)
   {
      this.factory = factory;
      this.delegate = delegate;
      this.jsonAdapter = jsonAdapter;
   }

   public void writeElements(JsonWriter writer, WebDumpElement[] frames) throws IOException
   {
      this.delegate.write(writer, frames);
   }

   public WebDumpElement[] readElements(JsonReader reader) throws IOException
   {
      JsonElement element = (JsonElement) this.jsonAdapter.read(reader);
      // An array tree is converted directly, without reparsing.
      if (element.isJsonArray())
      {
         return (WebDumpElement[]) this.delegate.fromJsonTree(element);
      }
      // children may arrive as a JSON string holding the array
      String innerJson = element.getAsString();
      // Any non-array value is taken as text, and a JSON object makes the getAsString call above
      // throw.
      JsonReader innerJsonReader = new JsonReader(new StringReader(innerJson));
      return (WebDumpElement[]) this.delegate.read(innerJsonReader);
   }

   @Override
   public WebDumpElement[] read(JsonReader reader) throws IOException
   {
      return readElements(reader);
   }

   @Override
   public void write(JsonWriter writer, WebDumpElement[] value) throws IOException
   {
      writeElements(writer, value);
   }
};
