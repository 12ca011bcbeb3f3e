/*
 * Stand-in for org.restlet.routing.TemplateRoute (Restlet framework, not served by Maven Central):
 * one route of a Router; it scores how well a request's remaining URI fits its template and, when
 * chosen, puts the template variables into the request attributes and hands on to the next restlet.
 */
package org.restlet.routing;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.Reference;

public class TemplateRoute extends Restlet {
   private final Template template;
   private final Restlet next;
   private boolean matchingQuery;

   public TemplateRoute( Restlet next ) {
      this( null, (Template) null, next );
   }

   public TemplateRoute( Router router, String uriTemplate, Restlet next ) {
      this( router, new Template( uriTemplate, router == null ? Template.MODE_EQUALS : router.getDefaultMatchingMode() ), next );
   }

   public TemplateRoute( Router router, Template template, Restlet next ) {
      super( router == null ? null : router.getContext() );
      this.template = template;
      this.next = next;
      this.matchingQuery = router != null && router.getDefaultMatchingQuery();
   }

   public Template getTemplate() {
      return template;
   }

   public Restlet getNext() {
      return next;
   }

   public void setMatchingQuery( boolean matchingQuery ) {
      this.matchingQuery = matchingQuery;
   }

   private String remaining( Request request ) {
      return request.getResourceRef().getRemainingPart( matchingQuery );
   }

   /**
    * 0 when the template doesn't fit, 1 when it takes the whole remaining URI, else the part of
    * the remaining URI that it takes (more than 0).
    */
   public float score( Request request, Response response ) {
      if( template == null ) {
         return 1F;
      }
      String rest = remaining( request );
      int matched = template.match( rest );
      if( matched < 0 ) {
         return 0F;
      }
      if( matched >= rest.length() ) {
         return 1F;
      }
      return Math.max( 0.001F, (float) matched / rest.length() );
   }

   @Override
   public void handle( Request request, Response response ) {
      super.handle( request, response );
      Reference ref = request.getResourceRef();
      String oldBase = ref.getBaseRef();
      if( template != null ) {
         int matched = template.parse( remaining( request ), request.getAttributes() );
         if( matched > 0 ) {
            ref.setBaseRef( oldBase + ref.getRemainingPart( false ).substring( 0, Math.min( matched, ref.getRemainingPart( false ).length() ) ) );
         }
      }
      try {
         next.handle( request, response );
      } finally {
         ref.setBaseRef( oldBase );
      }
   }
}
