/*
 * Sends one command over the device's persistent socket and returns the raw reply, opening the
 * socket first when it is null or closed. On an I/O failure it logs, closes the socket so the next
 * call reopens it, and rethrows.
 */
package com.torlelin.device.ios.automation;

import java.io.IOException;
import java.util.concurrent.Callable;

class PermanentConnectionCall implements Callable<String>
	{

		final XcAutomationDevice connection;
		final String command;
		final long readTimeout;
		final long timeout;

		PermanentConnectionCall( XcAutomationDevice connection, String command, long readTimeout, long timeout)
		{
			this.connection = connection;
			this.command = command;
			this.readTimeout = readTimeout;
			this.timeout = timeout;
		}

		@Override
		public String call()
		{
			try
			{
				if ((connection.paltielSocket == null) || connection.paltielSocket.isClosed())
				{
					connection.openPermanentConnection();
				}
				try
				{
					connection.writeMessage(command);
					// The read timeout is narrowed to int here; the separate timeout field appears
					// only in the warning log.
					String raw = connection.readMessage((int) readTimeout);
					XcAutomationDevice._log.trace(raw);
					return raw;
				}
				catch (IOException e)
				{
					XcAutomationDevice._log.warn("could not use permanent connection (timeout=" + timeout + ")", e);
					connection.paltielSocket.close();
					throw e;
				}
			}
			catch (Throwable e)
			{
				// Propagates any throwable, checked ones included, without wrapping, although
				// call() declares none.
				throw rethrow(e);
			}
		}

		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
		{
			throw (T) thrown;
		}
	}
