package com.torlelin.image.agent.wp;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.wp.WPDevicesService;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceType;
import com.torlelin.device.Orientation;
import com.torlelin.device.dump.CodeLocatable;
import com.torlelin.device.dump.UiNode;
import com.torlelin.device.wp.WPConnectionManager;
import com.torlelin.device.wp.messages.WPDeviceMsg;
import com.torlelin.device.wp.messages.WPGeneralMsg;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.image.agent.commands.CommandParams;
import com.torlelin.image.agent.wp.element.WPElement;
import com.torlelin.imagestudio.model.TaskTimer;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.openqa.selenium.WebElement;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * A Windows Phone device (phone or emulator, local or on a cloud agent): commands go through
 * WPDeviceManager to the agent on the phone, the UI dump is read from it as XML and turned into
 * XamlElement nodes (instrumented application) or UiaElement nodes (UI automation), and those nodes
 * into WPElement web elements that the commands address.
 */
public class WpUiHandler extends AbstractDevice implements WPDevice {

	private static final Logger log = Logger.getLogger(WpUiHandler.class);

	private static final int STATUS_BAR_HEIGHT = 32;

	private volatile WPTransformer transformer = new WPIdentityTransformer();
	private volatile Dimension displaySize;
	private volatile Orientation orientation = Orientation.PORTRAIT;
	private volatile TaskTimer progressTimer;
	private volatile int panoramaIndex;
	private com.torlelin.image.agent.wp.WPElement selection;
	private com.torlelin.image.agent.wp.WPElement lastElement;
	private int pollInterval = 0;
	private int timeout = 0;
	private int searchDepth = 0;
	private List<WebElement> elements = new ArrayList<WebElement>();
	private volatile boolean instrumented = false;
	private volatile String nonInstrumentedObjects = "true";
	private volatile String appType = "XAP";

	public WpUiHandler(DeviceInfo deviceInfo) {
		super(deviceInfo);
	}

	public WpUiHandler(WPDeviceMsg deviceMsg) {
		this(new DeviceInfo(WPConnectionManager.getDeviceName(deviceMsg), toSerialNumber(deviceMsg), DeviceType.WP8));
		getDeviceInfo().setWpIdentifier(deviceMsg.getId());
		getDeviceInfo().setEmulator(deviceMsg.isEmulator());
	}

	public WpUiHandler(CloudServerDeviceInfo remoteDeviceInfo) {
		this(new DeviceInfo(remoteDeviceInfo.getDescription(), remoteDeviceInfo.getDeviceId(), DeviceType.WP8));
	}

	/**
	 * The serial number of a listed device: an emulator's id, or the phone's connectivity guid.
	 */
	public static String toSerialNumber(WPDeviceMsg deviceMsg) {
		return WPConnectionManager.getDeviceId(deviceMsg);
	}

	/**
	 * Runs a key command on the phone: the keyboard is closed, as the phone does it, with the Back
	 * button. Other commands go to executeCommand(String, CommandParams).
	 */
	public void executeCommand(String command, CommandParams params, int x, boolean hold, int y, int timeout) {
		if (HardwareKey.CloseKeyboard.getAutomatorValue().equals(command)) {
			WPDeviceManager.getInstance().pressBack(this);
		} else {
			executeCommand(command, params);
		}
	}

	public boolean hasDevice() {
		return getDeviceInfo() != null && getDeviceInfo().getSerialNumber() != null;
	}

	/**
	 * True when the agent on the phone answers.
	 */
	public boolean isDeviceActive() {
		return isConnected();
	}

	@Override
	public boolean isConnected() {
		try {
			WPGeneralMsg msg = WPDeviceManager.getInstance().getDeviceInfo(this);
			return msg != null && !msg.isError();
		} catch (Exception e) {
			log.debug("Windows Phone device " + getSerialNumber() + " does not answer", e);
			return false;
		}
	}

	/**
	 * Forgets what was learned of the last screen (the selected and last panorama elements, the
	 * collected elements and the search state) and sets the device up again, which starts the
	 * agent on the phone when it does not answer.
	 */
	public void reset() {
		clearScreenState();
		try {
			WPDeviceManager.getInstance().setupDevice(this);
		} catch (Exception e) {
			log.warn("Cannot set up Windows Phone device " + getSerialNumber(), e);
		}
	}

	private void clearScreenState() {
		selection = null;
		lastElement = null;
		elements = new ArrayList<WebElement>();
		pollInterval = 0;
		searchDepth = 0;
	}

	@Override
	public void setDisplaySize(int rotation, Dimension displaySize) {
		this.displaySize = displaySize;
		updateTransformer();
	}

	@Override
	public Dimension getPhysicalScreenSize() {
		return displaySize;
	}

	public Rectangle getDeviceRectangle() {
		Dimension size = displaySize;
		return size == null ? null : new Rectangle(0, 0, size.width, size.height);
	}

	public int getStatusBarHeight() {
		return STATUS_BAR_HEIGHT;
	}

	@Override
	public WPTransformer getOrientationTransformer() {
		return transformer;
	}

	private void updateTransformer() {
		if (orientation == Orientation.LANDSCAPE && displaySize != null) {
			transformer = new WPOrientationTransformer(displaySize);
		} else {
			transformer = new WPIdentityTransformer();
		}
	}

	@Override
	public WPDevicesService getDeviceService(int timeoutSec) {
		String[] hostAndPort = getDeviceInfo().getUniqueId().split(":");
		return AgentManagementClientFactory.createWPService(hostAndPort[0], Integer.parseInt(hostAndPort[1]), timeoutSec * 1000, getDeviceInfo().isAgentSecured());
	}

	/**
	 * Turns the screen to landscape (or back); answers whether the agent on the phone could be
	 * reached to do so.
	 */
	@Override
	public boolean setLandscape(boolean landscape) {
		if (!isConnected()) {
			return false;
		}
		addListener(landscape ? Orientation.LANDSCAPE : Orientation.PORTRAIT);
		return true;
	}

	/**
	 * Takes the orientation the device was locked to, so images and commands are turned with it.
	 */
	@Override
	public void addListener(Orientation orientation) {
		this.orientation = orientation;
		updateTransformer();
	}

	/**
	 * Turns to landscape, timing the change with the given timer.
	 */
	@Override
	public void setProgressDialog(TaskTimer timer) {
		progressTimer = timer;
		timer.start();
		addListener(Orientation.LANDSCAPE);
		timer.logElapsedTo("Set landscape orientation", log);
	}

	/**
	 * Orientation can be set only in an instrumented application; the phone is asked when query
	 * is set.
	 */
	public boolean isOrientationSupported(boolean query) {
		return isInstrumentedRunning(query);
	}

	@Override
	public void clickElement(WebElement e) {
		e.click();
	}

	@Override
	public void setPanoramaIndex(int panoramaIndex) {
		this.panoramaIndex = panoramaIndex;
	}

	@Override
	public com.torlelin.image.agent.wp.WPElement getSelection() {
		return selection;
	}

	@Override
	public void setSelection(com.torlelin.image.agent.wp.WPElement element) {
		this.selection = element;
	}

	@Override
	public com.torlelin.image.agent.wp.WPElement getLastElement() {
		return lastElement;
	}

	@Override
	public void setLastElement(com.torlelin.image.agent.wp.WPElement element) {
		this.lastElement = element;
	}

	@Override
	public int getPollInterval() {
		return pollInterval;
	}

	@Override
	public int getTimeout() {
		return timeout;
	}

	@Override
	public void setPollInterval(int value) {
		this.pollInterval = value;
	}

	@Override
	public int getSearchDepth() {
		return searchDepth;
	}

	@Override
	public void setSearchDepth(int value) {
		this.searchDepth = value;
	}

	/**
	 * True when an instrumented application runs on the phone: asked of the phone when query is
	 * set, else as last known.
	 */
	public boolean isInstrumentedRunning(boolean query) {
		if (!query) {
			return instrumented;
		}
		try {
			WPGeneralMsg msg = WPDeviceManager.getInstance().getApplicationType(this);
			instrumented = msg != null && !msg.isError();
			if (instrumented && msg.getValue() != null) {
				appType = msg.getValue();
			}
		} catch (Exception e) {
			instrumented = false;
		}
		return instrumented;
	}

	/**
	 * True when the application that runs on the phone is the named one.
	 */
	public boolean isProcessRunning(String applicationName) {
		WPGeneralMsg appId = WPDeviceManager.getInstance().getApplicationId(this);
		return appId != null && !appId.isError() && applicationName.equals(appId.getValue());
	}

	@Override
	public void setInstrumentFlag(boolean instrumented) {
		this.instrumented = instrumented;
	}

	public String getAppType() {
		return appType;
	}

	public String getNonInstrumentedObjects() {
		return nonInstrumentedObjects;
	}

	public void setNonInstrumentedObjects(String value) {
		this.nonInstrumentedObjects = value;
	}

	/**
	 * Downloads the log of the application that runs on the phone into the folder; true when it
	 * was downloaded, so the folder can be opened.
	 */
	public boolean canOpen(String path) {
		WPGeneralMsg appId = WPDeviceManager.getInstance().getApplicationId(this);
		if (appId == null || appId.isError()) {
			return false;
		}
		DeviceInfo info = getDeviceInfo();
		WPGeneralMsg msg = WPDeviceManager.getInstance().downloadAppLog(info.getWpIdentifier(), appId.getValue(), path, info.isRemote(), info.getUniqueId(), info.isAgentSecured());
		return msg != null && !msg.isError();
	}

	/**
	 * Reads the UI dump of the phone: the application's XAML tree when an instrumented
	 * application runs, else the UI automation tree of the screen.
	 */
	@Override
	public UiNode dumpHierarchy(CodeLocatable codeLocatable, String... dumpTypes) {
		clearScreenState();
		boolean xaml = isInstrumentedRunning(true);
		String xml;
		if (getDeviceInfo().isRemote()) {
			xml = WPDeviceManager.getInstance().queryVersionInfo(this, xaml, false);
		} else if (xaml) {
			xml = WPConnectionManager.getInstance().sendCommand(getDeviceInfo().getConnectionHost(), WPConnectionManager.DUMP_COMMAND, "{}");
		} else {
			xml = WPConnectionManager.getInstance().getVisualDump(getDeviceInfo().getHost(), WPConnectionManager.DUMP_UI_COMMAND, "{}");
		}
		if (xml == null || xml.trim().isEmpty()) {
			return null;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			org.w3c.dom.Element root = doc.getDocumentElement();
			UiNode node = xaml ? new XamlElement(root, this, root.getTagName()) : new UiaElement(root, this, root.getTagName());
			transformer.transformElement(node, true);
			return node;
		} catch (Exception e) {
			throw new RuntimeException("Cannot read the UI dump of Windows Phone device " + getSerialNumber(), e);
		}
	}

	public UiNode findUiNode(CodeLocatable codeLocatable, String... dumpTypes) {
		return dumpHierarchy(codeLocatable, dumpTypes);
	}

	public List<WebElement> getElementTree(UiNode root) {
		return findElements(root);
	}

	public List<WebElement> collectElements(UiNode root) {
		return findElements(root);
	}

	/**
	 * The elements of the dump under the node (the node included), parents before children.
	 */
	@Override
	public List<WebElement> findElements(UiNode parentXmlNode) {
		List<WebElement> result = new ArrayList<WebElement>();
		if (parentXmlNode != null) {
			collect(parentXmlNode, new HashMap<String, Integer>(), result);
		}
		elements = result;
		return result;
	}

	private void collect(UiNode node, Map<String, Integer> indexByClass, List<WebElement> result) {
		WPElement element = toElement(node, indexByClass);
		result.add(element);
		if (node.getChildren() != null) {
			for (UiNode child : node.getChildren()) {
				collect(child, indexByClass, result);
			}
		}
	}

	/**
	 * Builds the element that addresses a dump node; the index counts the earlier nodes of the same
	 * class in the dump.
	 */
	private WPElement toElement(UiNode node, Map<String, Integer> indexByClass) {
		WPElement element = new WPElement();
		element.setDevice(this);
		String type = node.getPropertyValue(com.torlelin.image.agent.wp.WPElement.CLASS);
		element.setAutomationId(type);
		element.setType(node.getPropertyValue(com.torlelin.image.agent.wp.WPElement.BASE_CLASS));
		element.setName(node.getPropertyValue(com.torlelin.image.agent.wp.WPElement.NAME));
		element.setContent(node.getPropertyValue(com.torlelin.image.agent.wp.WPElement.CONTENT));
		element.setText(node.getPropertyValue(com.torlelin.image.agent.wp.WPElement.TEXT));
		Rectangle bounds = node.getVisibleBounds();
		if (bounds != null) {
			element.setX(bounds.x);
			element.setY(bounds.y);
			element.setWidth(bounds.width);
			element.setHeight(bounds.height);
		}
		if (node instanceof com.torlelin.image.agent.wp.WPElement) {
			element.setRawBounds(((com.torlelin.image.agent.wp.WPElement) node).getRawBounds());
		}
		Integer index = indexByClass.get(type);
		index = (index == null) ? 0 : index + 1;
		indexByClass.put(type, index);
		element.setIndex(index);
		return element;
	}

	/**
	 * The element of a dump node; the timeout is not used, the node is read from the dump at hand.
	 */
	@Override
	public WPElement findElement(UiNode node, Integer timeout) {
		UiNode root = node;
		while (root.getParent() != null) {
			root = root.getParent();
		}
		Map<String, Integer> indexByClass = new HashMap<String, Integer>();
		for (WebElement e : findElements(root)) {
			WPElement element = (WPElement) e;
			if (matches(element, node)) {
				return element;
			}
		}
		return toElement(node, indexByClass);
	}

	public WPElement findWpElement(UiNode node, int timeout) {
		return findElement(node, timeout);
	}

	private boolean matches(WPElement element, UiNode node) {
		Rectangle bounds = node.getVisibleBounds();
		return bounds != null && element.getX() == bounds.x && element.getY() == bounds.y
				&& element.getWidth() == bounds.width && element.getHeight() == bounds.height
				&& same(element.getAutomationId(), node.getPropertyValue(com.torlelin.image.agent.wp.WPElement.CLASS));
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * The element of the node whose index of its class is the one given for that class name.
	 */
	@Override
	public WPElement findElementByAttributes(UiNode element, HashMap<String, Integer> attributes) {
		WPElement found = findElement(element, null);
		Integer index = attributes == null ? null : attributes.get(found.getAutomationId());
		if (index != null) {
			found.setIndex(index);
		}
		return found;
	}

	public List<WebElement> findElementsByProperty(String property, String value, List<WebElement> elements) {
		List<WebElement> result = new ArrayList<WebElement>();
		if (elements == null) {
			return result;
		}
		for (WebElement e : elements) {
			WPElement element = (WPElement) e;
			String actual = "baseClass".equals(property) ? element.getType() : element.getAttribute(property);
			if (value.equals(actual)) {
				result.add(element);
			}
		}
		return result;
	}

	@Override
	public void setElements(List<WebElement> elements) {
		this.elements = elements;
	}

	/**
	 * The first displayed element of the list, null when none is.
	 */
	@Override
	public WebElement findFirstElement(List<WebElement> elements) {
		if (elements == null) {
			return null;
		}
		for (WebElement e : elements) {
			if (e.isDisplayed()) {
				return e;
			}
		}
		return null;
	}

	/**
	 * The scale from the element's coordinates to the screen's.
	 */
	@Override
	public double getScore(WPElement element) {
		return getScreenScale();
	}

	/**
	 * Makes the element address this device before its centre is computed.
	 */
	@Override
	public void prepareClick(WPElement element) {
		element.setDevice(this);
	}

	/**
	 * Selects the option (by its locator and index) of the list that the list locator names.
	 */
	public boolean selectListItem(String listLocator, String optionLocator, int index) {
		WPElement list = findElementByLocator(listLocator);
		if (list == null) {
			return false;
		}
		WPGeneralMsg msg = WPDeviceManager.getInstance().scrollToListItem(this, list, optionLocator, index, true);
		return msg != null && !msg.isError();
	}

	private WPElement findElementByLocator(String locator) {
		for (WebElement e : elements) {
			WPElement element = (WPElement) e;
			if (locator.equals(element.getName()) || locator.equals(element.getAutomationId()) || locator.equals(element.getText())) {
				return element;
			}
		}
		return null;
	}
}
