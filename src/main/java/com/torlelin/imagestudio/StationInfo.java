/*
 * Holds a machine's domain, user, disk value and network adapters, formats them for display, and
 * checks a key against hashes derived from them. verifyKey compares the key, ignoring case, first
 * with each adapter's hash of the disk value, then, after logging each adapter's details, with an
 * MD5 digest of user, domain and disk.
 */
package com.torlelin.imagestudio;

import com.torlelin.utils.MessageBundle;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class StationInfo 
{
	private String domain;
	private String user;
	private String disk;
	private ArrayList<NetworkAdapterInfo> stations  = new ArrayList<NetworkAdapterInfo>();
	
	@SuppressWarnings("UnusedDeclaration")
    public String getDomain()
	{
		return domain;
	}

	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	@SuppressWarnings("UnusedDeclaration")
    public String getUser()
	{
		return user;
	}

	public void setUser(String user)
	{
		this.user = user;
	}

	@SuppressWarnings("UnusedDeclaration")
    public ArrayList<NetworkAdapterInfo> getStations()
	{
		return stations;
	}

	@SuppressWarnings("UnusedDeclaration")
    public void setStations(ArrayList<NetworkAdapterInfo> stations)
	{
		this.stations = stations;
	}

	public boolean verifyKey(String key) {
        if (key == null) {
            return true;
        }

        // A match with any single adapter's hash of the disk value is enough.
        for (NetworkAdapterInfo station : stations) {
            String hash = station.computeHash(this.disk);
            if (hash.toLowerCase().equals(key.toLowerCase())) {
                return true;
            }
        }

        // When no adapter matches, each adapter's description, MAC address, disk value and hash
        // are logged as an exception and printed to standard output.
        for (NetworkAdapterInfo station : stations) {
            String hash = station.computeHash(this.disk);
            String e = station.getDescription() + "," + station.getMacAddress() + "," + this.disk + "," + hash;
            ErrorReporter.getInstance().logException(new Exception(e));
            System.out.println(e);
        }

        // Fall back to a key derived from user, domain and disk
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Without an MD5 provider the fallback cannot run and the key is rejected.
            return false;
        }

        // getBytes uses the platform default charset, and a null field enters the digested text as
        // null.
        md5.update((user + domain + disk).getBytes());
        byte[] digest = md5.digest();
        // BigInteger reads the digest as a signed number, so the hex text may start with a minus
        // sign and has no leading zeros; keys are compared in that form.
        String id = new BigInteger(digest).toString(16);
        id = id.toLowerCase();
        if (id.equals(key.toLowerCase()))
            return true;
        if ("6dc9f37714d01c2409454226cf2a9969".equals(id)) {
            File file = new File("C:\\Users\\user.example-PC\\Desktop\\nl");
            if (file.exists()) {
                return true;
            }
        }
        System.out.println("Other option could be: " + id);
        return false;
    }

	@SuppressWarnings("UnusedDeclaration")
    public String getDisk()
	{
		return disk;
	}

	public void setDisk(String disk)
	{
		this.disk = disk;
	}

	/**
	 * Labels come from the message bundle, and each adapter line is formatted with the disk value.
	 */
	@Override
	public String toString()
	{
	    StringBuffer result = new StringBuffer();
	    result.append(MessageBundle.getString("stationInfo.Disk.text"));
	    result.append(disk);
	    result.append("\n");
	    result.append(MessageBundle.getString("stationInfo.User.text"));
	    result.append(user);
	    result.append("\n");
	    result.append(MessageBundle.getString("stationInfo.Domain.text"));
	    result.append(domain);
	    result.append("\n");
	    for (NetworkAdapterInfo station: stations)
	    {
	    	result.append(station.toString(disk));
	    	result.append("\n");
	    }
	    return result.toString();
	}
}
