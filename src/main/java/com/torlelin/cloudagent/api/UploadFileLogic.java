package com.torlelin.cloudagent.api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Uploads a file to the cloud agent's host over HTTP(S), on the agent's port. The agent stores it
 * and answers the stored file's path, which the caller then hands to the agent's services (to
 * install or push it).
 */
public class UploadFileLogic {

   static final String UPLOAD_PATH = "/remoting/uploadFile";

   private final File file;
   private final String host;
   private final int port;
   private final long timeoutMs;
   private final boolean secured;

   public UploadFileLogic( File file, String host, int port, long timeoutMs, boolean secured ) {
      this.file = file;
      this.host = host;
      this.port = port;
      this.timeoutMs = timeoutMs;
      this.secured = secured;
   }

   /** Returns the path of the uploaded file on the agent's host. */
   public String upload() throws IOException {
      String name = URLEncoder.encode( file.getName(), StandardCharsets.UTF_8.name() );
      URL url = new URL( ( secured ? "https" : "http" ) + "://" + host + ":" + port + UPLOAD_PATH + "?fileName=" + name );
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      try {
         int timeout = (int) Math.min( timeoutMs, Integer.MAX_VALUE );
         connection.setConnectTimeout( timeout );
         connection.setReadTimeout( timeout );
         connection.setRequestMethod( "POST" );
         connection.setDoOutput( true );
         connection.setRequestProperty( "Content-Type", "application/octet-stream" );
         connection.setFixedLengthStreamingMode( file.length() );
         try ( OutputStream out = connection.getOutputStream() ) {
            Files.copy( file.toPath(), out );
         }
         int status = connection.getResponseCode();
         if ( status / 100 != 2 ) {
            throw new IOException( "Upload of " + file + " to " + host + ":" + port + " failed: HTTP " + status + " "
                  + connection.getResponseMessage() );
         }
         try ( InputStream in = connection.getInputStream() ) {
            return new String( in.readAllBytes(), StandardCharsets.UTF_8 ).trim();
         }
      } finally {
         connection.disconnect();
      }
   }
}
