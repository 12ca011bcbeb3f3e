/*
 * Holds one row of a cloud device list, combining the local device, the agent's device info and,
 * when given, the cloud server's record and pool name. Identity and names come from the local
 * device. Status, owner, notes, audio and last use come from the server record, so those need the
 * four-argument constructor or setServerInfo first. Equality and hashing use only the pool name
 * and the server record.
 */
package com.torlelin.image.agent.cloudagent;

import com.torlelin.cloudagent.api.CloudDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerUserInfo;
import com.torlelin.device.DeviceInfo;
import com.torlelin.image.agent.cloudserver.CloudServerClient;
import com.torlelin.image.agent.cloudserver.CloudServerManager;

import org.joda.time.DateTime;

public class CloudDeviceEntry {

	private DeviceInfo device;
	private CloudDeviceInfo deviceInfo;
	private CloudServerDeviceInfo serverInfo;
	private String poolName;
	/**
	 * Stays -1 until setSortRank is called.
	 */
	private int sortRank = -1;
	
	public CloudDeviceEntry(DeviceInfo device, CloudDeviceInfo deviceInfo) {
		super();
		this.device = device;
		this.deviceInfo = deviceInfo;
	}
	
	public CloudDeviceEntry(DeviceInfo device, CloudDeviceInfo deviceInfo,
			CloudServerDeviceInfo serverInfo, String poolName) {
		super();
		this.device = device;
		this.deviceInfo = deviceInfo;
		this.poolName = poolName;
		this.serverInfo = serverInfo;
	}

    public int getSortRank(){
        return this.sortRank;
    }
    
    public void setSortRank(final int sortRank){
        this.sortRank = sortRank;
    }

	public CloudDeviceInfo getDeviceInfo() {
		return deviceInfo;
	}
	
	public DeviceInfo getDevice() {
		return device;
	}
	
	public void setDevice(DeviceInfo device) {
		this.device = device;
	}
	
	public String getPoolName() {
		return poolName;
	}
	
	public String getAgentName() {
		return device.getUniqueId();
	}

	public String getDeviceName() {
		return device.getName();
	}

	public String getNotes() {
	    return serverInfo.getNotes();
    }

    public Boolean getAudioSupport() {
        return serverInfo.getAudioSupport();
    }
	
	public String getDeviceId() {
		return device.getSerialNumber();
	}

	public String getDeviceType() {
		return device.getDeviceType().toString();
	}
	
	public CloudServerDeviceInfo getServerInfo() {
		return serverInfo;
	}
	
	public void setServerInfo(CloudServerDeviceInfo serverInfo) {
		this.serverInfo = serverInfo;
	}
	
	private String buildStatusLabel() {
		String status = serverInfo.getDeviceStatus();
		// A null owner username marks the device free, e.g. a status S with no owner gives
		// "unreserved S".
		String reserved = (serverInfo.getOwnerUsername() == null ? "unreserved" : "reserved");
		return reserved + " " + status;		
	}
	
	public String getDeviceStatus() {
		return buildStatusLabel();
	}
	
	public boolean isReservedForMe() {
		// Looks up the user info and the client under the active server key. The entry counts as
		// reserved for the user only when that user info exists and the client judges this entry's
		// server record reserved for them.
		CloudServerManager csm =  CloudServerManager.getInstance();
		String activeKey = csm.getActiveServerKey();
		CloudServerUserInfo serverInfo = csm.getUserInfo(activeKey);
		CloudServerClient csc = csm.getCloudServer(activeKey);
		if( (serverInfo != null) && csc.isReservedForMe(this.serverInfo) ){
		    return true;
		}
		return false;
	}
		
	public String getOwnerLabel() {
		// Empty when there is no owner, otherwise username@host.
		return serverInfo.getOwnerUsername() == null ? "" : serverInfo.getOwnerUsername() + "@" + serverInfo.getOwnerHost();
	}
	
	public DateTime getLastUsed() {
		return serverInfo.getLastUsed();
	}

	@Override
	public boolean equals(Object o) {
		// The local device and the agent info are ignored, so entries with the same pool and
		// server record are equal even for different devices. Entries built with the two-argument
		// constructor, with null pool and record, all compare equal.
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		CloudDeviceEntry that = (CloudDeviceEntry) o;

		if (poolName != null ? !poolName.equals(that.poolName) : that.poolName != null) return false;
		return serverInfo != null ? serverInfo.equals(that.serverInfo) : that.serverInfo == null;

	}

	/**
	 * Hashes the pool name and server info, the same fields that equals compares.
	 */
	@Override
	public int hashCode() {
		int result = poolName != null ? poolName.hashCode() : 0;
		result = 31 * result + (serverInfo != null ? serverInfo.hashCode() : 0);
		return result;
	}
}
