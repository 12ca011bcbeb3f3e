package com.torlelin.device.ios.tunnel;

import java.io.Closeable;
import java.net.SocketAddress;

/**
 * The Interface Tunnel.
 */
public interface Tunnel extends Closeable {

	/**
	 * Checks if is alive.
	 *
	 * @return true, if is alive
	 */
	boolean isAlive();

	/**
	 * Forward.
	 *
	 * @param from the from
	 * @param to   the to
	 * @param oneShot the one shot
	 */
	void forward(SocketAddress from, SocketAddress to, boolean oneShot);

	/**
	 * Transform.
	 *
	 * @param sent the sent
	 * @return the ordered packet
	 */
	 OrderedPacket transform(OrderedPacket sent);
	
}
