/*
 * Stand-in for org.restlet.Component (Restlet framework, not served by Maven Central): holds the
 * HTTP servers and the default host (a Router). start() opens each server with the JDK's
 * com.sun.net.httpserver and hands every request on to the default host; stop() closes them.
 */
package org.restlet;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.restlet.data.CharacterSet;
import org.restlet.data.Encoding;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Protocol;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.representation.InputRepresentation;
import org.restlet.representation.Representation;
import org.restlet.routing.Router;
import org.restlet.routing.Template;
import org.restlet.service.LogService;

public class Component extends Restlet {
   private static final Logger LOG = Logger.getLogger( Component.class.getName() );

   /** The servers of a component: one port each. */
   public static final class Servers {
      private final List<Integer> ports = new ArrayList<Integer>();

      public void add( Protocol protocol, int port ) {
         if( protocol != Protocol.HTTP ) {
            throw new IllegalArgumentException( "Only HTTP is served, not " + protocol );
         }
         ports.add( port );
      }

      public List<Integer> getPorts() {
         return ports;
      }
   }

   private final Servers servers = new Servers();
   private final Router defaultHost;
   private final List<HttpServer> running = new ArrayList<HttpServer>();
   private ExecutorService executor;
   private LogService logService = new LogService();

   public Component() {
      super( new Context() );
      defaultHost = new Router( getContext() );
      defaultHost.setDefaultMatchingMode( Template.MODE_STARTS_WITH );
      defaultHost.setRoutingMode( Router.MODE_BEST_MATCH );
   }

   public Servers getServers() {
      return servers;
   }

   public Router getDefaultHost() {
      return defaultHost;
   }

   public void setLogService( LogService logService ) {
      this.logService = logService;
   }

   @Override
   public synchronized void start() throws Exception {
      if( isStarted() ) {
         return;
      }
      executor = Executors.newCachedThreadPool();
      try {
         for( int port : servers.getPorts() ) {
            HttpServer server = HttpServer.create( new InetSocketAddress( port ), 0 );
            server.createContext( "/", this::serve );
            server.setExecutor( executor );
            server.start();
            running.add( server );
         }
      } catch( IOException e ) {
         stop();
         throw e;
      }
      super.start();
   }

   @Override
   public synchronized void stop() throws Exception {
      for( HttpServer server : running ) {
         server.stop( 0 );
      }
      running.clear();
      if( executor != null ) {
         executor.shutdown();
         executor = null;
      }
      super.stop();
   }

   @Override
   public void handle( Request request, Response response ) {
      defaultHost.handle( request, response );
   }

   private void serve( HttpExchange exchange ) throws IOException {
      long start = System.currentTimeMillis();
      try {
         Headers in = exchange.getRequestHeaders();
         String length = in.getFirst( "Content-Length" );
         String contentType = in.getFirst( "Content-Type" );
         InputRepresentation entity = new InputRepresentation( exchange.getRequestBody(), MediaType.valueOf( contentType ),
               length == null ? Representation.UNKNOWN_SIZE : Long.parseLong( length.trim() ) );
         if( contentType != null && contentType.toLowerCase().contains( "charset=" ) ) {
            String cs = contentType.substring( contentType.toLowerCase().indexOf( "charset=" ) + 8 ).split( ";" )[0];
            entity.setCharacterSet( new CharacterSet( cs.replace( "\"", "" ).trim() ) );
         }
         List<String> codings = in.get( "Content-Encoding" );
         if( codings != null ) {
            for( String c : codings ) {
               for( String e : c.split( "," ) ) {
                  if( !e.trim().isEmpty() ) {
                     entity.getEncodings().add( Encoding.valueOf( e ) );
                  }
               }
            }
         }
         Request request = new Request( Method.valueOf( exchange.getRequestMethod() ), new Reference( exchange.getRequestURI() ),
               entity );
         request.getClientInfo().setAddress( exchange.getRemoteAddress().getAddress().getHostAddress() );
         List<String> accepted = in.get( "Accept-Encoding" );
         if( accepted != null ) {
            for( String a : accepted ) {
               request.getClientInfo().parseAcceptEncoding( a );
            }
         }
         Response response = new Response( request );
         try {
            handle( request, response );
         } catch( RuntimeException e ) {
            LOG.log( Level.WARNING, "Error while handling " + request.getMethod() + " " + request.getResourceRef(), e );
            response.setStatus( Status.SERVER_ERROR_INTERNAL );
            response.setEntity( null );
         }
         send( exchange, request, response );
         logService.log( request, response, System.currentTimeMillis() - start );
      } finally {
         exchange.close();
      }
   }

   private static void send( HttpExchange exchange, Request request, Response response ) throws IOException {
      int code = response.getStatus().getCode();
      Representation entity = response.getEntity();
      Headers out = exchange.getResponseHeaders();
      boolean noBody = entity == null || Method.HEAD.equals( request.getMethod() ) || code == HttpURLConnection.HTTP_NO_CONTENT || code == HttpURLConnection.HTTP_NOT_MODIFIED;
      if( entity != null ) {
         if( entity.getMediaType() != null ) {
            out.set( "Content-Type", entity.getMediaType().getName()
                  + ( entity.getCharacterSet() == null ? "" : "; charset=" + entity.getCharacterSet().getName() ) );
         }
         StringBuilder codings = new StringBuilder();
         for( Encoding e : entity.getEncodings() ) {
            if( !Encoding.IDENTITY.equals( e ) ) {
               codings.append( codings.length() == 0 ? "" : ", " ).append( e.getName() );
            }
         }
         if( codings.length() > 0 ) {
            out.set( "Content-Encoding", codings.toString() );
         }
      }
      if( noBody ) {
         exchange.sendResponseHeaders( code, -1 );
         return;
      }
      long size = entity.getSize();
      // 0 asks the JDK server for chunked transfer, -1 for no body at all.
      exchange.sendResponseHeaders( code, size < 0 ? 0 : ( size == 0 ? -1 : size ) );
      if( size != 0 ) {
         try( OutputStream body = exchange.getResponseBody() ) {
            entity.write( body );
         }
      }
   }
}
