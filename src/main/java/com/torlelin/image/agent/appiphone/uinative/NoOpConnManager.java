package com.torlelin.image.agent.appiphone.uinative;

import java.util.concurrent.TimeUnit;

import org.apache.http.conn.ManagedClientConnection;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

// connection manager whose close and shutdown calls do nothing
class NoOpConnManager extends SingleClientConnManager{
		static {
			// Caps this class's logger at WARN.
			Logger logger = Logger.getLogger(NoOpConnManager.class);
			logger.setLevel(Level.WARN);
		}
		/**
		 * Release hands the connection back to the manager, which keeps it open for the next request when it can be reused.
		 */
		@Override
		public void releaseConnection(final ManagedClientConnection conn,final long validDuration,final TimeUnit timeUnit) {
			super.releaseConnection(conn, validDuration, timeUnit);
		}

		@Override
		public void closeIdleConnections(final long idletime, final TimeUnit tunit) {
		}

		@Override
		public void closeExpiredConnections() {
		}
		@Override
		public void shutdown() {
		}
	}
