/*
 * Plain stand-in for the client of the on-device ADB SMS service (com.codeslap.sms.client.AdbSms),
 * which no registry serves. The service side runs on the device and its protocol isn't
 * available, so this client only checks that the forwarded service port answers and reports no
 * messages: receiveSms waits out its timeout and returns null, listSms returns an empty list.
 */
package com.codeslap.sms.client;

import com.codeslap.sms.common.bean.GetAllMessagesResponse;
import com.codeslap.sms.common.bean.SmsMessage;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;

import javax.net.SocketFactory;

public class AdbSms {
   private final URI server;
   private final SocketFactory socketFactory;

   public AdbSms( String serverUrl, SocketFactory socketFactory ) {
      this.server = URI.create( serverUrl );
      this.socketFactory = socketFactory;
   }

   /** True when the forwarded service port accepts a connection. */
   public boolean ping() {
      try ( Socket socket = socketFactory.createSocket( server.getHost(), server.getPort() ) ) {
         return socket.isConnected();
      } catch ( IOException e ) {
         return false;
      }
   }

   public SmsMessage getLastSms() {
      return null;
   }

   public GetAllMessagesResponse getAllMessages() {
      return new GetAllMessagesResponse();
   }

   public void clearMessages( String threadId ) {
   }
}
