/*
 * Holds one device's identity and connection settings: serial number, name, type, category, agent
 * address, host, iOS model and open flag. A device's name keys a group of StudioConfiguration
 * properties named "alias.<name>.*". setName fills any still-unset fields from them, save writes
 * the set fields back, and remove clears them. resolveAgentAddress picks the agent "host:port"
 * from a cloud server record, preferring an address already in the caller's agent set. Otherwise
 * resolveAgentAddressFromCloud probes the external and internal addresses in parallel, caching
 * results in static sets shared by every instance. hashCode depends on the serial number being
 * set.
 */
package com.torlelin.device;

import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.device.ios.DeviceModel;
import com.torlelin.image.agent.InternalException;
import com.torlelin.imagestudio.model.StudioConfiguration;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * Defines the attributes of a device (e.g., type, serial, custom name...)
 */
public class DeviceInfo extends AbstractDeviceInfo {
	
	/**
	 * Persisted as "alias.<name>.open" by save; setName replaces it only when that property
	 * exists.
	 */
	private boolean open = false;
	/**
	 * Read only by getConnectionHost for WP8 emulators; null or empty means the local machine's
	 * address is used instead.
	 */
	private String overrideHost = null;
	
	private DeviceCategory category = DeviceCategory.UNKNOWN;
    /**
     * Appended to "alias.<name>" by save, giving for example "alias.dev1.CATEGORY".
     */
    public static final String CATEGORY_SUFFIX = ".CATEGORY";

	/**
	 * Loaded and saved together with the agent address, and overwritten from the server record
	 * each time an agent address is resolved.
	 */
	private boolean agentSecured = false;

	/**
	 * The three OS strings are matched exactly and case-sensitively by parseDeviceType.
	 */
	private static final String OS_ANDROID = "Android";
	private static final String OS_IOS = "iOS";
	private static final String OS_WINDOWS_PHONE = "Windows Phone";
	private static final Logger log = Logger.getLogger(DeviceInfo.class);

	/**
	 * Passes a null name, so setName does no configuration lookup for this instance.
	 */
	public DeviceInfo(String serialNumber, String deviceType) {
		this(null, serialNumber, parseDeviceType(deviceType), DeviceCategory.UNKNOWN);
	}
	
	public DeviceInfo(String name, String serialNumber, String deviceType) {
		this(name, serialNumber, parseDeviceType(deviceType), DeviceCategory.UNKNOWN);
	}

	public DeviceInfo(String name, String serialNumber, DeviceType type) {
		this(name, serialNumber, type, DeviceCategory.UNKNOWN);
	}
	
    /**
     * Serial and type are set before setName, so setName's null checks see the given serial and
     * keep it; the alias lookup only supplies a serial when null was passed.
     */
    public DeviceInfo(String name, String serialNumber, DeviceType type, DeviceCategory category) {
		setSerialNumber(serialNumber);
		setDeviceType(type);
		setName(name);
		setCategory(category);
	}

    public DeviceCategory getCategory() {
        return category;
    }
    
    public void setCategory(DeviceCategory category) {
        this.category = category;
    }
	
	/**
	 * Maps an OS name to a DeviceType: "iOS" gives IOS and "Windows Phone" gives WP8, while
	 * "android" (lower case), any other text or null gives UNKNOWN.
	 */
	private static DeviceType parseDeviceType(String deviceType) {
		if (deviceType == null) {
			return DeviceType.UNKNOWN;
		}
		
		switch (deviceType) {
		case OS_ANDROID: return DeviceType.ANDROID; 
		case OS_IOS: return DeviceType.IOS;
		case OS_WINDOWS_PHONE: return DeviceType.WP8;
		default: return DeviceType.UNKNOWN;
		}
	}
	
	/**
	 * Returns the unique identifier of the device
	 * (the remote agent address)
	 */
	@Override
	public String getUniqueId() {
		// Null until the address comes from the alias lookup, setRemoteAgent or a resolve call;
		// IosLocationService and isCurrentAddress expect it in "host:port" form.
		return address;
	}

	/**
	 * The remote agent's "host:port", the same value as getUniqueId.
	 */
	public String getAgentAddress() {
		return address;
	}

	public String getRemoteAddress() {
		return address;
	}

	public String getAddress() {
		return address;
	}

	public String getAgentHostPort() {
		return address;
	}

	/**
	 * The key of the device's agent in AgentRegistry.
	 */
	public String getRemoteHost() {
		return address;
	}

	/**
	 * Returns the same value as getSerialNumber.
	 */
	public String getAdbSerial() {
		return getSerialNumber();
	}

	public String getAdbSerialNumber() {
		return getSerialNumber();
	}

	/**
	 * Device monitors are kept by serial number.
	 */
	public String getMonitorId() {
		return getSerialNumber();
	}

	/**
	 * getDeviceModel, getIosModel, getInfo and getIdentifier all return the same iOS model field.
	 */
	public DeviceModel getDeviceModel() {
		return iosDevice;
	}

	public DeviceModel getIosModel() {
		return iosDevice;
	}

	public DeviceModel getInfo() {
		return iosDevice;
	}

	public DeviceModel getIdentifier() {
		return iosDevice;
	}

	/**
	 * A device is opened at load when its stored open flag is set.
	 */
	public boolean isAutoOpen() {
		return open;
	}

	/**
	 * Connected over the local network rather than USB.
	 */
	public boolean isWifiConnected() {
		return isLocalConnection();
	}

	/**
	 * Each lookup below runs only while its field is still null, so values set before this call,
	 * such as the constructor's serial, win over stored ones.
	 */
	public void setName(String name) {
		this.name = name;
		if (name != null) {
			if (serialNumber == null) {
				serialNumber = StudioConfiguration.getInstance().getProperty("alias." + name + ".sn");
			}
			if (host == null) {
				host = StudioConfiguration.getInstance().getProperty("alias." + name + ".host");
			}
			if (address == null) {
				// The secured flag is loaded only together with the address; a missing property
				// parses as false.
				address = StudioConfiguration.getInstance().getProperty("alias." + name + ".remoteagent");				
				agentSecured = Boolean.parseBoolean(StudioConfiguration.getInstance().getProperty("alias." + name + ".agentsecured"));
			}
			if (iosDevice == null) {
				// The stored text is turned back into a DeviceModel; save writes it with name().
				String iosDevice = StudioConfiguration.getInstance().getProperty("alias." + name + ".type");
				if (iosDevice != null) {
					this.iosDevice = DeviceModel.convert(iosDevice);
				}
			}
			if (wpIdentifier == null) {
				wpIdentifier = StudioConfiguration.getInstance().getProperty("alias." + name + ".wp_identifier");
			}
			if (emulator == null) {
				String emulator = StudioConfiguration.getInstance().getProperty("alias." + name + ".is_emulator");
				// Only "true", in any case, gives true, so after a lookup with a non-null name the
				// emulator field is never null.
				this.emulator = emulator != null && emulator.equalsIgnoreCase("true");
			}
			// Unlike the fields above, open is replaced whenever the property exists, even if it
			// was set before.
			if (StudioConfiguration.getInstance().getProperty("alias." + name + ".open") != null) {
				open = Boolean.parseBoolean(StudioConfiguration.getInstance().getProperty("alias." + name + ".open"));
			}
		}
	}
	
	public void setWpIdentifier(String wpIdentifier) {
		this.wpIdentifier = wpIdentifier;
	}
	
	@Override
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public boolean isOpen() {
		return open;
	}
	
	public void setOpen(boolean open) {
		this.open = open;
	}
	
	public void setDeviceType(DeviceType type) {
		this.deviceType = type;
	}
		
	public boolean isAgentSecured() {
		return agentSecured;
	}
	
	public void setAgentSecured(boolean agentSecured) {
		this.agentSecured = agentSecured;
	}

	/**
	 * Returns this so calls can be chained.
	 */
	public DeviceInfo setHost(String host) {
		this.host = host;
		return this;
	}

	@Override
	public String toString() {
		return description();
	}

	/**
	 * Builds a "scheme:detail" connection string from the device type; the parameter is used as
	 * the detail for Android, WP8 and BB as well as iOS. For example ANDROID with "abc" gives
	 * "adb:abc", and an unset type gives null.
	 */
	public String getConnectionString(String iosApiKey) {
		if(deviceType == null) return null;
		switch(deviceType){
		case ANDROID:
			return "adb:"+iosApiKey;
		case VNC:
			return "vnc:"+host;
		case IOS:
			// Without a key, iOS devices fall back to host plus model, for example "ios:" + host +
			// ":" + getIosDevice().
			if (iosApiKey != null) 
				return "ios:"+iosApiKey;
			else 
				return "ios:"+host+":"+getIosDevice();
		case IOS_APP:
			if (iosApiKey != null) 
				return "ios_app:"+iosApiKey;
			else 
				return "ios_app:"+host+":"+getIosDevice();
		case WP8:
			return "wp:"+iosApiKey;
		case UNKNOWN:
			return "unknown";
		case BB:
			return "bb:"+iosApiKey;
		case WINDOWS:
			return "windows";
		default:
			return null;
		}
	}

	/**
	 * Stores the agent "host:port" that getUniqueId and the other address getters return.
	 */
	protected void setRemoteAgent(String address) {
		this.address = address;
	}

	public void setUsable(boolean available) {
		this.reserved = available;
	}

	@Override
	public DeviceInfo setIosDevice(DeviceModel iosDevice) {
		this.iosDevice = iosDevice;
		return this;
	}

	/**
	 * Saves the device configuration on disk for the next run
	 */
	public void save() {
		// Emulators are not persisted, so nothing about them is stored for the next run.
		if(emulator){
			log.debug("iOS simulator info - not saved to disk.");
			return;
		}
		name = getName();
		if (serialNumber != null) {
			StudioConfiguration.getInstance().setProperty("alias." + name + ".sn", serialNumber);
		}
		if (host != null) {
			StudioConfiguration.getInstance().setProperty("alias." + name + ".host", host);
		}
		if (iosDevice != null) {
			StudioConfiguration.getInstance().setProperty("alias." + name + ".type", iosDevice.name());
		}
		if (address != null) {
			StudioConfiguration.getInstance().setProperty("alias." + name + ".remoteagent", address);
			StudioConfiguration.getInstance().setProperty("alias." + name + ".agentsecured", Boolean.toString(agentSecured));
		}
		if (wpIdentifier != null) {
			StudioConfiguration.getInstance().setProperty("alias." + name + ".wp_identifier", wpIdentifier);
		}
		if (emulator != null) {
			StudioConfiguration.getInstance().setProperty("alias." + name + ".is_emulator", emulator.toString());
		}
		
		// The category is only stored for Android devices.
		if ((category != null) && deviceType.equals(DeviceType.ANDROID)) {
			StudioConfiguration.getInstance().setProperty("alias." + name + CATEGORY_SUFFIX, category.toString());
		}
		
		// The open flag is always written, so the next load's setName replaces the default.
		StudioConfiguration.getInstance().setProperty("alias." + name + ".open", Boolean.toString(open));
		
		
	}

	/**
	 * Clears the alias keys by setting each to null; it must run while name matches the name used
	 * in save, or other keys are cleared.
	 */
	public void remove() {
		StudioConfiguration.getInstance().setProperty("alias." + name + ".sn", null);
		StudioConfiguration.getInstance().setProperty("alias." + name + ".host", null);
		StudioConfiguration.getInstance().setProperty("alias." + name + ".type", null);
		StudioConfiguration.getInstance().setProperty("alias." + name + ".remoteagent", null);
		StudioConfiguration.getInstance().setProperty("alias." + name + ".wp_identifier", null);
		StudioConfiguration.getInstance().setProperty("alias." + name + ".is_emulator", null);
		StudioConfiguration.getInstance().setProperty("alias." + name + ".open", null);
	}

	public DeviceInfo setEmulator(boolean emulator) {
		this.emulator = emulator;
		return this;
	}
	
	public String getConnectionHost() {
		// WP8 emulators use overrideHost when it is non-empty, otherwise this machine's address;
		// every other device uses getHost().
		if (isEmulator() && (deviceType == DeviceType.WP8)) {
			String host = null;
			try {
				host = ((overrideHost != null) && !overrideHost.isEmpty()) ? overrideHost : InetAddress.getLocalHost().getHostAddress();
			} catch (UnknownHostException e) {
				// link-local fallback address
				host = "169.254.80.80";
			}
			return host;
		} else {
			return getHost();
		}
	}
	
	public void setOverrideHost(String overrideHost) {
		this.overrideHost = overrideHost;
	}
	
	@Override
	public int hashCode() {
	    // The hash comes from the serial number alone; with no serial it logs and throws
	    // InternalException, so set the serial before putting the device in a hash-based
	    // collection.
	    final String serialNumber = getSerialNumber();
	    if (serialNumber != null) {
	        return serialNumber.hashCode();
	    }
	    final String msg = "Cannot calculate hashCode for DeviceInfo while serial number is not set";
	    Logger.getLogger(getClass()).error(msg);
	    throw new InternalException(null, msg, InternalException.INTERNAL_ERROR);
	}


    /**
     * Tries the record's external agent address first, then the internal one, taking whichever the
     * caller's allAgents set already contains. For example host "a", port "8080", internal host
     * "b" and no internal port give "a:8080" and "b:8080". If neither is known it falls back to
     * resolveAgentAddressFromCloud.
     */
    public void resolveAgentAddress(CloudServerDeviceInfo deviceInfo, Set<String> allAgents) {
        String externalHost = null;
        int externalPort = -1;
        String internalHost = null;
        int internalPort = -1;

        externalHost = deviceInfo.getAgentHost();
        // A missing or non-numeric agent port throws NumberFormatException out of this method.
        externalPort = Integer.valueOf(deviceInfo.getAgentPort());

        try {
            internalHost = deviceInfo.getAgentInternalHost();
        } catch (Exception e) {
        }

        try {
            if (deviceInfo.getAgentInternalPort() == null) {
                // A missing or unreadable internal port defaults to the external port.
                internalPort = externalPort;
            } else {
                internalPort = Integer.valueOf(deviceInfo.getAgentInternalPort());
            }
        } catch (Exception e) {
            internalPort = externalPort;
        }

        String addressStr = externalHost + ":" + externalPort;
        // If reading the internal host failed it stays null and this string starts with "null".
        String address2Str = internalHost + ":" + internalPort;

        if (allAgents.contains(addressStr)){
            setRemoteAgent(addressStr);
            setAgentSecured(deviceInfo.isSecured());
        }
        else if (allAgents.contains(address2Str)){
            setRemoteAgent(address2Str);
            setAgentSecured(deviceInfo.isSecured());
        }
        else {
            resolveAgentAddressFromCloud(deviceInfo);
        }
    }

    /**
     * Same as resolveAgentAddress.
     */
    public void applyServerInfo(CloudServerDeviceInfo deviceInfo, Set<String> allAgents) {
        resolveAgentAddress(deviceInfo, allAgents);
    }

    /**
     * Same as resolveAgentAddressFromCloud.
     */
    public void resolveAgentAddressFromCloudes(CloudServerDeviceInfo deviceInfo) {
        resolveAgentAddressFromCloud(deviceInfo);
    }

    /**
     * Picks the agent address without consulting a known-agent list: it keeps the current address
     * when it already matches, uses the single address when external and internal are the same,
     * and otherwise probes both for reachability. The secured flag is copied from the record in
     * every case.
     */
    public void resolveAgentAddressFromCloud(CloudServerDeviceInfo deviceInfo) {
        String externalHost = null;
        int externalPort = -1;
        String internalHost = null;
        int internalPort = -1;

        externalHost = deviceInfo.getAgentHost();
        externalPort = Integer.valueOf(deviceInfo.getAgentPort());

        try {
            internalHost = deviceInfo.getAgentInternalHost();
        } catch (Exception e) {
        }

        try {
            final Class<CloudServerDeviceInfo> aClass = CloudServerDeviceInfo.class;
            try {
                // When CloudServerDeviceInfo declares no agentInternalPort field, the external
                // port is used as the internal port.
                aClass.getDeclaredField("agentInternalPort");
                if (deviceInfo.getAgentInternalPort() == null) {
                    internalPort = externalPort;
                } else {
                    internalPort = Integer.valueOf(deviceInfo.getAgentInternalPort());
                }
            } catch (NoSuchFieldException e) { //no new added field
                internalPort = externalPort;
            }

        } catch (Exception e) {
        }

        // If the current address already equals either candidate, no probing is done and only the
        // secured flag is refreshed.
        if (isCurrentAddress(externalHost, externalPort, internalHost, internalPort, deviceInfo)) return;
        try {
            // A null external host throws here and ends in the catch below.
            if (externalHost.equals(internalHost) && internalPort == externalPort) {
                setRemoteAgent(internalHost + ":" + internalPort);
            } else {
                // Returns {host, port}; it throws when both hosts are null or neither answers.
                Object[] address = selectReachableAddress(externalHost, externalPort, internalHost, internalPort);
                setRemoteAgent(address[0] + ":" + address[1]);
            }
        }catch (Exception e){
            // Any failure falls back to the record's external host and port as given.
            setRemoteAgent(deviceInfo.getAgentHost() + ":" + deviceInfo.getAgentPort());
        }
        setAgentSecured(deviceInfo.isSecured());
    }

    /**
     * Compares getUniqueId with both "host:port" candidates and updates the secured flag on a
     * match; any exception counts as no match.
     */
    private boolean isCurrentAddress(String externalHost, int externalPort, String internalHost, int internalPort, CloudServerDeviceInfo deviceInfo) {
        try {
            if (getUniqueId() != null){
                if (getUniqueId().equals(externalHost + ":" + externalPort) || getUniqueId().equals(internalHost + ":" + internalPort)) {
                    setAgentSecured(deviceInfo.isSecured());
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Keys are "host:port" strings shared across all instances and threads. Entries are only ever
     * added, so an address found unreachable is not probed again while the class is loaded.
     */
    private static Set<String> reachableHosts = new CopyOnWriteArraySet<>();
    private static Set<String> unreachableHosts = new CopyOnWriteArraySet<>();

    /**
     * Returns {host, port} for the first address known or found reachable, checking host1 first.
     * Uncached addresses are probed in parallel, and the method gives up after about 30000 ms or
     * once all probes report failure.
     */
    private static Object[] selectReachableAddress(String host1, int port1, String host2, int port2) throws InterruptedException {
        if (host1 == null && host2 == null){
            throw new InternalException(null, "both hosts are null", InternalException.INTERNAL_ERROR);
        }
        // With only one host given, it is returned without any probe.
        if (host2 == null){
            return new Object[]{host1, port1};
        }
        if (host1 == null){
            return new Object[]{host2, port2};
        }
        ExecutorService executor=Executors.newFixedThreadPool(2);
        Object[] tuple1 = new Object[]{host1, port1};
        Object[] tuple2 = new Object[]{host2, port2};
        // Cached reachable results are used before any probe, with host1 taking precedence.
        if (isReachable(tuple1)){
            return tuple1;
        }
        if (isReachable(tuple2)){
            return tuple2;
        }
        Future<Boolean> submit1 = null;
        Future<Boolean> submit2 = null;
        // Addresses cached as unreachable are not probed; if both are cached, no probe runs, the
        // loop is skipped and the method throws at once.
        if (!isUnreachable(tuple1)){
            submit1 = executor.submit(new PortReachabilityCheck(new InetSocketAddress(host1, port1)));
        }
        if (!isUnreachable(tuple2)){
            submit2 = executor.submit(new PortReachabilityCheck(new InetSocketAddress(host2, port2)));
        }
        try {
            // A host with no probe counts as already done.
            boolean host1Done = submit1 == null;
            boolean host2Done = submit2 == null;
            long start = System.currentTimeMillis();
            // Polls both futures until one reports reachable, both report unreachable, or the time
            // limit passes.
            while ((!host1Done || !host2Done) && (System.currentTimeMillis() - start <= 30000)){
                if (submit1 != null && submit1.isDone()){
                    try {
                        Boolean host1Reachable = submit1.get();
                        if (host1Reachable){
                            markReachable(tuple1);
                            return tuple1;
                        } else {
                            markUnreachable(tuple1);
                            host1Done = true;
                        }
                    } catch (Exception e){
                    }
                }
                if (submit2 != null && submit2.isDone()){
                    try {
                        Boolean host2Reachable = submit2.get();
                        if (host2Reachable){
                            markReachable(tuple2);
                            return tuple2;
                        } else {
                            markUnreachable(tuple2);
                            host2Done = true;
                        }
                    } catch (Exception e){
                    }
                }
                // Waits 50 ms between polls.
                Thread.sleep(50);
            }
        } finally {
            // shutdown stops new tasks but does not interrupt probes that are still running.
            executor.shutdown();
        }
        throw new InternalException(null, "both hosts are not responding", InternalException.INTERNAL_ERROR);
    }

    /**
     * The helpers below all build the cache key as "host:port" from a {host, port} tuple.
     */
    private static void markReachable(Object[] tuple1) {
        reachableHosts.add(tuple1[0] + ":" + tuple1[1]);
    }

    private static void markUnreachable(Object[] tuple1) {
        unreachableHosts.add(tuple1[0] + ":" + tuple1[1]);
    }

    private static boolean isReachable(Object[] tuple1) {
        return reachableHosts.contains(tuple1[0] + ":" + tuple1[1]);
    }

    private static boolean isUnreachable(Object[] tuple1) {
        return unreachableHosts.contains(tuple1[0] + ":" + tuple1[1]);
    }
}
