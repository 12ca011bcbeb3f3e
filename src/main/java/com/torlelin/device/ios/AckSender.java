package com.torlelin.device.ios;

import java.io.DataOutputStream;
import java.io.IOException;

/** One message that the ack queue's sender thread writes to the Valeria connection. */
interface AckSender {
   void send( DataOutputStream out ) throws IOException;
}
