/*
 * Stand-in for com.xuggle.xuggler.IError (Xuggler is not served): the error a reader returns
 * once its input is used up or unreadable.
 */
package com.xuggle.xuggler;

public class IError {
   private final String description;

   public IError( String description ) {
      this.description = description;
   }

   @Override
   public String toString() {
      return description;
   }
}
