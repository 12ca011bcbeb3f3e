package com.torlelin.utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The JSON envelope a web view returns for a script run: "succeed" (boolean), "errorMessage",
 * "result" (the value the script left in the result variable), "resultType" (its JavaScript type)
 * and "consoleLog" (what the script logged).
 */
public class JSResult {
   private final boolean succeed;
   private final String message;
   private final JsonElement result;
   private final String resultType;
   private final String consoleLog;

   private JSResult( JsonObject json ) {
      succeed = json.has( "succeed" ) && !json.get( "succeed" ).isJsonNull() && json.get( "succeed" ).getAsBoolean();
      message = asString( json.get( "errorMessage" ) );
      result = json.get( "result" );
      resultType = asString( json.get( "resultType" ) );
      consoleLog = asString( json.get( "consoleLog" ) );
   }

   /**
    * Parses the envelope; throws when the text is not a JSON object.
    */
   public static JSResult createJSResult( String json ) {
      return new JSResult( JsonParser.parseString( json ).getAsJsonObject() );
   }

   /**
    * The result of a reply as text. A reply that is not a JSON envelope is returned as it is.
    */
   public static String extractResult( String json ) {
      JsonElement parsed;
      try {
         parsed = JsonParser.parseString( json );
      } catch ( RuntimeException e ) {
         return json;
      }
      if ( parsed == null || !parsed.isJsonObject() ) {
         return json;
      }
      return new JSResult( parsed.getAsJsonObject() ).getResult();
   }

   public boolean isSucceed() {
      return succeed;
   }

   public String getMessage() {
      return message;
   }

   /**
    * The result as text: a string as it is, any other value as its JSON.
    */
   public String getResult() {
      return asString( result );
   }

   /**
    * The result as Java values: maps, lists, strings, booleans, and numbers as Double.
    */
   public Object getResultObject() {
      return result == null || result.isJsonNull() ? null : new Gson().fromJson( result, Object.class );
   }

   public String getResultType() {
      return resultType;
   }

   public String getConsoleLog() {
      return consoleLog;
   }

   private static String asString( JsonElement e ) {
      if ( e == null || e.isJsonNull() ) {
         return null;
      }
      return e.isJsonPrimitive() ? e.getAsString() : e.toString();
   }
}
