package com.torlelin.device.android.minicap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A task both requiring sending messages to minicap's ConfigServer, and reading the respective responses
 *
 */
interface ServerTask {
	/**
	 * Writes a command and awaits responses via the supplied reader
	 */ 
	boolean execute(DataOutputStream out, DataInputStream in, ResponseReader reader) throws IOException;
}
