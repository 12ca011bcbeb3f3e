/*
 * Stand-in for com.xuggle.xuggler.IError (Xuggler is not served): the error a reader returns
 * once its input is used up or unreadable. Callers only test whether there is one, so its text
 * isn't kept.
 */
package com.xuggle.xuggler;

public class IError {
   public IError( String description ) {
   }
}
