// Stand-in for the JIRA REST Java client 1.x (not served by Maven Central): the issue calls, made on the server through the Jersey 1 client.
package com.atlassian.jira.rest.client.internal.jersey;

import com.atlassian.jira.rest.client.GetCreateIssueMetadataOptions;
import com.atlassian.jira.rest.client.IssueRestClient;
import com.atlassian.jira.rest.client.MetadataRestClient;
import com.atlassian.jira.rest.client.ProgressMonitor;
import com.atlassian.jira.rest.client.SessionRestClient;
import com.atlassian.jira.rest.client.domain.BasicIssue;
import com.atlassian.jira.rest.client.domain.CimProject;
import com.atlassian.jira.rest.client.domain.Comment;
import com.atlassian.jira.rest.client.domain.Issue;
import com.atlassian.jira.rest.client.domain.input.IssueInput;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.client.apache.ApacheHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

public class JerseyIssueRestClient extends AbstractJerseyRestClient implements IssueRestClient {
   public JerseyIssueRestClient( URI baseUri, ApacheHttpClient client, SessionRestClient sessionClient, MetadataRestClient metadataClient ) {
      super( baseUri, client );
   }

   @Override
   public Iterable<CimProject> getCreateIssueMetadata( GetCreateIssueMetadataOptions options, ProgressMonitor progressMonitor ) {
      UriBuilder uri = UriBuilder.fromUri( baseUri ).path( "issue/createmeta" );
      if ( options != null && options.expand != null ) {
         uri.queryParam( "expand", options.expand );
      }
      JSONObject json = new JSONObject( bodyOf( client.resource( uri.build() ).accept( MediaType.APPLICATION_JSON_TYPE ).get( ClientResponse.class ) ) );
      List<CimProject> projects = new ArrayList<>();
      JSONArray array = json.optJSONArray( "projects" );
      for ( int i = 0; array != null && i < array.length(); i++ ) {
         projects.add( CimProject.parse( array.getJSONObject( i ) ) );
      }
      return projects;
   }

   @Override
   public BasicIssue createIssue( IssueInput issue, ProgressMonitor progressMonitor ) {
      ClientResponse response = client.resource( UriBuilder.fromUri( baseUri ).path( "issue" ).build() )
            .type( MediaType.APPLICATION_JSON_TYPE ).accept( MediaType.APPLICATION_JSON_TYPE )
            .post( ClientResponse.class, issue.toJson().toString() );
      JSONObject json = new JSONObject( bodyOf( response ) );
      return new BasicIssue( URI.create( json.getString( "self" ) ), json.getString( "key" ), json.optLong( "id" ) );
   }

   @Override
   public Issue getIssue( String issueKey, ProgressMonitor progressMonitor ) {
      URI issueUri = UriBuilder.fromUri( baseUri ).path( "issue" ).path( issueKey ).build();
      JSONObject json = new JSONObject( bodyOf( client.resource( issueUri ).accept( MediaType.APPLICATION_JSON_TYPE ).get( ClientResponse.class ) ) );
      JSONObject fields = json.optJSONObject( "fields" );
      return new Issue( URI.create( json.getString( "self" ) ), json.getString( "key" ), json.optLong( "id" ),
            fields == null ? null : fields.optString( "summary", null ),
            UriBuilder.fromUri( issueUri ).path( "attachments" ).build(), UriBuilder.fromUri( issueUri ).path( "comment" ).build() );
   }

   @Override
   public void addAttachment( ProgressMonitor progressMonitor, URI attachmentsUri, InputStream in, String filename ) {
      String boundary = "----" + UUID.randomUUID().toString().replace( "-", "" );
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      try {
         body.write( ( "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + filename.replace( "\"", "_" )
               + "\"\r\nContent-Type: application/octet-stream\r\n\r\n" ).getBytes( StandardCharsets.UTF_8 ) );
         byte[] buffer = new byte[16384];
         int n;
         while ( ( n = in.read( buffer ) ) >= 0 ) {
            body.write( buffer, 0, n );
         }
         body.write( ( "\r\n--" + boundary + "--\r\n" ).getBytes( StandardCharsets.UTF_8 ) );
      } catch ( IOException e ) {
         throw new RuntimeException( "Cannot read attachment " + filename, e );
      }
      WebResource.Builder request = client.resource( attachmentsUri ).header( "X-Atlassian-Token", "nocheck" )
            .type( "multipart/form-data; boundary=" + boundary );
      bodyOf( request.post( ClientResponse.class, body.toByteArray() ) );
   }

   @Override
   public void addComment( ProgressMonitor progressMonitor, URI commentsUri, Comment comment ) {
      JSONObject json = new JSONObject().put( "body", comment.getBody() );
      bodyOf( client.resource( commentsUri ).type( MediaType.APPLICATION_JSON_TYPE ).accept( MediaType.APPLICATION_JSON_TYPE )
            .post( ClientResponse.class, json.toString() ) );
   }
}
