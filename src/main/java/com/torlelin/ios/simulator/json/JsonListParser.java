package com.torlelin.ios.simulator.json;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Reads one section of the output of "xcrun simctl list -j" into objects of the given type:
 * devices (listed under their runtime's name), runtimes or device types.
 */
public class JsonListParser {
   private static final Gson gson = new Gson();

   /** An empty list when the output isn't JSON or lacks the section. */
   public static <T> List<T> parseList( String json, Class<T> type ) {
      List<T> list = new ArrayList<>();
      JsonElement root;
      try {
         root = JsonParser.parseString( json == null ? "" : json );
      } catch ( RuntimeException e ) {
         return list;
      }
      if ( !root.isJsonObject() ) {
         return list;
      }
      JsonObject sections = root.getAsJsonObject();
      if ( type == ParsedSimInfo.class ) {
         JsonElement devices = sections.get( "devices" );
         if ( devices != null && devices.isJsonObject() ) {
            for ( Map.Entry<String, JsonElement> runtime : devices.getAsJsonObject().entrySet() ) {
               for ( JsonElement device : runtime.getValue().getAsJsonArray() ) {
                  ParsedSimInfo info = gson.fromJson( device, ParsedSimInfo.class );
                  info.runtimeIdentifier = runtime.getKey();
                  list.add( type.cast( info ) );
               }
            }
         }
         return list;
      }
      JsonElement section = sections.get( type == ParsedSimRuntime.class ? "runtimes" : "devicetypes" );
      if ( section != null && section.isJsonArray() ) {
         for ( JsonElement item : section.getAsJsonArray() ) {
            list.add( gson.fromJson( item, type ) );
         }
      }
      return list;
   }
}
