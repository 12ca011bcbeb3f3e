/*
 * Adaptor through which device commands are sent and the current response is read.
 */
package com.torlelin.image.agent.bb.uinative;

import java.io.IOException;

public interface BBDeviceAdaptor {
	String sendCommand(String command) throws IOException;

	BBResponse getResponse();

}
