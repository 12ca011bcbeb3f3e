package com.torlelin.device.adb.chrome;

/**
 * The answer of the browser debugging protocol to a Runtime.evaluate request, as Gson reads it:
 * {"id": n, "result": {"result": {"type", "value", "description"}, "wasThrown": b}}.
 */
public class Message {
   private int id;
   private Result result;

   public Result getResult() {
      return result;
   }

   public static class Result {
      private RemoteObject result;
      private boolean wasThrown;

      public RemoteObject getResult() {
         return result;
      }

      public boolean isWasThrown() {
         return wasThrown;
      }
   }

   /**
    * The evaluated value; value holds strings, numbers and booleans as text.
    */
   public static class RemoteObject {
      private String type;
      private String value;
      private String description;

      public String getValue() {
         return value;
      }

      public String getDescription() {
         return description;
      }
   }
}
