/*
 * Stand-in for org.restlet.routing.Template (Restlet framework, not served by Maven Central): a
 * URI template such as "/session/{sessionId}/url"; each {name} stands for one path segment.
 * In MODE_EQUALS the template must match the whole text, in MODE_STARTS_WITH a beginning of it.
 */
package org.restlet.routing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Template {
   public static final int MODE_STARTS_WITH = 1;
   public static final int MODE_EQUALS = 2;

   private static final Pattern VARIABLE = Pattern.compile( "\\{([^}]+)\\}" );

   private final List<String> variableNames = new ArrayList<String>();
   private final Pattern regex;
   private int matchingMode;

   public Template( String pattern, int matchingMode ) {
      this.matchingMode = matchingMode;
      StringBuilder re = new StringBuilder();
      Matcher m = VARIABLE.matcher( pattern );
      int last = 0;
      while( m.find() ) {
         re.append( Pattern.quote( pattern.substring( last, m.start() ) ) );
         re.append( "([^/?#]+)" );
         variableNames.add( m.group( 1 ) );
         last = m.end();
      }
      re.append( Pattern.quote( pattern.substring( last ) ) );
      this.regex = Pattern.compile( re.toString() );
   }

   public void setMatchingMode( int matchingMode ) {
      this.matchingMode = matchingMode;
   }

   /** The length of the text matched by the template, or -1 when it doesn't match. */
   public int match( String text ) {
      return parse( text, null );
   }

   /** As match(), and puts the values of the variables (URL-decoded) into the map. */
   public int parse( String text, Map<String, Object> variables ) {
      Matcher m = regex.matcher( text );
      boolean ok = matchingMode == MODE_EQUALS ? m.matches() : m.lookingAt();
      if( !ok ) {
         return -1;
      }
      if( variables != null ) {
         for( int i = 0; i < variableNames.size(); i++ ) {
            variables.put( variableNames.get( i ), java.net.URLDecoder.decode( m.group( i + 1 ).replace( "+", "%2B" ),
                  java.nio.charset.StandardCharsets.UTF_8 ) );
         }
      }
      return m.end();
   }
}
