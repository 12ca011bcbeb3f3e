/*
 * Chooses and reserves a device for a client by turning an attribute filter into an XPath query
 * over a freshly built XML dump of the devices. findDevice rewrites version tests, evaluates the
 * query and tries the matches through findInList in passes, from added local devices down to
 * unadded remote ones; mac grid mode instead sends the first match to reserveHeadlessDevice. Both
 * paths that take an unadded device give it a unique name, persist it and wait for it in
 * prepareDevice. releaseDevice undoes the binding.
 */
package com.torlelin.image.agent;

import com.torlelin.cloudserver.api.NotEnoughTokensException;
import com.torlelin.config.ProductConfig;
import com.torlelin.device.AbstractIosDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceListBuilder;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.cloudagent.CloudDeviceEntry;
import com.torlelin.image.agent.cloudserver.CloudServerManager;
import com.torlelin.image.agent.cloudserver.simcard.CloudServerCache;
import com.torlelin.licenseutil.LicenseFeature;
import com.torlelin.utils.XMLUtils;
import com.google.common.base.Strings;

import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DeviceFinder {

	private static Logger _log = Logger.getLogger(DeviceFinder.class);
	
	/**
	 * Eagerly created singleton; with the private constructor it is the only instance, and
	 * findDevice locks on it.
	 */
	private static DeviceFinder instance = new DeviceFinder();
	public static DeviceFinder getInstance(){
		return instance;
	}

	boolean init = false;
			
	private DeviceFinder(){
		
	}
	
	/**
	 * Start of the failure message when the query matches no node; the fully rewritten XPath is
	 * appended to it.
	 */
	public static final String NO_DEVICE_FOUND_PREFIX = "No device with the following information was found: ";
	
	/**
	 * Sets success only when a device was handed to clientId, otherwise the message says why. An
	 * empty query means any device and a null one throws. A query that fails to compile raises
	 * InternalException with USER_INPUT_ERROR, and a failed headless lookup in mac grid mode
	 * returns null. Being synchronized, two callers never run the reservation passes at once.
	 */
	public synchronized DeviceResult findDevice(String query, String preferredName, String clientId) {
		DeviceResult deviceResult = new DeviceResult();
		
		Document xml = DeviceListBuilder.createDevicesDocument();
		
		_log.info("Device dump:\n" + DeviceListBuilder.toXmlString(xml));
		
		XPathFactory xpf = XPathFactory.newInstance();
		XPath xpath = xpf.newXPath();
		XPathExpression expression = null;
		NodeList result = null;
		
		// A non-empty filter is limited to non-emulators unless it names @emulator= itself:
		// @model='X' becomes (@model='X') and not(@emulator='true'), which
		// XMLUtils.normalizeSearchQuery processes before it is wrapped in //device[...].
		if (query.equals(""))
			query = "//device";
		else
			query = "//device[" + XMLUtils.normalizeSearchQuery(buildEmulatorFilter(query)) + "]";
		
		// Modify search string for version attribute
		Matcher avMatcher = Pattern.compile("(@(?i)version(([<>]+)=*)'(.+)')").matcher(query);
		if (avMatcher.find()) {
			
			/*
			 * example:
			 * avMatcher.group(0) = @Version<'1.0.83.10'
			 * avMatcher.group(1) = @Version<'1.0.83.10'
			 * avMatcher.group(2) = <
			 * avMatcher.group(3) = <
			 * avMatcher.group(4) = 1.0.83.10
			 */
			
			// split the version number
			String[] versionComponents = DeviceListBuilder.parseVersion(avMatcher.group(4));
			
			// orderOperator keeps any trailing = and equOrderOperator drops it, so only the build
			// number comparison is inclusive: @version<='5.2' becomes (@versionnumber<'p0' or
			// (@versionnumber='p0' and @buildnumber<='p1')), where p0 and p1 are the first two
			// parts returned by parseVersion.
			String orderOperator = avMatcher.group(2);
			String equOrderOperator = avMatcher.group(3);
			
			String newQ = "(@versionnumber" + equOrderOperator + "'" + versionComponents[0] + "' or (@versionnumber='" +
					versionComponents[0] + "' and @buildnumber" + orderOperator + "'" + versionComponents[1] + "'))";

			query = query.replace(avMatcher.group(1), newQ);
		}
		else {
			//Check simple numeric version If the user query does not contain <,>,= signs
			Matcher v = Pattern.compile("(@(?i)version='(\\S+)')").matcher(query);
			if(v.find()){
				String version = v.group(2);
				// An exact version also matches its sub-versions: @version='7' becomes
				// (@version='7' or starts-with(@version, '7.')), which accepts 7.1 but not 70.
				String newQ = String.format("(@version='%s' or starts-with(@version, '%s.'))", version, version);
				query = query.replace(v.group(1), newQ);
			}
		}

		_log.info("query: " + query);
		try {
			expression = xpath.compile(query);
			result = (NodeList) expression.evaluate(xml, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			_log.error("Exception while compiling xpath '" + query + "'", e);
			throw new InternalException(e, "Exception while compiling xpath '" + query + "'", InternalException.USER_INPUT_ERROR);
		}
        
		
		_log.info("Result count: " + result.getLength());
		if (result.getLength() == 0) {
			deviceResult.setSuccess(false);
			deviceResult.setErrorMessage(NO_DEVICE_FOUND_PREFIX + query);
			return deviceResult;
		}
		
		
		DeviceResult res = null;
		// Outside mac grid mode three passes run from most to least preferred and the first
		// non-null result wins; the third findInList argument limits a pass to nodes whose remote
		// attribute is false.
		if (!ProductConfig.macGridMode) {
			// first try local devices
			_log.trace("Try to find existing local device");
			res = findInList(result, true, true, preferredName, clientId);
			if (res != null)
				return res;
			// try remote devices
			_log.trace("Try to find existing device (can be remote)");
			res = findInList(result, true, false, preferredName, clientId);
			if (res != null)
				return res;
			// try local devices that are not added
			_log.trace("Try to find local device (not in the list)");
			res = findInList(result, false, true, preferredName, clientId);
			if(res != null)
				return res; 
		}
		
		
		// try remote devices that are not added
		_log.trace("Try to find remote device that is not in the list");
		
		res = null;
		try {
			if (ProductConfig.macGridMode) {
				if (result.getLength() > 1) {
					_log.warn("Node list returned more than item. Expected only one item");
				} else if (result.getLength() == 0) {
					_log.error("Node list is empty");
					return null;
				}
				Element el = (Element)result.item(0);
				if (el == null) {
					_log.error("Node list is empty");
					return null;
				}
				String sn = el.getAttribute("serialnumber");
				
				if (sn == null) {
					_log.error("Could not find serialNumber attribute for headless node");
					return null;
				}
				
				res = reserveHeadlessDevice(sn, clientId, preferredName, el.getAttribute("name"), el.getAttribute("model"));
			} else {
				res = findInList(result, false, false, preferredName, clientId);
			}
			
			if (res != null)
				return res;
			
			res = new DeviceResult();
			res.setErrorMessage("Failed to find a device");
		} catch (NotEnoughTokensException e) {
			res = new DeviceResult();
			res.setErrorMessage("Failed to find a device, " + e.getMessage());
		}
			
		res.setSuccess(false);
		return res;
	}
	
	
	/**
	 * Maps a type name, ignoring case: android, ios or ios_app, bb or blackberry, and Windows
	 * Phone; any other name gives null, and a null name throws.
	 */
	@SuppressWarnings("unused")
	private LicenseFeature parseDeviceType(String sDeviceType) {
		LicenseFeature deviceType = null;
        if (sDeviceType.equalsIgnoreCase("android")) {
        	deviceType = LicenseFeature.ANDROID;
        }
        else if (sDeviceType.equalsIgnoreCase("ios") || sDeviceType.equalsIgnoreCase("ios_app")) {
        	deviceType = LicenseFeature.IPHONE;
        }
        else if (sDeviceType.equalsIgnoreCase("bb") || sDeviceType.equalsIgnoreCase("blackberry")) {
        	deviceType = LicenseFeature.BLACKBERRY;
        }
        else if (sDeviceType.equalsIgnoreCase("Windows Phone")) {
        	deviceType = LicenseFeature.WINDOWS_PHONE;
        }
        
        return deviceType;
	}

	private void init() {
		if(init)
			return;
		
		init = true;
	}

	/**
	 * Returns null unless a held or available device has serial sn, ignoring case. The name falls
	 * back from preferredName to xmlName, then to the identifier for IOS and IOS_APP devices or to
	 * model for the rest. It is then made unique, set and persisted. iOS devices are switched to
	 * debug mode with any failure ignored before the readiness wait.
	 */
	public DeviceResult reserveHeadlessDevice(String sn, String clientId, String preferredName, String xmlName, String model) {
		Device device = null;
		
		
		for (Device d: DeviceManager.getInstance().getHeldAndAvailableDevices()) {
			if (sn.equalsIgnoreCase(d.getDeviceInfo().getSerialNumber())){
				device  = d;
				break;
			}
		}
		
		if (device == null) {
			_log.error("Did not find headless device " + sn);
			return null;
		}
		
		DeviceResult result = new DeviceResult();
		
		String name = preferredName;
		
		if (Strings.isNullOrEmpty(name)) {
			name = xmlName;
			if (Strings.isNullOrEmpty(name)) {
				if (device.getDeviceInfo() != null
						&& (device.getDeviceInfo().getDeviceType() == DeviceType.IOS
								|| device.getDeviceInfo().getDeviceType() == DeviceType.IOS_APP)) {
					name = device.getDeviceInfo().getIdentifier().toString();
				} else {
					name = model;
				}
			}
		}
		
		// The chosen name is passed through assignUniqueName before being assigned, and only then
		// persisted.
		String generatedUniqueName = DeviceManager.getInstance().assignUniqueName(device, name);
		device.getDeviceInfo().setName(generatedUniqueName);
		
		if (device instanceof AbstractIosDevice) {
			try {
				((AbstractIosDevice)device).setDebugMode(true);
			} catch (Exception e) {
			}
		}
		
		DeviceManager.getInstance().persistDevice(device);
		
		prepareDevice(device);
		
		result.setClientID(clientId);
		result.setSerialNumber(sn);
		result.setDeviceName(device.getDeviceInfo().toString());
		result.setSuccess(true);
		return result;
	}
	
	/**
	 * Walks the nodes in order and returns the first device it can give to clientId. With added
	 * set only nodes marked added="true" count; with noCloud set only nodes whose remote attribute
	 * is false count. Offline nodes and nodes bound to another client's controller are always
	 * skipped. If nothing is taken and some node was refused for lack of tokens, the last such
	 * exception is thrown instead of returning null.
	 */
	private DeviceResult findInList(NodeList result, boolean added, boolean noCloud, String preferredName, String clientId){
		boolean cannotReserve = false;
		NotEnoughTokensException cannotReserveEx = null;
		for(int i = 0; result != null && i<result.getLength(); i++){
			DeviceResult deviceResult = new DeviceResult();
			Element elem = (Element)result.item(i);
			String status = elem.getAttribute("status");
			if (status != null && status.toLowerCase().contains("offline"))
				continue;
			String sAdded = elem.getAttribute("added");
			boolean isAdded = "true".equalsIgnoreCase(sAdded);
			
			String sIsLocal = elem.getAttribute("remote");
			// A missing remote attribute reads as an empty string, so such a node counts as
			// remote.
			boolean isLocalDevice = "false".equalsIgnoreCase(sIsLocal);

			String serialNumber = elem.getAttribute("serialnumber");
			if(added && !isAdded){
				_log.info(serialNumber + " not added. Continue...");
				continue;
			}
			
			if(noCloud && !isLocalDevice){
				_log.info(serialNumber + " not local. Continue...");
				continue;
			}
			
			// A device bound to another client's controller is skipped; one already bound to this
			// client may be handed out again.
			ControllerInterface ac = ControllerManager.getInstance().findControllerForDevice(serialNumber);
			if(ac != null && !ac.getClientID().equalsIgnoreCase(clientId)){
				continue;
			}

			boolean isReserved = false;
			CloudDeviceEntry e = (CloudDeviceEntry)elem.getUserData("remote-device");
			try {
				// Only remote nodes reserve here. A cloud entry is reserved through
				// CloudServerManager, except in mac grid mode, and attached to the result. An
				// added remote node without an entry must pass tryReserve(false). Any failure
				// skips the node.
				if (!isLocalDevice){	
					if (e != null){
						if (!ProductConfig.macGridMode) {
							CloudServerManager.getInstance().reserveDevice(e);
							isReserved = true;
						}
						deviceResult.setReady(true);
						deviceResult.setRemoteDevice(e);
					}
					else if (isAdded){
						Device d = DeviceManager.getInstance().findDevice(serialNumber);
						if (d == null || !d.tryReserve(false)){
							throw new RuntimeException("Could not reserve device " + serialNumber);
						}
					}
				}
			} catch (NotEnoughTokensException ex) {
				_log.warn("Unable to reserve device - not enough tokens", ex);
				cannotReserve = true;
				cannotReserveEx = ex;
				
				continue;
			} catch (Exception ex) {
				_log.warn("Unable to reserve device", ex);
				continue;
			}
			// Unadded node: take the held or available device with the same serial, name it as
			// reserveHeadlessDevice does, persist it and return success; if there is no such
			// device the loop moves on.
			if(!isAdded){
				for(Device d:DeviceManager.getInstance().getHeldAndAvailableDevices()){
					if(serialNumber.equalsIgnoreCase(d.getDeviceInfo().getSerialNumber())){
						String name = preferredName;
						if (Strings.isNullOrEmpty(name)) {
							name = elem.getAttribute("name");
							if (Strings.isNullOrEmpty(name)) {
								if (d.getDeviceInfo() != null
										&& (d.getDeviceInfo().getDeviceType() == DeviceType.IOS
												|| d.getDeviceInfo().getDeviceType() == DeviceType.IOS_APP)) {
									name = d.getDeviceInfo().getIdentifier().toString();
								} else {
									name = elem.getAttribute("model");
								}
							}
						}
						
						String generatedUniqueName = DeviceManager.getInstance().assignUniqueName(d, name);
						d.getDeviceInfo().setName(generatedUniqueName);
						
						if (d instanceof AbstractIosDevice) {
							try {
								((AbstractIosDevice)d).setDebugMode(true);
							} catch (Exception ex) {
							}
						}
						
						DeviceManager.getInstance().persistDevice(d);

						prepareDevice(d);
						
						deviceResult.setClientID(clientId);
						deviceResult.setSerialNumber(serialNumber);
						deviceResult.setDeviceName(d.getDeviceInfo().toString());
						deviceResult.setSuccess(true);
						return deviceResult;
					}
				}
			}
			else{
				// Added node: wait for readiness, then accept the device only in debug mode,
				// renaming it uniquely when a preferred name is given; the wait happens even if
				// the device is then rejected.
				Device d = DeviceManager.getInstance().findDevice(serialNumber);
				prepareDevice(d);
				if(d != null && d.isDebugMode()){
					deviceResult.setSerialNumber(serialNumber);
					if (!Strings.isNullOrEmpty(preferredName))
						d.getDeviceInfo().setName(DeviceManager.getInstance().assignUniqueName(d, preferredName));
					deviceResult.setDeviceName(d.getDeviceInfo().toString());
					deviceResult.setClientID(clientId);
					deviceResult.setSuccess(true);
					return deviceResult;
				}
			}
			// A cloud reservation made for a node that was not returned is released before the
			// next node is tried.
			if (isReserved){
				try {
					CloudServerManager.getInstance().releaseDeviceInternal(e, true, false);
				} catch (Exception e1) {
					_log.error("Unable to release device", e1);
				}
			}
		}
		if (cannotReserve)
			throw cannotReserveEx;
		return null;
	}

	
	/**
	 * Polls the state once a second, at most 30 times, and returns whether or not Ready or Open
	 * was reached; an interrupt only shortens the current sleep.
	 */
	private void prepareDevice(Device d)
	{
		// Wait up to 30 seconds for the device to become ready (skipped for Windows Phone emulators)
		boolean isWinEmulator = d.getDeviceInfo().isEmulator() && d.getDeviceInfo().getDeviceType() == DeviceType.WP8;
		if (!isWinEmulator) {
			for (int i = 0; i < 30; i++) {
				if ((d.getState() == DeviceStatus.Ready) || (d.getState() == DeviceStatus.Open))
					break;
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Returns null when deviceId maps to no host name or no device. It starts a session when there
	 * are no proxy settings, stops monitors, then optionally releases the cloud reservation and
	 * removes the device from the manager. A failing step is logged and rethrown, skipping the
	 * steps after it.
	 */
	public String releaseDevice(String deviceId, boolean removeFromManager, boolean cleanCloud) {
		_log.info("Release device: " + deviceId);
		Collection<ControllerInterface> lstControllers = ControllerManager.getInstance().getControllers();
		
		String hostName = DeviceManager.getInstance().getHostName(deviceId);
		Device dev = DeviceManager.getInstance().findDevice(hostName);
		
		if (hostName == null) {
			// NO host name found
			_log.warn("Couldn't identify device: " + deviceId);
			return null;
		}
		
		if (dev == null) {
			_log.error("Couldn't find device with SN: " + hostName);
			return null;
		}
		
		try{
			try {
				if (dev.getProxySettings() == null)
					dev.startSession();
				dev.stopMonitors();
			} catch (Exception e) {
				_log.error("Failed to Close Reflection or Stop Monitors on device: " + deviceId, e);
				throw e;
			}
			if (cleanCloud) {
				try {						
					CloudDeviceEntry remoteDevice = getRemoteDevice(dev);
					// Releases on the cloud only for a remote device with a cached entry;
					// otherwise it logs and carries on.
					if (dev.getDeviceInfo().isRemote() && remoteDevice != null)
						CloudServerManager.getInstance().releaseDevice(remoteDevice, false);
					 else 
						 _log.error("Couldn't release device " + dev.getDeviceInfo().getName());
				} catch (Exception e) {
					_log.error("Failed to release device on cloud: " + deviceId, e);
					throw e;
				}
			}
			if (removeFromManager){
				try {
					DeviceManager.getInstance().removeDevice(dev);
				} catch (Exception e) {
					_log.error("Failed to Remove device from Device Manager: " + deviceId, e);
					throw e;
				}	
			}
			
		}finally{
			// Runs after success and after a rethrown failure, so once both lookups succeeded the
			// device is unbound from each controller; a release is logged only where unbindDevice
			// reports true.
			for (ControllerInterface iController : lstControllers) {
					if (ControllerManager.getInstance().unbindDevice(iController, hostName)){
						_log.info("Device " + deviceId + " was released from the client's Controller " + iController.getClientID());
					}
			}
		}
		
		return hostName;
	}
	
	
	private CloudDeviceEntry getRemoteDevice(Device dev) {
		return CloudServerCache.CACHE.getCloudServerRemoteDevice(dev.getDeviceInfo().getSerialNumber());
	}
	
	private static String buildEmulatorFilter(String filter){
		if(filter.contains("@emulator="))
			return filter;
		
		return "(" + filter + ") and not(@emulator='true') ";
	}

}
