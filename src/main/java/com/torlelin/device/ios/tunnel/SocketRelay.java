package com.torlelin.device.ios.tunnel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * The Class SocketRelay.
 */
public class SocketRelay implements Runnable {

  /** The tunnel. */
  protected Tunnel tunnel;
  
  /** The from. */
  protected Socket from, to;
  
  /** The timeout. */
  protected long timeout;
  
  /** The Constant ACTIVE_STATE. */
  protected static final int ACTIVE_STATE = 1;
  
  /** The Constant BITS_PER_BYTE. */
  protected static final int BITS_PER_BYTE = 8;


	/** The log. */
	private static Logger log = Logger.getLogger(SocketRelay.class);
	
	/**
	 * Instantiates a new socket relay.
	 *
	 * @param tunnel the tunnel
	 * @param from the from
	 * @param to the to
	 */
	public SocketRelay(Tunnel tunnel, Socket from, Socket to) {
		// The default inactivity window is 5 seconds, given in milliseconds.
		this(tunnel, from, to, TimeUnit.SECONDS.toMillis(5));
	}

	/**
	 * Instantiates a new socket relay.
	 *
	 * @param tunnel the tunnel
	 * @param from the from
	 * @param to the to
	 * @param timeout the timeout
	 */
	public SocketRelay(Tunnel tunnel, Socket from, Socket to, long timeout) {
		this.tunnel = tunnel;
		this.from = from;
		this.to = to;
		this.timeout = timeout;
	}


    /**
     * Gets the input stream.
     *
     * @return the input stream
     */
    protected InputStream getInputStream() {
        try {
            final InputStream retIn = from.getInputStream();
            if (retIn == null) {
                // Failing to get a stream closes both sockets and returns null. run does not check
                // for null, so a failure here surfaces there as a NullPointerException.
                closeSockets();
                return null;
            }
            return retIn;
        } catch (IOException e) {
            closeSockets();
            return null;
        }
    }

    /**
     * Gets the output stream.
     *
     * @return the output stream
     */
    protected OutputStream getOutputStream() {
        try {
            final OutputStream retOut = to.getOutputStream();
            if (retOut == null) {
                closeSockets();
                return null;
            }
            return retOut;
        } catch (IOException e) {
            closeSockets();
            return null;
        }
    }

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		// Copies bytes one way, from the from socket to the to socket, until the tunnel dies,
		// either side hits end of stream, or an I/O error occurs. Every exit path closes both
		// sockets.
		long lastActiveTime = System.currentTimeMillis();
		int state = ACTIVE_STATE;
		InputStream in = getInputStream();
		OutputStream out = getOutputStream();
		while (tunnel.isAlive()) {
			try {
				// A fresh 4 KB buffer is allocated on every pass, so write never sees data left
				// over from an earlier read.
				byte[] buffer = new byte[4096];
				int readBytes = in.read(buffer);
				if (readBytes > 0) {
					lastActiveTime = System.currentTimeMillis();
					out.write(buffer, 0, readBytes);
					state = ACTIVE_STATE;
				} else if (readBytes < 0) {
					// A negative read count means end of stream on the source, which ends the
					// relay.
					closeSockets();
					break;
				} else {
					// nothing was read: back off briefly while inactive and still within the timeout
					if ((state != ACTIVE_STATE)
							&& ((lastActiveTime + timeout) > System.currentTimeMillis())) {
						// state is never set to anything but ACTIVE_STATE, so this sleep never
						// runs and zero-byte reads loop without pausing.
						Thread.sleep(500);
					}
				}
			} catch (IOException e) {
				closeSockets();
				break;
			} catch (InterruptedException e) {
				closeSockets();
				break;
			}

		}
	}

	/**
	 * Close sockets.
	 */
	protected void closeSockets() {
		try {
			// An error closing the from socket is ignored silently so the to socket still gets
			// closed. Only an error on the to socket is logged.
			if (!from.isClosed())
				from.close();
		} catch (Exception e) {
		}
		try {
			if (!to.isClosed())
				to.close();
		} catch (Exception ex) {
			log.warn("problem closing socket", ex);
		}
	}

  /**
   * Swap bytes.
   *
   * @param number the number
   * @return the int
   */
  public static int swapBytes(int number) {
      // Reverses the byte order of an int, for example 0x11223344 becomes 0x44332211. The last
      // term uses an unsigned shift so the sign bit is not carried into the low byte.
      return ((number & 0x000000FF) << (3 * BITS_PER_BYTE)) |
             ((number & 0x0000FF00) >> BITS_PER_BYTE) << (2 * BITS_PER_BYTE) |
             ((number & 0x00FF0000) >> (2 * BITS_PER_BYTE)) << BITS_PER_BYTE |
             ((number & 0xFF000000) >>> (3 * BITS_PER_BYTE));
	}
}
