/*
 * Turns a web dump tree into locator nodes. The public constructor takes the fetcher's root dump
 * element. init copies each element's fields into named properties and scales its rectangle
 * through the hybrid driver. It then builds child nodes recursively, so each child's init runs
 * after its parent's properties exist. When ProductConfig.automationOnly is set, property names
 * switch, for example nodeName to html_tag and x to dev_x. Values for elements inside an iframe
 * carry a suffix that stripIframeSuffix removes. performOperation builds a script through
 * HybridWebElement and sends it to the fetcher's web view.
 */
package com.torlelin.device;

import com.torlelin.config.ProductConfig;
import com.torlelin.device.dump.NodeProperty;
import com.torlelin.device.dump.PropertyBuilder;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.OperationResult;
import com.torlelin.image.OperationType;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpElement;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpFetcher;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.dom.wrapper.DefaultDumpNode;
import com.torlelin.utils.JSResult;

import java.awt.Rectangle;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Node built from a web dump element: exposes the element's attributes as
 * locator properties and runs operations on it through injected scripts.
 */
public class WebElementNode extends DefaultDumpNode {

	private static final Logger log = Logger.getLogger(WebElementNode.class);
	/**
	 * spanApplied and spanRect are set only for a non-zero span rectangle; getBounds returns
	 * spanRect, so it is null otherwise.
	 */
	private boolean spanApplied = false;
	private Rectangle spanRect;

	private WebDumpFetcher androidView;
	private WebDumpElement dumpElement;
	/**
	 * Guards init so properties and children are added only once per node.
	 */
	private boolean init = false;

	public WebElementNode(UiNode parent, WebDumpFetcher view, String index) {
		// Passing true means init runs during construction, so the parent must already be usable.
		this(parent, view, view.getWebDump(), true, index);
	}

	private WebElementNode(UiNode parent, WebDumpFetcher view, WebDumpElement element, boolean doInit, String index) {
		super(parent, index);
		androidView = view;
		dumpElement = element;
		if (doInit) {
			init();
		}
	}

	@Override
	protected String mapPropertyName(String iosName) {
		// Only in automation-only mode are nodeName and id renamed before base mapping; other
		// names pass through unchanged.
		if (ProductConfig.automationOnly) {
			switch (iosName) {
			case "nodeName":
				iosName = "html_tag";
				break;
			case "id":
				iosName = "html_id";
			}
		}
		return super.mapPropertyName(iosName);
	}

	@Override
	public void init() {
		if (init)
			return;
		this.setWebFlag(true);
		// Both span width and height must be non-zero. The double values are truncated to int
		// before scaling.
		if (dumpElement != null && dumpElement.SpanRect1Height != 0.0 && dumpElement.SpanRect1Width != 0.0) {
			Rectangle resBounds = new Rectangle((int) dumpElement.SpanRect1Left, (int) dumpElement.SpanRect1Top,
					(int) dumpElement.SpanRect1Width, (int) dumpElement.SpanRect1Height);
			resBounds = androidView.getHybridDriver().toScaledRectangle(resBounds);
			spanApplied = true;
			spanRect = resBounds;
		}
		// The clip bounds keep the raw dump rectangle, while the bounds get the driver-scaled one.
		setClipBounds(
				new Rectangle((int) dumpElement.x, (int) dumpElement.y, (int) dumpElement.w, (int) dumpElement.h));
		setBounds(androidView.getHybridDriver()
				.toScaledRectangle(new Rectangle((int) dumpElement.x, (int) dumpElement.y, (int) dumpElement.w, (int) dumpElement.h)));

		// Empty when the element has no parent iframe id or name.
		String iframesToken = iframeSuffix(dumpElement);

		String htmlTagToUse = ProductConfig.automationOnly ? "html_tag" : "nodeName";

		// An element without a tag name is recorded as "document".
		if (dumpElement.nN != null) {
			setProperty(htmlTagToUse,
					new PropertyBuilder().setType(htmlTagToUse).setValue(dumpElement.nN).setExact(false).build());
		} else {
			setProperty(htmlTagToUse,
					new PropertyBuilder().setType(htmlTagToUse).setValue("document").setExact(false).build());
		}

		String htmlIdToUse = ProductConfig.automationOnly ? "html_id" : "id";
		// Only id, name, text, placeholder, alt, type, value, css and hidden carry the iframe
		// suffix; href, class and the flags do not.
		if (dumpElement.id != null && !dumpElement.id.isEmpty()) {
			setProperty(htmlIdToUse,
					new PropertyBuilder().setType(htmlIdToUse).setValue(dumpElement.id + iframesToken).build());
		}
		if (dumpElement.name != null && !dumpElement.name.isEmpty()) {
			setProperty("name",
					new PropertyBuilder().setType("name").setValue(dumpElement.name + iframesToken).build());
		}
		if (dumpElement.anchor != null && !dumpElement.anchor.isEmpty()) {
			setProperty("href",
					new PropertyBuilder().setType("href").setValue(dumpElement.anchor).build());
		}
		// disabled, checked and selected are recorded only when exactly "true" or "false"; null or
		// any other text is skipped.
		if ("true".equals(dumpElement.disabled) || "false".equals(dumpElement.disabled)) {
			setProperty("disabled",
					new PropertyBuilder().setType("disabled").setValue(dumpElement.disabled)
							.build());
		}
		if ("true".equals(dumpElement.checked) || "false".equals(dumpElement.checked)) {
			setProperty("checked",
					new PropertyBuilder().setType("checked").setValue(dumpElement.checked)
							.build());
		}
		if ("true".equals(dumpElement.selected) || "false".equals(dumpElement.selected)) {
			setProperty("selected",
					new PropertyBuilder().setType("selected").setValue(dumpElement.selected)
							.build());
		}
		// -1 marks an absent index, and the same holds for cols and rows below.
		if (dumpElement.index != -1) {
			setProperty("index",
					new PropertyBuilder().setType("index").setValue(dumpElement.index + "")
							.build());
		}
		if ("true".equals(dumpElement.focused)) {
			setProperty("focused", new PropertyBuilder().setType("focused").setValue("true")
					.setExact(false).build());
		}
		if (dumpElement.text != null && !dumpElement.text.isEmpty()) {
			setProperty("text", new PropertyBuilder().setType("text").setValue(dumpElement.text + iframesToken)
					.build());
		}

		if (dumpElement.placeholder != null && !dumpElement.placeholder.isEmpty()) {
			setProperty("placeholder", new PropertyBuilder().setType("placeholder")
					.setValue(dumpElement.placeholder + iframesToken).build());
		}

		if (dumpElement.alt != null && !dumpElement.alt.isEmpty()) {
			setProperty("alt",
					new PropertyBuilder().setType("alt").setValue(dumpElement.alt + iframesToken).build());
		}

		if (dumpElement.elementType != null && !dumpElement.elementType.isEmpty()) {
			setProperty("type", new PropertyBuilder().setType("type")
					.setValue(dumpElement.elementType + iframesToken).build());
		}

		// The contains checks match the ";__iframe_id=" or ";__iframe_name=" token that
		// iframeSuffix builds. Element [1] of createIFrameLocatorValue becomes the value.
		if (!iframesToken.equals("") && iframesToken.contains("iframe_id")) {
			setProperty("iframeId", new PropertyBuilder().setType("iframeId")
					.setValue(HybridWebElement.createIFrameLocatorValue(iframesToken)[1]).build());
		}

		if (!iframesToken.equals("") && iframesToken.contains("iframe_name")) {
			setProperty("iframeName", new PropertyBuilder().setType("iframeName")
					.setValue(HybridWebElement.createIFrameLocatorValue(iframesToken)[1]).build());
		}

		if (dumpElement.value != null && !dumpElement.value.isEmpty()) {
			setProperty("value", new PropertyBuilder().setType("value").setValue(dumpElement.value + iframesToken)
					.setExact(false).build());
		}
		if (dumpElement.cN != null && !dumpElement.cN.isEmpty()) {
			// Tag "div" with classes " a b " gives "div.a.b". Only single spaces are converted, so
			// "a  b" gives "div.a..b".
			String cssAttr = dumpElement.nN + "." + dumpElement.cN.trim().replace(' ', '.');
			setProperty("css",
					new PropertyBuilder().setType("css").setValue(cssAttr + iframesToken).build());
			setProperty("class",
					new PropertyBuilder().setType("class").setValue(dumpElement.cN).setExact(false).build());
		}
		// css is set again after the class-based value, now with an href selector. Each ' becomes
		// \', so it's gives [href='it\'s'].
		if (dumpElement.anchor != null && !dumpElement.anchor.isEmpty()) {
			String css = dumpElement.nN;
			if (dumpElement.cN != null && !dumpElement.cN.trim().isEmpty()) {
				css += "." + dumpElement.cN.trim().replace(' ', '.');
			}
			css += "[href='" + dumpElement.anchor.replaceAll("'", "\\\\'") + "']";
			setProperty("css", new PropertyBuilder().setType("css").setValue(css + iframesToken).build());
		}
		// Same pattern as the href selector, using the image source as [src='...'].
		if (dumpElement.img != null && !dumpElement.img.trim().isEmpty()) {
			String css = dumpElement.nN;
			if (dumpElement.cN != null && !dumpElement.cN.trim().isEmpty()) {
				css += "." + dumpElement.cN.trim().replace(' ', '.');
			}
			css += "[src='" + dumpElement.img.replaceAll("'", "\\\\'") + "']";
			setProperty("css", new PropertyBuilder().setType("css").setValue(css + iframesToken).build());
		}
		if (dumpElement.cols != -1) {
			setProperty("cols", new PropertyBuilder().setType("cols").setValue(dumpElement.cols + "").setExact(false)
					.build());
		}
		if (dumpElement.rows != -1) {
			setProperty("rows", new PropertyBuilder().setType("rows").setValue(dumpElement.rows + "").setExact(false)
					.build());
		}
		if (dumpElement.column_names != null) {
			setProperty("column_names", new PropertyBuilder().setType("column_names")
					.setValue(dumpElement.column_names).setExact(false).build());
		}

		if (dumpElement.additionalAttributes != null) {
			// Extra attributes are stored as non-exact properties under their own keys, which may
			// coincide with names set above.
			for (Map.Entry<String, String> entry : dumpElement.additionalAttributes.entrySet()) {
				final NodeProperty additionalAttrProperty = new PropertyBuilder().setType(entry.getKey())
						.setValue(entry.getValue()).setExact(false).build();
				setProperty(entry.getKey(), additionalAttrProperty);
			}
		}

		// The position and size come from getVisibleBounds, so they must follow the setClipBounds
		// and setBounds calls.
		String xPropertyName = ProductConfig.automationOnly ? "dev_x" : "x";
		setProperty(xPropertyName,
				new PropertyBuilder().setType(xPropertyName).setValue(String.valueOf(getVisibleBounds().x)).setExact(false).build());
		String yPropertyName = ProductConfig.automationOnly ? "dev_y" : "y";
		setProperty(yPropertyName,
				new PropertyBuilder().setType(yPropertyName).setValue(String.valueOf(getVisibleBounds().y)).setExact(false).build());
		String widthPropertyName = ProductConfig.automationOnly ? "dev_width" : "width";
		setProperty(widthPropertyName,
				new PropertyBuilder().setType(widthPropertyName).setValue(String.valueOf(getVisibleBounds().width)).setExact(false)
						.build());
		String heightPropertyName = ProductConfig.automationOnly ? "dev_height" : "height";
		setProperty(heightPropertyName,
				new PropertyBuilder().setType(heightPropertyName).setValue(String.valueOf(getVisibleBounds().height)).setExact(false).build());
		
		if (dumpElement.hid != null) {
			setProperty("hidden", new PropertyBuilder().setType("hidden")
					.setValue(dumpElement.hid + iframesToken).build());
		}

		// The check uses startsWith because hidden carries the iframe suffix, for example
		// "true;__iframe_id=f;". Reading the parent's parentHidden lets the flag pass down the
		// whole subtree.
		if (StudioConfiguration.getInstance2().getBooleanProperty(ProjectProperty.INCLUDE_WEB_PARENTHIDDEN)) {
			String propName = "parentHidden";
			if (getParent() != null && (getParent().getPropertyValue("hidden") != null
					&& getParent().getPropertyValue("hidden").startsWith("true")
					|| (getParent().getPropertyValue(propName) != null
							&& getParent().getPropertyValue(propName).startsWith("true")))) {
				setProperty(propName,
						new PropertyBuilder().setType(propName).setValue("true").setExact(false)
								.build());
			}
		}

		// Each child is built and initialized here, after this node's properties exist; children
		// that isIgnoredWebView rejects are not appended.
		for (WebDumpElement child : dumpElement.getChildren()) {
			WebElementNode node = new WebElementNode(this, androidView, child, true, null);
			if (!this.isIgnoredWebView(node))
				appendChild(node);
		}
		// A web parent appends its children in the loop above, so only a node under a non-web
		// parent attaches itself.
		if (getParent() != null && !(getParent() instanceof WebElementNode)) {
			getParent().appendChild(this);
		}
		init = true;
	}

	/**
	 * Removes the node's own iframe suffix, so "btn;__iframe_id=f;" becomes "btn". Any node
	 * reporting isWeb must be a WebElementNode for the cast to hold.
	 */
	public static String stripIframeSuffix(NodeProperty locatorType, UiNode node) {
		String att = locatorType != null ? locatorType.getValue() : null;
		if (att != null && node.isWeb()) {
			WebDumpElement dumpElement = ((WebElementNode) node).dumpElement;
			return att.replace(iframeSuffix(dumpElement), "");
		}
		return att;
	}

	/**
	 * A parent iframe id takes precedence over a name; with neither, the suffix is empty.
	 */
	private static String iframeSuffix(WebDumpElement dumpElement) {
		String toReturn = "";
		if (dumpElement.parentIframeId != null && !dumpElement.parentIframeId.isEmpty()) {
			toReturn = ";__iframe_id=" + dumpElement.parentIframeId + ";";
		} else if (dumpElement.parentIframeName != null && !dumpElement.parentIframeName.isEmpty()) {
			toReturn = ";__iframe_name=" + dumpElement.parentIframeName + ";";
		}
		return toReturn;
	}

	public OperationResult performOperation(Device device, OperationType op, String... args) {

		// The screen bounds are sent as "x,y,width,height" and used with the "cssAndLocation"
		// strategy to find the element.
		String actualScreenBounds = "" + getScreenBounds().x + "," + getScreenBounds().y + ","
				+ getScreenBounds().width + "," + getScreenBounds().height;

		String finalPropToUse = getPropertyValue(ProductConfig.automationOnly ? "html_tag" : "nodeName");
		// A missing tag falls back to "*".
		finalPropToUse = ((finalPropToUse == null) ? "*" : finalPropToUse);
		StringBuffer scriptToRun;

		switch (op) {
		case SEND_TEXT:
			// Only the exact spellings {enter} and {ENTER} become newlines, so {Enter} stays as
			// typed.
			String textStr = args[0];
			textStr = textStr.replaceAll("\\{enter\\}", "\n");
			textStr = textStr.replaceAll("\\{ENTER\\}", "\n");

			scriptToRun = HybridWebElement.initScript(device, dumpElement.nN, "cssAndLocation", "sendText",
					actualScreenBounds, 0, textStr, device.isChromeMode());
			break;
		case GET_PROPERTY:
			scriptToRun = HybridWebElement.initScript(device, finalPropToUse, "cssAndLocation", "getProperty",
					actualScreenBounds, 0, args[0], device.isChromeMode());
			break;
		case SET_PROPERTY:
			scriptToRun = HybridWebElement.initScript(device, finalPropToUse, "cssAndLocation", "setProperty",
					actualScreenBounds, 0, args[0], 0, 0, device.isChromeMode(), args[1]);
			break;
		case WEB_SELECT:
			scriptToRun = HybridWebElement.initScript(device, finalPropToUse, "cssAndLocation", "select",
					actualScreenBounds, 0, args[0], 0, 0, device.isChromeMode());
			break;
		case WEB_CLICK:
			scriptToRun = HybridWebElement.initScript(device, finalPropToUse, "cssAndLocation", "clickEvent",
					actualScreenBounds, 0, null, 0, 0, device.isChromeMode());
			break;
		// Both visibility operations only call getLocation and return a null, non-failed result
		// without sending a script.
		case MAKE_VISIBLE:
			HybridWebElement hwe = new HybridWebElement(device,
					"cssAndLocation", actualScreenBounds, 0, androidView.getWebViewElement(), false);
			hwe.setChrome(device.isChromeMode());
			hwe.getLocation();
			return new OperationResult(null, false);
		case FORCE_MAKE_VISIBLE:
			HybridWebElement forcedElement = new HybridWebElement(device,
					"cssAndLocationForced", actualScreenBounds, 0, androidView.getWebViewElement(), false);
			forcedElement.setChrome(device.isChromeMode());
			forcedElement.getLocation();
			return new OperationResult(null, false);
		// Any operation not listed here throws RuntimeException.
		default:
			throw new RuntimeException("Operation " + op + " is not supported");
		}
		JSResult result = JSResult
				.createJSResult(device.sendCommand(androidView.getWebViewElement(), 0, scriptToRun.toString(), 10000));
		// A failure is logged only when it has a non-empty message. The returned flag is the
		// inverse of isSucceed.
		if (!result.isSucceed() && !"".equals(result.getMessage())) {
			log.info(result.getMessage());
		}

		return new OperationResult(result.getResult(), !result.isSucceed());
	}

	public WebDumpFetcher getAndroidView() {
		return androidView;
	}

	@Override
	public boolean isScrollable() {
		return this.spanApplied;
	}

	@Override
	public Rectangle getBounds() {
		return this.spanRect;
	}
}
