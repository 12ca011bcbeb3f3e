/*
 * Background thread that watches an XcAutomationDevice connection: about once a second it checks
 * idleness, and after more than 5000 ms without a command it pings, closing the connection and
 * exiting if the ping fails.
 */
package com.torlelin.device.ios.automation;

import com.torlelin.utils.ThreadUtils;

class DeviceMonitorThread extends Thread
	{

		final XcAutomationDevice connection;

		DeviceMonitorThread(XcAutomationDevice connection, String name)
		{
			super(name);
			this.connection = connection;
		}

		@Override
		public void run()
		{
			while (!connection.closed)
			{
				long millisSinceLastCommand = System.currentTimeMillis() - connection.lastCommandTime;
				if (millisSinceLastCommand > 5000)
				{
					if (connection.ping())
					{
						// Counting a successful ping as a command restarts the 5000 ms window
						// before the next ping.
						connection.lastCommandTime = System.currentTimeMillis();
					}
					else
					{
						connection.close();
						break;
					}
				}
				ThreadUtils.sleep(1000);
			}
			XcAutomationDevice._log.warn("XCDeviceMonitor " + connection.deviceId + " exit");
		}
	}
