package com.torlelin.imagestudio;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One network adapter of this machine (description, MAC address, IP), read from the JDK or from
 * an "ipconfig /all" block, and the node key derived from it and a disk serial.
 */
public class NetworkAdapterInfo
{
	private static final Pattern LINE = Pattern.compile("^\\s*([^:\\r\\n]*?)[ .]*:\\s*(.*?)\\s*$", Pattern.MULTILINE);

	private String description;
	private String macAddress;
	private String ip;

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getMacAddress()
	{
		return macAddress;
	}

	public void setMacAddress(String macAddress)
	{
		this.macAddress = macAddress;
	}

	public String getIp()
	{
		return ip;
	}

	public void loadFromNetworkInterface(NetworkInterface n)
	{
		description = n.getDisplayName();
		try
		{
			byte[] mac = n.getHardwareAddress();
			if (mac != null)
			{
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < mac.length; i++)
				{
					sb.append(i == 0 ? "" : "-").append(String.format("%02X", mac[i]));
				}
				macAddress = sb.toString();
			}
		}
		catch (Exception e)
		{
			macAddress = null;
		}
		Enumeration<InetAddress> addresses = n.getInetAddresses();
		while (addresses.hasMoreElements())
		{
			InetAddress address = addresses.nextElement();
			if (address instanceof Inet4Address)
			{
				ip = address.getHostAddress();
				break;
			}
		}
	}

	/**
	 * Reads the "Description", "Physical Address" and "IPv4 Address" lines of one adapter block;
	 * null when the block has no physical address.
	 */
	public static NetworkAdapterInfo parseIpconfig(String block)
	{
		NetworkAdapterInfo nai = new NetworkAdapterInfo();
		Matcher m = LINE.matcher(block);
		while (m.find())
		{
			String key = m.group(1).trim().toLowerCase();
			String value = m.group(2);
			if (key.startsWith("description") && nai.description == null)
			{
				nai.description = value;
			}
			else if (key.startsWith("physical address") && nai.macAddress == null)
			{
				nai.macAddress = value;
			}
			else if ((key.startsWith("ipv4 address") || key.startsWith("ip address")) && nai.ip == null)
			{
				nai.ip = value.replaceAll("\\(.*\\)", "").trim();
			}
		}
		return nai.macAddress == null || nai.macAddress.isEmpty() ? null : nai;
	}

	/**
	 * MD5 of description, MAC address and disk serial, as a base-16 number.
	 */
	public String computeHash(String disk)
	{
		try
		{
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update((description + macAddress + disk).getBytes());
			return new BigInteger(md5.digest()).toString(16);
		}
		catch (Exception e)
		{
			return "";
		}
	}

	public String toString(String disk)
	{
		return description + ", " + macAddress + ", " + ip + ", " + computeHash(disk);
	}
}
