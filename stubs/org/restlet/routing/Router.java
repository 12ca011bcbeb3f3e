/*
 * Stand-in for org.restlet.routing.Router (Restlet framework, not served by Maven Central): hands
 * a request on to the route that scores best (MODE_BEST_MATCH, ties go to the route attached
 * first) or to the first route that scores above zero (MODE_FIRST_MATCH); 404 when none fits.
 */
package org.restlet.routing;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.Status;
import org.restlet.resource.Finder;

public class Router extends Restlet {
   public static final int MODE_BEST_MATCH = 1;
   public static final int MODE_FIRST_MATCH = 2;

   private final List<TemplateRoute> routes = new CopyOnWriteArrayList<TemplateRoute>();
   private int defaultMatchingMode = Template.MODE_EQUALS;
   private boolean defaultMatchingQuery = false;
   private int routingMode = MODE_FIRST_MATCH;

   public Router( Context context ) {
      super( context );
   }

   public TemplateRoute attach( String pathTemplate, Restlet target ) {
      TemplateRoute route = createRoute( pathTemplate, target, getDefaultMatchingMode() );
      routes.add( route );
      return route;
   }

   protected TemplateRoute createRoute( String uriPattern, Restlet target, int matchingMode ) {
      TemplateRoute result = new TemplateRoute( this, uriPattern, target );
      result.getTemplate().setMatchingMode( matchingMode );
      result.setMatchingQuery( getDefaultMatchingQuery() );
      return result;
   }

   public int getDefaultMatchingMode() {
      return defaultMatchingMode;
   }

   public void setDefaultMatchingMode( int defaultMatchingMode ) {
      this.defaultMatchingMode = defaultMatchingMode;
   }

   public boolean getDefaultMatchingQuery() {
      return defaultMatchingQuery;
   }

   public void setRoutingMode( int routingMode ) {
      this.routingMode = routingMode;
   }

   /** Routes here are attached to restlets, not to resource classes, so no finder is ever made. */
   public void setFinderClass( Class<? extends Finder> finderClass ) {
   }

   /** The route the request goes to, or null. */
   public TemplateRoute getNext( Request request, Response response ) {
      TemplateRoute best = null;
      float bestScore = 0F;
      for( TemplateRoute route : routes ) {
         float score = route.score( request, response );
         if( score > bestScore ) {
            best = route;
            bestScore = score;
            if( routingMode == MODE_FIRST_MATCH ) {
               break;
            }
         }
      }
      return best;
   }

   @Override
   public void handle( Request request, Response response ) {
      super.handle( request, response );
      TemplateRoute next = getNext( request, response );
      if( next == null ) {
         response.setStatus( Status.CLIENT_ERROR_NOT_FOUND );
      } else {
         next.handle( request, response );
      }
   }
}
