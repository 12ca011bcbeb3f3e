/*
 * Finds one MAC address and one site-local IPv4 address of this machine, caches the pair on first
 * use and copies it into the caller's map. Interfaces are scanned in the order the platform
 * reports them, skipping loopback, virtual and down ones. An interface qualifies only if it has
 * both a hardware address and a site-local IPv4 address. A later qualifying interface replaces the
 * chosen one only while the chosen MAC begins with "00".
 */
package com.torlelin.image.agent.cloudserver;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

public class MacAddressResolver {
	private static Logger _log = Logger.getLogger(CloudServerManager.class);

	/**
	 * The left value is the MAC and the right value is the IP. Both are null when nothing
	 * qualified, and that result is cached too, so the scan runs at most once.
	 */
	private static Pair<String,String> cachedAddresses = null;

	/**
	 * Synchronized so that only one thread runs the scan and sets the cache. A null map is
	 * replaced by a local one, so the caller then gets only the return value.
	 */
	public static synchronized String getMacAddress(Map<String,String> deviceDetails) {
		if (cachedAddresses == null) {
			cachedAddresses = findMacAndIpAddresses();
		}
		if (cachedAddresses.getKey() != null) {
			if (deviceDetails == null) {
				deviceDetails = new HashMap<>();
			}
			deviceDetails.put("MAC_Address", cachedAddresses.getLeft());
			deviceDetails.put("IP_Address", cachedAddresses.getRight());
			return cachedAddresses.getLeft();
		}
		return null;
	}

	private static Pair<String,String> findMacAndIpAddresses()
	{
		String macAddress = null;
		String ipAddress = null;
		try {
			Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
			while (networkInterfaces.hasMoreElements()) {
				NetworkInterface ni = networkInterfaces.nextElement();
				try {
					if (!ni.isLoopback() && !ni.isVirtual() && ni.isUp()) {

						String address = formatMacAddress(ni);
						// Example: if the first qualifying interface has a MAC starting "00" and a
						// later one starts "3C", the later one is chosen and no further interface
						// can replace it.
						if (address != null && (macAddress == null || macAddress.startsWith("00"))) {
							// a MAC address starting with 00 may still be replaced by a later interface

							Optional<InetAddress> localIp =
									Collections.list(ni.getInetAddresses())
											.stream()
											.filter(addr -> addr instanceof Inet4Address)
											.filter(addr -> !addr.isLoopbackAddress() && addr.isSiteLocalAddress())
											.findFirst();

							// Both values are assigned together, so the pair is either fully null
							// or fully filled.
							if (localIp.isPresent()) {
								ipAddress = localIp.get().getHostAddress();
								macAddress = address;
							}
						}
					}
				} catch (Exception e) {
					_log.error("Cannot get mac addresses of machine", e);
				}

			}
		} catch (SocketException e) {
			_log.error("Cannot get network interfaces", e);
		}

		return Pair.of(macAddress, ipAddress);
	}

	private static String formatMacAddress(NetworkInterface ni) {
		String macAddress = null;
		try
		{
			byte[] mac = ni.getHardwareAddress();
			if (mac != null && mac.length > 0)
			{
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < mac.length; i++) {
					// Each byte becomes two upper-case hex digits with dashes between bytes, so
					// six bytes give a 17-character string such as 0A-1B-2C-3D-4E-5F.
					sb.append(String.format("%02X%s",
							mac[i], (i < mac.length - 1) ? "-" : ""));
				}
				macAddress = sb.toString();

			}
		} catch ( SocketException e)
		{
			_log.error("Cannot get mac addresses by network interface", e);
		}
		return macAddress;
	}
}
