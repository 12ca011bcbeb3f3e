package com.torlelin.device;

import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.DumpOptionsBuilder;
import com.torlelin.device.dump.UiNode;
import com.torlelin.device.ios.DeviceTransform;
import com.torlelin.device.ios.DeviceUtils;
import com.torlelin.device.ios.usbmux.BridgePort;
import com.torlelin.device.screen.Screen;
import com.torlelin.image.ImageSearchService;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpFetcher;
import com.torlelin.image.agent.appiphone.AppiphoneDevice;
import com.torlelin.image.agent.cloudserver.CloudServerClient;
import com.torlelin.image.agent.cloudserver.CloudServerManager;
import com.torlelin.image.agent.iphone.iosbridge.IosUsbmuxDevice;
import com.torlelin.image.xpath.DumpTreeOverlay;
import com.torlelin.image.xpath.ElementFinder;
import com.torlelin.image.xpath.OptionsFactory;
import com.torlelin.imagestudio.AppUtils;
import com.torlelin.imagestudio.app.AppItem;
import com.torlelin.imagestudio.app.ApplicationManager;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.licenseutil.LicenseFeature;
import com.torlelin.utils.JSResult;
import com.torlelin.utils.NullProgressMonitor2;
import com.torlelin.utils.OperatingSystemUtil;
import com.torlelin.utils.ProgressListener;
import com.torlelin.utils.ReporterFacade;
import com.torlelin.utils.ThreadUtils;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.openqa.selenium.WebElement;
import org.python.google.common.collect.Maps;

public abstract class AbstractIosDevice extends AbstractDevice implements IosDevice, DeviceTransform {

	protected static Logger _log=Logger.getLogger(AbstractIosDevice.class);
	
	protected String version=null;
	protected double numericVersion=0;
	
	protected Boolean hybridEnabled =null;
	protected Boolean dumpEnabled=null;
	protected Boolean ios10=null;
	protected Boolean ios8=null;

	ImageSearchService imageAgent=null;
	
	protected long lastActionTime=System.currentTimeMillis();
	protected static long clickTimeInterval=0;
		
	private boolean enabled=false;

    private Map<String, Collection<String>> webViewClasses = null;

	private Integer currentTabId = null;
	private Boolean splitViewDump = null;
	
	private Boolean instrumentFlag;
	
	private boolean hasKeyboardInDump(UiNode dump){
		ElementFinder finder=ElementFinder.getInstance();
		// An empty dump never counts as showing a keyboard, even if the class names would match.
		return dump.getChildren().size()>0 && (finder.matches(dump, "xpath=//*[@class='UIAKeyboard']", OptionsFactory.create(true))
				|| finder.matches(dump, "xpath=//*[@class='Keyboard']", OptionsFactory.create(true)));
	}
	
	private void closeKeyboardByClicking(UiNode dump, String xpath){
		UiNode found[]=ElementFinder.getInstance().evaluateXPath(xpath, dump, false, false);
		if (found!=null && found.length>0){
			Rectangle bounds=found[0].getVisibleBounds();
			try {
				// Clicks the centre of the first matching node; with bounds x=10,width=40 the tap
				// lands at x=30.
				clickAt(null, -1, bounds.x+bounds.width/2, bounds.y+bounds.height/2, 1, false, 100);
			} catch (Exception e){
				// Only iOS 8 gets a second attempt; every other version rethrows the original
				// failure.
				if (!isIos8()){
					throw e;
				}
				// On iOS 8 retry with the coordinates swapped
				try {
					// The retry passes the y centre as x and x minus half the width as y, so it is
					// not a plain swap of the first tap.
					clickAt(null, -1, bounds.y+bounds.height/2, bounds.x-bounds.width/2, 1, false, 100);
				} catch (Exception e1){
					_log.warn("Failed to close keyboard by clicking");
				}
			}
		}
	}
	
	private String findKeyboardCloseLabel(UiNode dump){
		if (hasKeyboardInDump(dump)){
			// Labels are tried in this order and the first one found anywhere in the dump source
			// wins, so "Done" is preferred over "DONE".
			for (String label : new String[]{"Hide keyboard", "Done", "DONE", "done"}){
				// This is a substring test on the whole source, not a match on a node's label, so
				// any text containing the word counts.
				if (dump.getSource().contains(label)){
					return label;
				}
			}
		}
		return null;
	}
	
	/**
	 * True only when a keyboard is present and the source text mentions PopoverDismissRegion.
	 */
	private boolean hasPopoverDismissRegion(UiNode dump){
		if (hasKeyboardInDump(dump) && dump.getSource().contains("PopoverDismissRegion")){
			return true;
		}
		return false;
	}
	
	private void blurInputs(){
		// Blurs the active element and then every input element, so focus is dropped even if it is
		// not on the active element.
		StringBuffer buffer=new StringBuffer();
		buffer.append("document.activeElement.blur();");
		buffer.append("var inputs = document.querySelectorAll('input');");
		buffer.append("for(var i=0; i < inputs.length; i++) {");
		buffer.append("inputs[i].blur()};");
		executeScript2((String)null, 0, buffer.toString(), 0L);
	}
	
	// Drags from a quarter of the screen height down to the bottom edge
	private void dragDownFromTop(){
		Dimension size=getDeviceDimension();
		// On a 1000-pixel-high screen the drag runs from y=250 to y=999 along the horizontal
		// centre.
		drag(0, size.width/2, size.height/4, size.width/2, size.height-1, 100L);
	}
	
	@Override
	public String getVersion() {
		return version;
	};
	
	@Override
	public int getPort4() {
		// Truncates the value from getScreenScale, so a result of 10.3 gives 10.
		return (int)Math.floor(getScreenScale());
	}
	
	@Override
	public double getScreenScale() {
		// A version of null or "UNKNOWN" causes a fresh read from the device before parsing.
		if (version==null || version.equalsIgnoreCase("UNKNOWN")) {
			version=readDeviceOsVersion();
			// A blank reply is stored as "UNKNOWN" and 0.0 is returned, so the next call reads
			// from the device again.
			if (version==null || version.trim().isEmpty()) {
				setVersion("UNKNOWN");
				return 0.0;
			}
			setVersion(version);
		}
		// The scale comes from the parsed version string, not from screen measurements.
		return DeviceUtils.parseVersionNumber(version);
	}

	@Override
	public void setVersion(String newOsVersion) {
		this.version = newOsVersion;
		// If the full parse fails, the part before the first dot is used; "10.x" gives 10.0.
		// Without a dot, numericVersion keeps its old value.
		try {
			this.numericVersion=DeviceUtils.parseVersionNumber(version);
		}
		catch (Exception e) {
			_log.warn("Could not parse version "+version);
			if (version!=null && !version.isEmpty() && version.contains("."))
				try{
					this.numericVersion=Double.parseDouble(version.substring(0,version.indexOf(".")));
				} catch (NumberFormatException ne){
					_log.warn("Could not parse version "+version);
				}
		}
		// The flags are only replaced if every check succeeds; if one throws, the ones after it
		// keep their previous values.
		try{
			this.hybridEnabled = isMajorVersionAtLeast(version, 7);
			this.dumpEnabled = isMajorVersionAtLeast(version, 9);
			this.ios10 = isMajorVersionAtLeast(version, 10);
			this.ios8 = isMajorVersionEqual(version, 8);
		} catch (Exception e){
				_log.warn("Could not parse version number: "+version);
		}
	}
	
	@Override
	public boolean isScaleAccepted(double expectedScale) {
		double epsilon=0.000001;
		// The epsilon lets a value a hair below the expected one still be accepted despite
		// floating-point rounding.
		return getScreenScale()>=expectedScale-epsilon;
	}
	
	public static boolean isMajorVersionAtLeast(String osVersion, int expectedMajorVersion) {
		return DeviceGenericInfo.getMajorVersionNumber(osVersion) >= expectedMajorVersion;
	}

	public static boolean isMajorVersionEqual(String osVersion, int expectedMajorVersion) {
		return DeviceGenericInfo.getMajorVersionNumber(osVersion) == expectedMajorVersion;
	}
	
	@Override
	public boolean isConnected2() {
		// A null flag means the version is not known yet; the cache lookup is expected to fill it
		// in by setting the version.
		if (hybridEnabled==null){
			//fetch
			DeviceInfoCache.getInstance().getOrCreateDeviceInfo(this);
		}
		// If the lookup leaves the flag null, this check defaults to true.
		return hybridEnabled==null?true:hybridEnabled;
	}
	
	@Override
	public boolean isAvailable3() {
		if (dumpEnabled==null){
			//fetch
			DeviceInfoCache.getInstance().getOrCreateDeviceInfo(this);
		}
		return dumpEnabled==null?true:dumpEnabled;
	}
	
	private boolean isIos10Plus(){
		if (ios10==null){
			//fetch
			DeviceInfoCache.getInstance().getOrCreateDeviceInfo(this);
		}
		// An unknown version is treated as iOS 10 or later.
		return ios10==null?true:ios10;
	}

	private boolean isIos8(){
		if (ios8==null){
			//fetch
			DeviceInfoCache.getInstance().getOrCreateDeviceInfo(this);
		}
		// Unlike the other checks, an unknown version is treated as not iOS 8.
		return ios8 == null ? false : ios8;
	}


	@Override
	public Pair<LicenseFeature, String> getLicenseInfo(){
		return Pair.of(LicenseFeature.IPHONE, "iOS");
	}
	
	@Override
	public void refreshOverlay(DumpTreeOverlay overlay,ProgressListener monitor2) {
		overlay.refresh(HybridWebElement.createWebDump(this, ""),getDeviceRectangle());
	}
	
	@Override
	public List<WebElement> findWebViewElements() {
		List <WebElement> webViews=new ArrayList<WebElement>();
		List<WebDumpFetcher> fetchers=(List<WebDumpFetcher>)(List)collectWebDumps(false,NullProgressMonitor2.getInstance());
		for (WebDumpFetcher webDumpFetcher : fetchers) {
			webViews.add(webDumpFetcher.getWebViewElement());
		}
		return webViews;
	}
	
	@Override
	public List<Object> collectWebDumps(boolean full,ProgressListener monitor2) {
		List<Object> fetchers=new ArrayList<>();
		fetchers.add(HybridWebElement.createWebDump(this,""));
		return fetchers;
	}
	
	
	public boolean goBackInSafari(){
		String script="window.history.back();";
		JSResult result = JSResult.createJSResult(executeScript2("",0, script, 30000L));
		if (result != null && result.isSucceed()) {
			return true;
		}
		return false;
	}
	
	public boolean checkItunesInstalled(String deviceCommunicationMode){
		if ("usb".equalsIgnoreCase(deviceCommunicationMode)){
			// Only local USB devices on a non-macOS host are checked; every other case returns
			// true.
			if (!OperatingSystemUtil.isOsx()){ // Only if Windows.
				if (getDeviceInfo().isRemote()){
					return true; //No need to test remote devices.
				}
				String output=AppUtils.runCommand(null, "cmd.exe", "/C", "net", "start");
				// The "is not recognized as an" text means the service list could not be read, and
				// that is let through as installed.
				if (output!=null && (output.contains("Apple Mobile Device") || output.contains("is not recognized as an"))){
					return true;
				}
				// The user may choose to continue without the service; false is returned only when
				// they decline.
				if (!ReporterFacade.matchesFilter("In order to connect an iOS device, iTunes should be installed on the machine and 'Apple Mobile Device' " +
						"service should be started. Continue?", "Failure. iTunes is not installed on the machine.")){
					return false;
				}
			}
		}
		return true;
	}
	
	protected String getCloudBundleId(String bundleName){
		// Bundle lookup goes through the active cloud server, so it is refused for local devices.
		if (!getDeviceInfo().isRemote()){
			throw new InternalException(null, "Cloud Applications actions are forbidden for local devices", InternalException.USER_INPUT_ERROR);
		}	
		CloudServerManager ssm = CloudServerManager.getInstance();
		CloudServerClient cloudServerClient = ssm.getCloudServer(ssm.getActiveServerKey());
		try {
			return cloudServerClient.fetchBundleId(toBundleId(bundleName), getDeviceInfo().getSerialNumber());
		}
		catch (Exception exc){
			throw new InternalException(exc, "Failed to get bundle id for cloud application: "+bundleName, InternalException.OPERATION_FAILURE);
		}
	}
	
	
	@Override
	public boolean waitForDumpReady(long licenseTimeout) {
		// Polls about every two seconds until a dump reply comes back; errors just count as "not
		// ready".
		long start=System.currentTimeMillis();
		while (true){
			try {
				ByteArrayOutputStream stream=sendCommand("dump", Collections.<String,String>emptyMap());
				if (stream!=null){
					return true;
				}
			} 
			catch(Exception exc){
			}
			
			long delta =System.currentTimeMillis()-start;
			// The timeout is checked after each attempt, so at least one attempt is always made,
			// even with a zero timeout.
			if (delta>licenseTimeout){
				return false;
			}
			ThreadUtils.sleep(2000);
		}
	}
	
	@Override
	public boolean hasController() {
		return isLocked2();
	}
	
	@Override
	public boolean hasTextInputMethod() {
		//We don't have it for now.
		return false;
	}
	
	protected boolean isKeyboardDisplayed(UiNode dump){
		// If isAvailable3 is true this always reports no keyboard and never looks at the dump.
		if (isAvailable3()){ //Same condition as dump.
			return false;
		}
		if (dump==null){
			dump=dumpView(DumpOptions.builder()
					.setNonInstrumentedOnly(true)
					.setCodeLocation(CodeLoc.CL0116)
					.addKnownXpath("//*[@class='UIAKeyboard']")
					.build());
		}
		UiNode childs[]=ElementFinder.getInstance().evaluateXPath("//*[@class='UIAKeyboard']",dump, false,false);
		return (childs != null && childs.length > 0);
	}
	
	/**
	 * checks the time from the last time a mouse action was performed, and if its less than the expected interval it sleeps
	 */
	public void waitForClickInterval(){
		if (clickTimeInterval>0){
			// Makes sure at least clickTimeInterval ms pass since lastActionTime; with a 500 ms
			// interval and 200 ms elapsed it sleeps 300 ms.
			long timeSince=System.currentTimeMillis()-lastActionTime;
			if (timeSince<clickTimeInterval){
				long tt=clickTimeInterval-timeSince;
				ThreadUtils.sleep(tt);
				_log.warn("Sleeping before click: "+tt);
			}
		}
	}
	
	/**
	 * Loads the click time interval from the studio configuration
	 */
	public static void loadClickTimeInterval(){
		try{
			// A missing or unparsable property sets the interval to 0, which turns the wait off.
			clickTimeInterval=Long.parseLong(StudioConfiguration.getInstance2().getProperty("clickTimeInterval"));
		} catch (Exception e){
			clickTimeInterval=0;
		}
		if (clickTimeInterval>0){
			_log.warn("ClickTimeInterval was set to: "+clickTimeInterval);
		}
	}
	
	public void resetLastActionTime(){
		lastActionTime=System.currentTimeMillis();
	}
	
	@Override
	public void openUrl(String url){
		_log.info("open url: "+url);
		String cmd="safari:"+url;
		checkElementState(cmd,false,true);
	}
	
	@Override
	public int countElements(UiNode element) {
		int count=-1;
		Exception exc=null;
		try{
			String ret=new NativeElementLocator(this,element).getProperty("getNumOfComponents");
			if (ret!=null && !ret.isEmpty()){
				// Expects a reply like "x: 3": quotes are removed and the number after the first
				// colon is used.
				count=Integer.parseInt(ret.replace("\"", "").split(":")[1].trim());
			}
		} catch (Exception e){
			exc=e;
		}
		// -1 stands for "not obtained", covering both an empty reply and a parse failure; the
		// first cause is kept.
		if (count==-1){
			throw new InternalException(exc, "Failed to get component count in picker: " + element, InternalException.OPERATION_FAILURE);
		}
		return count;
	}

	@Override
	public void pressElement(UiNode element, Integer position, int index) {
		pressElementAt(element,position,index,2);	
	}

	@Override
	public void pressElementAt(UiNode element, Integer position, int index, Integer numberOfClick) {
		try {
			String result=new NativeElementLocator(this,element).getProperty("selectRow:"+ index + " inComponent:" + position );
			((AppiphoneDevice)this).captureRegion(result,element.getVisibleBounds(),numberOfClick,false);
		} catch (Exception e){
			throw new InternalException(e, "Failed to set selected index: " + index + " in picker: " + element + " component: " + position, InternalException.OPERATION_FAILURE);
		}
	}
	
	
	@Override
	public String getElementName(UiNode element, int position) {
		try {
			// The reply is split on ';': the second field's value after its colon is the selected
			// value.
			String value = new NativeElementLocator(this,element).getProperty("getSelectedValueInComponents:" + position).split(";")[1].split(":")[1].trim();
			return value;
		} catch (Exception e){
			throw new InternalException(e, "Failed to get selected value in picker: " + element + " component: " + position, InternalException.OPERATION_FAILURE);
		}
	}
	@Override
	public int getElementCount(UiNode element,int position) {
		try {
			String value = new NativeElementLocator(this,element).getProperty("getSelectedValueInComponents:" + position);
			// The first ';' field holds the selected index after its colon.
			return Integer.valueOf(Integer.parseInt(value.split(";")[0].split(":")[1].trim()));
		} catch (Exception e){
			e.printStackTrace();
			throw new InternalException(e, "Failed to get selected index in picker: " + element + " component: " + position, InternalException.OPERATION_FAILURE);
		}
	}

	@Override
	public String getAttribute(UiNode element, String date) {
		String ret;
		try {
			NativeElementLocator e = new NativeElementLocator(this,element);
			// Slashes are turned into dots before the date is sent, so "1/2/3" becomes "1.2.3".
			date=date.replace('/','.');
			ret = e.getProperty("selectDate:'"+date+"'");
		} catch (Exception e){
			throw new InternalException(e, "Failed to set date for picker: " + element, InternalException.OPERATION_FAILURE);
		}
		return ret;
	}
	
	@Override
	public String getSourceValue(UiNode element, String time) {
		String st;
		try {
			NativeElementLocator e = new NativeElementLocator(this,element);
			st = e.getProperty("selectTime:'"+time+"'");
		} catch (Exception e){
			throw new InternalException(e, "Failed to set time for picker: " + element, InternalException.OPERATION_FAILURE);
		}
		return st;
	}
	
	@Override 
	public String getNodeValue(UiNode element, String dateTime) {
		String result;
		try {
			NativeElementLocator e = new NativeElementLocator(this,element);
			result = e.getProperty("selectDateTime:'" + dateTime +"'");
		} catch (Exception e){
			throw new InternalException(e, "Failed to set datetime for datepicker: " + element, InternalException.OPERATION_FAILURE);
		}
		return result;
	}
	
	@Override
	public UiNode getCurrentDump(){
		return getDumpInternal(true);
	}

	private UiNode getDumpInternal(boolean full) {
		// A dump needs both a controller and isConnected2 to be true.
		if (!hasController() || !isConnected2()){
			throw new InternalException(null, "Non instrumented dump is not supported for this device", InternalException.USER_INPUT_ERROR);
		}
		DumpOptionsBuilder builder = DumpOptions.builder()
				.setNonInstrumentedOnly(true)
				.setIncludeXCElementType(instrumentFlag);
		if (full) {
			builder.setDumpAllAttributes().setCodeLocation(CodeLoc.CL0118);
		} else {
			builder.setCodeLocation(CodeLoc.CL0117);
		}

		return dumpView(builder.build());
		
	}
	
	@Override
	public void setAutoRecovery(Boolean enabled) {
		instrumentFlag = enabled;
	}
	
	@Override
	public void releaseResources(){
		try {
			resetState();
		} catch (Exception e){
			throw new InternalException(e, "Failed to init injector", InternalException.INTERNAL_ERROR);
		}
	}
	
	
	public String readDeviceOsVersion() {
		String version=null;
		ByteArrayOutputStream output=null;
		try {
			output=sendCommand("getDeviceOSVersion", Collections.<String,String>emptyMap());
			// The reply is first decoded as UTF-16; if that throws and some output exists, UTF-8
			// is tried instead.
			version=new String(output.toByteArray(), "UTF-16");
		} catch (Exception e){
			if (e.getMessage()!=null){
				_log.debug(e.getMessage());
			}
			if (output!=null){
				try {
					version=new String(output.toByteArray(), "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					_log.debug(e1.getMessage());
				}
			}
		}
		return version;
	}	
	

	@Override
	public void setVerbose(boolean verbose) {
		this.enabled=verbose;
	}

	public IosUsbmuxDevice getIosBridge() {
		return (IosUsbmuxDevice)controlObject;
	}
	
	@Override
	public boolean isReady() {
		IosUsbmuxDevice bridge=getIosBridge();
		return bridge!=null && bridge.getConnected();
	}
	
	public void waitForAppLaunch(TriState waitForIdle) {
		long time=1000L;
		ThreadUtils.sleep(time);
		boolean hasApp=false;
		if (isConnected2()){
			// Up to four tries, one second apart. An empty hierarchy, or a foreground app other
			// than springboard, counts as launched.
			for (int i=0; i<4; ++i) {
				UiNode node=dumpHierarchy(CodeLoc.CL0008, new String[0]);
				if (!node.hasChildren()){
					hasApp=true;
					break;
				}
				if (node.getActivity()==null || "com.apple.springboard".equals(node.getActivity())){
					ThreadUtils.sleep(time);
					continue;
				}
				hasApp=true;
				break;
			}
		}
		
		if (!hasApp){
			_log.warn("The app was not found. This might be due to extensive launch time or total failure to launch");
			boolean foundContent=false;
			// Waits while the screen reads as blank and stops at the first non-blank frame after a
			// blank one; at most four seconds.
			for (int i=0; i<4; ++i) {
				if (isScreenBlank()){
					foundContent=true;
				}
				else if (foundContent){
					break;
				}
				ThreadUtils.sleep(time);
			}
		}
		else{
			//After all seems to have content on the screen
			ThreadUtils.sleep(time);
		}
		
		long maxSearchTime = TimeUnit.SECONDS.toMillis(7);

		waitForLaunchTimeout(maxSearchTime, waitForIdle);
	}
	
	/**
	 * We suppose that all launches take at least the given time. Override this if needed
	 * @param millis maximum search time in millis (i.e. it can continue for this time in its retrials)
	 */
	public void waitForLaunchTimeout(long millis, TriState waitForIdle) {
	}
	
	public boolean isScreenBlank() {
		Screen img=getScreen(false);
		// Blank means the four pixels next to the centre all have an RGB value of exactly 0. A
		// missing screenshot counts as blank.
		if (img!=null && img.getImage()!=null){
			// Checks four pixels around the center for black
			int centerx=img.getImage().getWidth() / 2;
			int centery=img.getImage().getHeight() / 2;
			return img.getImage().getRGB(centerx-1,centery-1)==0 && 
					img.getImage().getRGB(centerx+1,centery+1)==0 &&
					img.getImage().getRGB(centerx-1,centery+1)==0 &&
					img.getImage().getRGB(centerx+1,centery-1)==0
					;
		}
		return true;
	}


    public Collection<String> getWebViewClasses() {
        // The map is built only once, under the object lock; later reads happen outside the lock.
        synchronized (this) {
            if (webViewClasses == null) {
                loadWebViewClasses();
            }
        }
        return webViewClasses.get(getSafariBundleId(DeviceType.IOS));
    }


    private void loadWebViewClasses() {
        webViewClasses = Maps.newHashMap();
        Properties properties = StudioConfiguration.getInstance2().getProperties();
        String webViewSufix = "-webViewClass";
        Enumeration<?> enumeration = properties.propertyNames();
        while (enumeration.hasMoreElements()) {
            String s = enumeration.nextElement().toString();
            if (s.contains(webViewSufix)) {
                // For a key "foo-webViewClass" the prefix "foo" is the bundle, and the value is
                // split on spaces, commas and square brackets.
                webViewClasses.put(s.substring(0, s.length() - webViewSufix.length()), Lists.newArrayList(properties.getProperty(s).split("[ ,\\[\\]]")));
            }
        }

        // A second pass drops the empty strings that splitting leaves behind.
        for (String bundle : webViewClasses.keySet()) {
            webViewClasses.put(bundle, Collections2.filter(webViewClasses.get(bundle), new NonEmptyPredicate(this)));
        }

    }

    private String getSafariBundleId(DeviceType deviceType) {
        String packageName = createAppInfo().getPackageName();
        Collection<AppItem> appItems = Collections2.filter(ApplicationManager.getInstance().getApplicationsByPlatform(deviceType), new BundleIdPredicate(this, packageName));
        // The first matching application's bundle id is used; null is returned if none matches.
        if (!appItems.isEmpty()) {
            return appItems.iterator().next().getBundleIdentifier();
        }
        return null;
    }
	
	
	@Override
	public boolean canHandleAll(HardwareKey tt) {
		throw new InternalException(null, "Button Multi Click is not supported in an iOS device", InternalException.INTERNAL_ERROR);
	}
	
	@Override
	public boolean canRecord(HardwareKey tt){
		throw new InternalException(null, "Button Long Click is not supported in an iOS device", InternalException.INTERNAL_ERROR);
	}


	@Override
	public BridgePort transform(BridgePort p) {
		return p;
	}
	
	@Override
	public AbstractDevice getDriver() {
		return this;
	}

	@Override
	public String getCurrentBrowserTabId() {
		ensureSafariForeground();
		
		Integer ret;

		// A tab chosen earlier wins; otherwise the tab is looked up, with one retry if the first
		// lookup returns null.
		if (currentTabId != null) {
			ret = currentTabId;
		}
		else {
			ret = findTabByUrl((UiNode)null, (Integer)null, (Map)null);
			if (ret == null) {
				ret = findTabByUrl((UiNode)null, (Integer)null, (Map)null);
			}
		}
		if (ret==null){
			throw new InternalException(null, "Failed to get current window handle.", InternalException.OPERATION_FAILURE);
		}
		_log.debug("current tab ids"+ ret);
		return ret.toString();
	}

	@Override
	public List<String> listTabIds() {
		ensureSafariForeground();
        List<String> tabIds = getWebInspector().getSessions().keySet().stream()
                .map(Object::toString)
                .collect(Collectors.toList());
        
        if (org.boon.Lists.isEmpty(tabIds)) {
			throw new InternalException(null, "Failed to get window handles, or no window is open.", InternalException.OPERATION_FAILURE);
		}
		_log.debug("list tab ids:" + tabIds.toString());
		return tabIds;
	}

	@Override
	public boolean switchToTab(String tabId) {
		ensureSafariForeground();
		setSafariTabId(tabId);
		return true;
	}
	
	private void setCurrentTabId(Integer tabId) {
		currentTabId = tabId;
	}
	
	private void setSafariTabId(String tabId) {
		try {
			// Tab ids have to be integers; an id that is not a number clears the current choice
			// before the error is thrown.
			setCurrentTabId(Integer.parseInt(tabId));
		}
		catch (NumberFormatException exc) {
			_log.warn("Failed to parse safari tab id, safari tab id must be Integer", exc);
			clearSafariTabId();
			throw new InternalException(exc, "safari tab id must be an Integer (" + tabId + ")", InternalException.USER_INPUT_ERROR);
		}
	}
	
	private void clearSafariTabId() {
		setCurrentTabId((Integer)null);
	}
	
	private void ensureSafariForeground() {
		String foregroundBundle = getFrontmostBundleId();
		// Only Safari is accepted; it then becomes the web inspector target.
		if (!"com.apple.mobilesafari".equalsIgnoreCase(foregroundBundle)) {
			throw new InternalException(null, "Operation only supported when Safari is in the foreground.", InternalException.USER_INPUT_ERROR);
		}
		setWebInspectorForActivity(foregroundBundle);
	}

	private void refreshForeground() {
		String foregroundBundle = getFrontmostBundleId();
		setWebInspectorForActivity(foregroundBundle);
	}

	@Override
	public void setVerboseLogging(Boolean enable) {
		this.splitViewDump = enable;
	}
	
	public boolean isSplitViewDump() {
		// When no explicit value has been set, the project setting decides.
		if (splitViewDump == null) {
			return StudioConfiguration.getInstance2().getBooleanProperty(ProjectProperty.SPLIT_VIEW_DUMP_IOS);
		}
		return splitViewDump;
	}
	
	@Override
	public Object getControlObject() {
		return getIosBridge();
	}
	
	@Override
	public Object findElementAt(java.awt.Point p) {
		return createActionAtPoint(p);
	}
	
}
