/*
 * Stand-in for org.restlet.data.CharacterSet (Restlet framework, not served by Maven Central):
 * the character set of a text entity, handing on to java.nio.charset.Charset.
 */
package org.restlet.data;

import java.nio.charset.Charset;

public final class CharacterSet {
   public static final CharacterSet UTF_8 = new CharacterSet( "UTF-8" );

   private final String name;

   public CharacterSet( String name ) {
      this.name = name;
   }

   public String getName() {
      return name;
   }

   public Charset toCharset() {
      return Charset.forName( name );
   }
}
