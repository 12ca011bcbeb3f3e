/*
 * Gathers details identifying the current machine into a StationInfo. It adds one
 * NetworkAdapterInfo per non-loopback, non-point-to-point interface, further adapters parsed from
 * ipconfig /all output, the USERNAME and USERDOMAIN environment values, and a volume serial read
 * from vol c:. Both shell commands run through executeCommand, and only when
 * OperatingSystemUtil.isNotOsx holds. Command failures are logged and leave the matching parts
 * unset.
 */
package com.torlelin.imagestudio;

import com.torlelin.utils.OperatingSystemUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LicenseHelper {
	public static StationInfo getStationInfo()
	{
		Enumeration<NetworkInterface> e = null;
		try {
			e = NetworkInterface.getNetworkInterfaces();
		} catch (SocketException e1) {
			// Nothing can be gathered without the interface list, so the checked exception becomes
			// unchecked.
			throw new RuntimeException(e1);
		}
		StationInfo si = new StationInfo();
		while (e.hasMoreElements())
		{
			NetworkInterface n = e.nextElement();
			try
			{
				// If either check throws, the interface is kept.
				if (n.isLoopback() || n.isPointToPoint())
				{
					continue;
				}
			}
			catch (Exception e1)
			{
			}
			NetworkAdapterInfo nai = new NetworkAdapterInfo();
			nai.loadFromNetworkInterface(n);
			si.getStations().add(nai);
		}
		// collect adapters from the ipconfig output
		if(OperatingSystemUtil.isNotOsx()) { 
			try
			{
				String ipconfigResults = executeCommand(new String[] { "cmd.exe", "/C", "ipconfig", "/all" });
				int offset = 0;
	
				// Each block runs from a description label to the next dhcp label after it,
				// matched case-insensitively. The search resumes at that dhcp index and stops when
				// either label is missing. parseIpconfig gets the text from the description
				// onward, and a null result is skipped.
				while (offset >= 0)
				{
					int p = ipconfigResults.toLowerCase().indexOf("description", offset);
					if (p < 0)
					{
						break;
					}
					int d = ipconfigResults.toLowerCase().indexOf("dhcp", p);
					if (d < 0)
					{
						break;
					}
					offset = d;
	
					NetworkAdapterInfo nai = NetworkAdapterInfo.parseIpconfig(ipconfigResults.substring(p));
					if (nai != null)
					{
						si.getStations().add(nai);
					}
				}
			}
			catch (IOException ex)
			{
				ErrorReporter.getInstance().logException(ex);
			}
		}

		try
		{
			si.setUser(System.getenv("USERNAME"));
			si.setDomain(System.getenv("USERDOMAIN"));
			if(OperatingSystemUtil.isNotOsx()) {
				String disk = executeCommand(new String[] { "cmd.exe", "/C", "vol", "c:" });
				// Takes the first run of four non-space characters, a dash and four more; with no
				// match the disk stays unset.
				Matcher m = Pattern.compile("(\\S\\S\\S\\S\\-\\S\\S\\S\\S)").matcher(disk);
				if (m.find())
				{
					si.setDisk(m.group(1));
				}
			}
		}
		catch (IOException ex)
		{
			ErrorReporter.getInstance().logException(ex);
		}
		
		return si;
	}
	
	/**
	 * Returns standard output read as UTF-8, with every line ending in \r\n; the stream is closed
	 * even when reading fails.
	 */
	public static String executeCommand(String[] args) throws IOException
	{
		Process proc = Runtime.getRuntime().exec(args);
		StringBuffer command = new StringBuffer();
		String output;
		InputStream is = proc.getInputStream();
		try
		{
			BufferedReader stdInput = new BufferedReader(new InputStreamReader(is, "UTF-8"));

			while ((output = stdInput.readLine()) != null)
			{
				command.append(output);
				command.append("\r\n");
			}
		}
		finally
		{
			is.close();
		}
		return command.toString();
	}
	
	/**
	 * Prints the hash NetworkAdapterInfo computes for a fixed adapter description, MAC address and
	 * disk string.
	 */
	public static void main(String ... strings) {
		NetworkAdapterInfo nai = new NetworkAdapterInfo();
		nai.setDescription("VMware Accelerated AMD PCNet Adapter");
		nai.setMacAddress("00-00-5E-00-53-01");
		System.out.println(nai.computeHash("7061-D9EF"));
	}
}
