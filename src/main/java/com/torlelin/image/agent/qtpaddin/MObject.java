/*
 * Wraps one native UI element on a mobile device, described by property values and tied to a
 * device serial, so that an automation add-in can query and drive it. Property reads go through a
 * runtime cache shared with the superclass: a device UI dump is searched for this element, and the
 * cache is refreshed when the object was built from a description or when its timestamp has
 * expired. Coordinates come from the dev_* properties and feed the gestures and screenshot
 * highlighting. The annotated public operations either act on the device directly or delegate to
 * the controller with an xpath locator. Most of them report failure through a map with status,
 * retKey and errorMessage entries rather than by throwing.
 */
package com.torlelin.image.agent.qtpaddin;

import com.torlelin.device.AdbDevice;
import com.torlelin.device.DumpThread;
import com.torlelin.device.IndexedDeviceEntry;
import com.torlelin.device.IosDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.dump.UiNode;
import com.torlelin.device.screen.Screen;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.ImageRegion;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.ScreenshotRenderer;
import com.torlelin.image.agent.ImageOptionsBuilder;
import com.torlelin.image.agent.qtpaddin.xmlgen.Type;
import com.torlelin.image.xpath.ElementFinder;
import com.torlelin.imagestudio.commands.CommandManager;
import com.torlelin.utils.MessageBundle;

import java.awt.Point;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Represents a simple (non-web) testable object
 */
@Component
public class MObject extends AbstractTestableObject
{
	/**
	 * Filter handed to the superclass when the caller gives no filter or only a bare empty
	 * Element.
	 */
	public static String EMPTY_FILTER = "<Filter/>";

	/**
	 * Key used to fetch the parent from the helper's stored testables on every getParent call;
	 * setParentID can replace it later.
	 */
	private ObjectID parentID;
	/**
	 * Device serial used to look up the live device on every call, to scope child searches and to
	 * build the object ID.
	 */
	private final String deviceName;
	/**
	 * Recorded in the generated ObjectID; getProperties reads the ID's source to decide whether to
	 * bypass the property cache.
	 */
	private final ObjectID.InitSource initSource;

	/**
	 * Rewrites the caller's Filter XML into Element form, parses it into a property set and
	 * searches this device for matches under this object as parent. A null or empty filter goes
	 * straight to the superclass. A parse or search failure is logged and falls through to the
	 * superclass with the already rewritten filter.
	 */
	@Override
	public List<ITestable> getChildren(String filter)
	{
		//pass down the device name and this object as the parent when searching for children
		if(filter == null || "<Element/>".equals(filter))
		{
			filter = EMPTY_FILTER;
		}
		else
		{
			try
			{
				// The first pattern renames the opening and closing Filter tags to Element, so
				// "<Filter>...</Filter>" becomes "<Element>...</Element>". The other patterns
				// lower-case the first letter of the Name, Value and RegExp attributes only when
				// they are followed by =", so Name="text" becomes name="text".
				filter = filter.replaceAll("(?<=^\\s*<)Filter|Filter(?=>\\s*$)", "Element")
						.replaceAll("Name(?==\"*\")", "name")
						.replaceAll("Value(?==\"*\")", "value")
						.replaceAll("RegExp(?==\"*\")", "regExp");
				// Properties are interpreted against the MObject property scheme, whatever class
				// the children turn out to be.
				Set<Property> properties = TestableFactory.propSetFromElement(TestableFactory.unmarshal(filter), MObject.class);
				// A successful search returns here, so the superclass is consulted only for the
				// empty and failure cases.
				return new TestableFactory.TestableFinder(MObject.class, properties, this, deviceName, null, null).find();
			}
			catch (Exception e)
			{
				log.error("Failed to find child elements", e);
			}
		}
		// Reached with EMPTY_FILTER, or with the rewritten filter after an exception.
		return super.getChildren(filter);
	}

	/**
	 * No value is given for the first superclass argument; identity here comes from the
	 * description properties plus the device serial.
	 */
	public MObject(Collection<Property> descriptionProperties, Collection<Property> cachedRuntimeProperties, String deviceSerial, ObjectID parentID, ObjectID.InitSource initSource)
	{
		super(null, descriptionProperties, cachedRuntimeProperties);
		this.parentID = parentID;
		this.deviceName = deviceSerial;
		this.initSource = initSource;
	}

	/**
	 * Element 0 is the xpath string and element 1 an Integer index, which is how every caller
	 * casts them. Both are recomputed from this object's properties on each call.
	 */
	protected Object[] getXPathAndIndex()
	{
		return TestableFactory.TestableFinder.fromTestable(this).getXPath();
	}

	/**
	 * Searches the current device and takes the first match. When nothing matches, get(0) throws
	 * IndexOutOfBoundsException, which getProperties catches and logs.
	 */
	protected UiNode getSearchElement()
	{
		final List<Object> result = new ArrayList<>();
		TestableFactory.TestableFinder.fromTestable(this).searchInDevice(getDevice(), result);
		return (UiNode) result.get(0);
	}

	@Override
	public String toString()
	{
		// Appends the cached runtime entries so log lines show the last known property values.
		return super.toString() + (cachedRuntimeProperties != null ? "[" + cachedRuntimeProperties.entrySet() + "]" : "");
	}

	/**
	 * Returns exactly one value per requested name, in request order, reading from the cache after
	 * an optional refresh.
	 */
	@Override
	public List<Object> getProperties(String[] aPropertyNames)
	{
		List<Object> returnList = new ArrayList<>(aPropertyNames.length);
		//retrieve values for requested properties
		if (this.getObjectID().source == ObjectID.InitSource.FROM_DESCRIPTION || System.currentTimeMillis() - cachedPropsTimeStamp > PROPERTIES_EXPIRE_TIME)
		{
			// Refresh runs when the ID was built from a description or when the cache is older
			// than PROPERTIES_EXPIRE_TIME.
			Set<Property> props = null;
			try
			{
				props = TestableFactory.propSetFromDumpElem(getSearchElement(), this.getClass());
				// The timestamp is stamped only after the element was found, so a failed search is
				// retried on the next call.
				cachedPropsTimeStamp = System.currentTimeMillis();
				for (Property property : props)
				{
					// Entries are overwritten, not cleared, so a property absent from the new dump
					// keeps its older value.
					cachedRuntimeProperties.put(property.getName(), property.getValue());
				}
			}
			catch (Exception e)
			{
				log.error("Error while resolving runtime properties: " + Arrays.toString(aPropertyNames), e);
			}
		}
		for (String propertyName : aPropertyNames)
		{
			// Names are normalised before lookup, so "Dev X" becomes "dev_x".
			if (cachedRuntimeProperties.containsKey(propertyName.toLowerCase().replace(" ", "_")))
			{
				Object result = cachedRuntimeProperties.get(propertyName.toLowerCase().replace(" ", "_"));
				if (result instanceof String)
				{
					// Embedded NUL characters are stripped from string values.
					result = ((String) result).replace("\0", "");
				}
				returnList.add(result);
			}
			else
			{
				// Unknown names yield an empty string, which keeps the result list aligned with
				// the request.
				returnList.add("");
			}
		}
		return returnList;
	}

	@Override
	protected ObjectID generateObjectID()
	{
		// The ID holds only the device name, the MOBJECT type and the init source.
		return ObjectID.getObjectIDBuilder()
				.setDeviceName(deviceName)
				.setIdType(ObjectID.IdType.MOBJECT)
				.setInitSource(initSource)
				.build();
	}

	public Device getDevice()
	{
		// Looked up by serial on every call rather than held, so the current DeviceManager
		// registration is used.
		return DeviceManager.getInstance().findDeviceBySerial(deviceName);
	}

	public String getDeviceName() {return deviceName;}

	@Override
	public ITestable getParent()
	{
		// Resolved through the helper's store each time, so the parent must have been stored under
		// parentID.
		return QtpAddinControllerHelper.getInstance().getStoredTestable(parentID);
	}

	/**
	 * Uses the explicit display name if set, otherwise the first non-blank description property in
	 * the order below. For example, an identifier of "  " is skipped and an accessibilitylabel of
	 * "OK" gives "OK".
	 */
	@Override
	public String getDisplayName()
	{
		String result;
		if (super.displayName != null)
		{
			result = super.displayName;
		}
		else if (getDescriptionProperty("identifier") != null && !getDescriptionProperty("identifier").getValue().toString().trim().isEmpty())
		{
			result = getDescriptionProperty("identifier").getValue().toString();
		}
		else if (getDescriptionProperty("accessibilitylabel") != null && !getDescriptionProperty("accessibilitylabel").getValue().toString().trim().isEmpty())
		{
			result = getDescriptionProperty("accessibilitylabel").getValue().toString();
		}
		else if (getDescriptionProperty("text") != null && !getDescriptionProperty("text").getValue().toString().trim().isEmpty())
		{
			result = getDescriptionProperty("text").getValue().toString();
		}
		else if (getDescriptionProperty("android_class") != null && !getDescriptionProperty("android_class").getValue().toString().trim().isEmpty())
		{
			result = getDescriptionProperty("android_class").getValue().toString();
		}
		else if (getDescriptionProperty("ios_class") != null && !getDescriptionProperty("ios_class").getValue().toString().trim().isEmpty())
		{
			result = getDescriptionProperty("ios_class").getValue().toString();
		}
		else if (getDescriptionProperty("wp_class") != null && !getDescriptionProperty("wp_class").getValue().toString().trim().isEmpty())
		{
			result = getDescriptionProperty("wp_class").getValue().toString();
		}
		else if (getDescriptionProperty("name") != null && !getDescriptionProperty("name").getValue().toString().trim().isEmpty())
		{
			result = getDescriptionProperty("name").getValue().toString();
		}
		else if (getDescriptionProperty("html_id") != null && !getDescriptionProperty("html_id").getValue().toString().trim().isEmpty())
		{
			result = getDescriptionProperty("html_id").getValue().toString();
		}
		else if (getDescriptionProperty("class") != null && !getDescriptionProperty("class").getValue().toString().trim().isEmpty())
		{
			result = getDescriptionProperty("class").getValue().toString();
		}
		else if (getDescriptionProperty("type") != null && !getDescriptionProperty("type").getValue().toString().trim().isEmpty())
		{
			result = getDescriptionProperty("type").getValue().toString();
		}
		else if (getDescriptionProperty("html_tag") != null && !getDescriptionProperty("html_tag").getValue().toString().trim().isEmpty())
		{
			result = getDescriptionProperty("html_tag").getValue().toString();
		}
		else
		{
			// Used when every candidate is absent or blank; the hash code gives distinct names to
			// otherwise identical objects.
			result = getElementType() + "#" + hashCode();
		}
		return result;
	}

	/**
	 * Gives the bounds in device pixels, built from dev_x, dev_y, dev_width and dev_height. For
	 * example, x=10, y=20, width=100 and height=40 give top 20, bottom 60, left 10 and right 110.
	 * A missing value comes back as "" and the Integer cast throws.
	 */
	public ITestable.tagRECT getDeviceLocation()
	{
		List<Object> position = getProperties(new String[]{"dev_x", "dev_y", "dev_width", "dev_height"});
		Point pTopLeft = new Point((Integer) position.get(0), (Integer) position.get(1));
		Point pBottomRight = new Point(pTopLeft.x + (Integer) position.get(2), pTopLeft.y + (Integer) position.get(3));

		// The constructor takes top, bottom, left, right, in that order.
		return new ITestable.tagRECT(
				pTopLeft.y,
				pBottomRight.y,
				pTopLeft.x,
				pBottomRight.x);
	}

	/**
	 * Same bounds as getDeviceLocation, but converted to host-screen coordinates through the
	 * device panel for display.
	 */
	@Override
	public ITestable.tagRECT getRectangle()
	{
		List<Object> position = getProperties(new String[]{"dev_x", "dev_y", "dev_width", "dev_height"});
		Point pTopLeft, pBottomRight;
		try
		{
			Point device_pTopLeft = new Point((Integer) position.get(0), (Integer) position.get(1));
			Point device_pBottomRight = new Point(device_pTopLeft.x + (Integer) position.get(2), device_pTopLeft.y + (Integer) position.get(3));

			// Each corner is mapped separately, so any scaling applied by the panel is applied to
			// the size as well.
			pTopLeft = getDevice().getProxySettings().getPanel().getScreenPoint(device_pTopLeft);
			pBottomRight = getDevice().getProxySettings().getPanel().getScreenPoint(device_pBottomRight);
		}
		catch (Exception e)
		{
			log.error("Could not get real location, returnning default rectangle", e);
			// Any failure, including a missing panel or proxy settings, yields an all-zero
			// rectangle instead of an exception.
			pTopLeft = new Point(0, 0);
			pBottomRight = new Point(0, 0);
		}
		return new ITestable.tagRECT(
				pTopLeft.y,
				pBottomRight.y,
				pTopLeft.x,
				pBottomRight.x);
	}

	/**
	 * Highlights the element, captures the device screen, runs the requested function through the
	 * superclass and then attaches a report image. Highlighting and capture happen before the call
	 * so the picture shows the state the action acted on.
	 */
	@Override
	public Map<String, Object> execute(String functionName, Object[] functionParams, QtpAddinControllerInterface addinController)
	{
		Screen image = null;
		ITestable.tagRECT testObjectBound = null;
		try
		{
			// Device-pixel bounds are used both for the highlight and for the image reference
			// region.
			testObjectBound = getDeviceLocation();
			// Highlighting is skipped when the device has no proxy settings, and any error here
			// only logs a warning.
			if (getDevice().getProxySettings() != null)
			{
				getDevice().getProxySettings().getPanel().presentTemptRec(testObjectBound.toRectangle());
			}
		}
		catch (Exception e)
		{
			log.warn("Exception while highlighting image", e);
		}

		try
		{
			//take an image of the device screen
			image = getDevice().getScreen(false);
		}
		catch (Exception e)
		{
			log.warn("Exception while saving report image", e);
		}

		// Any failure in the function itself surfaces here or below; the screenshot steps never
		// stop the call.
		Map<String, Object> retMap = super.execute(functionName, functionParams, addinController);
		// A string status of "false" is turned into an OPERATION_FAILURE exception carrying the
		// error message.
		if (retMap.containsKey("status") && retMap.get("status").toString().equals("false"))
		{
			throw new InternalException(null, (String) retMap.get("errorMessage"), InternalException.OPERATION_FAILURE);
		}
		// The image is saved only when both the capture and the bounds succeeded.
		if (image != null && testObjectBound != null)
		{
			//generate the image scaled to report format
			ImageRegion baseImage = ImageRegion.fromRectangle(testObjectBound.toRectangle()).build();
			// The element's bounds become the reference region of the rendered screenshot.
			ImageOptionsBuilder argsBuilder = ScreenshotRenderer.builder();
			argsBuilder.setReference(baseImage);
			// A non-zero value scales the image into a square of that width; zero leaves the size
			// alone and turns verbose off.
			int scaleWidth = QtpAddinControllerHelper.imageScaleInto;
			if (scaleWidth != 0)
			{
				argsBuilder.setSize(scaleWidth, scaleWidth);
			}
			else
			{
				argsBuilder.setVerbose(false);
			}
			// The saved file's absolute path is returned under "outFile" next to the function's
			// own results.
			File imageFile = addinController.saveImage(image, argsBuilder.build(), null, "outFile", true);
			retMap.put("outFile", imageFile.getAbsolutePath());
		}
		return retMap;
	}

	/**
	 * Filled once by the static block; maps each property name to its value type and a boolean
	 * flag. Keys use the same lower-case underscore form that getProperties looks up.
	 */
	private static Map<String, PropertyMeta> propertiesMeta = new HashMap<String, PropertyMeta>();

	static
	{
		propertiesMeta.put("identifier", new PropertyMeta("identifier", Type.VariantType.String, true));
		propertiesMeta.put("class", new PropertyMeta("class", Type.VariantType.String, true));
		propertiesMeta.put("micclass", new PropertyMeta("micclass", Type.VariantType.String, false));
		propertiesMeta.put("known_class", new PropertyMeta("known_class", Type.VariantType.String, false));
		propertiesMeta.put("accessibilitylabel", new PropertyMeta("accessibilitylabel", Type.VariantType.String, true));
		propertiesMeta.put("index", new PropertyMeta("index", Type.VariantType.Integer, true));
		propertiesMeta.put("text", new PropertyMeta("text", Type.VariantType.String, true));
		propertiesMeta.put("xpath", new PropertyMeta("xpath", Type.VariantType.String, false));
		propertiesMeta.put("nixpath", new PropertyMeta("nixpath", Type.VariantType.String, false));
		propertiesMeta.put("top", new PropertyMeta("top", Type.VariantType.Boolean, false));
		propertiesMeta.put("scrollable", new PropertyMeta("scrollable", Type.VariantType.Boolean, false));
		propertiesMeta.put("background", new PropertyMeta("background", Type.VariantType.String, false));
		propertiesMeta.put("foreground", new PropertyMeta("foreground", Type.VariantType.String, false));
		propertiesMeta.put("dev_x", new PropertyMeta("dev_x", Type.VariantType.Integer, false));
		propertiesMeta.put("dev_y", new PropertyMeta("dev_y", Type.VariantType.Integer, false));
		propertiesMeta.put("dev_width", new PropertyMeta("dev_width", Type.VariantType.Integer, false));
		propertiesMeta.put("dev_height", new PropertyMeta("dev_height", Type.VariantType.Integer, false));
		propertiesMeta.put("abs_x", new PropertyMeta("abs_x", Type.VariantType.Integer, false));
		propertiesMeta.put("abs_y", new PropertyMeta("abs_y", Type.VariantType.Integer, false));
		propertiesMeta.put("width", new PropertyMeta("width", Type.VariantType.Integer, false));
		propertiesMeta.put("height", new PropertyMeta("height", Type.VariantType.Integer, false));
		propertiesMeta.put("on_screen", new PropertyMeta("on_screen", Type.VariantType.Boolean, false));
		propertiesMeta.put("enabled", new PropertyMeta("enabled", Type.VariantType.Boolean, false));
		propertiesMeta.put("hidden", new PropertyMeta("hidden", Type.VariantType.Boolean, false));
	}

	static final private Logger log = Logger.getLogger(MObject.class);


	/**
	 * Returns one property's raw value (for example an Integer for dev_x) under "prop_value", or
	 * "" when the property is unknown.
	 */
	@FunctionMeta(description = "Use this instead of GetROProperty to receive the property value as an object rather then a string.",
			returnType = Type.VariantType.Variant)
	public Map<String, Object> GetRuntimeProperty(
			ControllerInterface controller,
			@ArgMeta(name = "PropName", isMandatory = true) String propName
	)
	{
		return QtpAddinControllerHelper.buildSimpleResponseMap("prop_value", getProperties(new String[]{propName}).get(0));
	}

	/**
	 * Takes a point in device pixels and fails with OPERATION_FAILURE when it lies outside the
	 * device rectangle, before any gesture is sent.
	 */
	protected void verifyLocation(int clickXOffset, int clickYOffset)
	{
		if (!getDevice().getDeviceRectangle().contains(new Point(clickXOffset, clickYOffset)))
		{
			throw new InternalException(null,
					"Cannot perform UI operation. Element's center is outside device screen bounds.",
					InternalException.OPERATION_FAILURE);
		}
	}

	/**
	 * Taps the centre of the element, shifted by the offsets.
	 */
	@FunctionMeta(description = "Perform UI click on the center of this element", returnType = Type.VariantType.Void)
	public Map<String, Object> click(
			ControllerInterface controller,
			@ArgMeta(name = "ClickCount", isMandatory = false, defaultValue = "1") Integer clickCount,
			@ArgMeta(name = "ClickDuration", isMandatory = false, defaultValue = "100") Integer clickDuration,
			@ArgMeta(name = "XOffset", isMandatory = false, defaultValue = "0") Integer clickXOffset,
			@ArgMeta(name = "YOffset", isMandatory = false, defaultValue = "0") Integer clickYOffset
	)
	{
		ITestable.tagRECT targetCoordinates = getDeviceLocation();
		// Integer division gives the centre. For example, left 10 and right 110 give 60; with an
		// XOffset of 5 the tap lands at x 65.
		int tapX = (targetCoordinates.right + targetCoordinates.left) / 2;
		int tapY = (targetCoordinates.top + targetCoordinates.bottom) / 2;
		verifyLocation(tapX + clickXOffset, tapY + clickYOffset);
		// The shifted point is passed in device pixels together with the count and the duration in
		// milliseconds.
		getDevice().click(
				null, -1,
				tapX + clickXOffset, tapY + clickYOffset,
				clickCount, false, clickDuration
		);
		return QtpAddinControllerHelper.buildSimpleResponseMap("status", "true");
	}

	@FunctionMeta(description = "Perform UI pinch on the center of this element", returnType = Type.VariantType.Void)
	public Map<String, Object> pinch(
			ControllerInterface controller,
			@ArgMeta(name = "In", isMandatory = true) Boolean in,
			@ArgMeta(name = "Radius", isMandatory = true) Integer radius,
			@ArgMeta(name = "XOffset", isMandatory = false, defaultValue = "0") Integer clickXOffset,
			@ArgMeta(name = "YOffset", isMandatory = false, defaultValue = "0") Integer clickYOffset
	)
	{
		// Pinches around the element's centre, shifted by the offsets, with the given radius.
		ITestable.tagRECT targetCoordinates = getDeviceLocation();
		int tapX = (targetCoordinates.right + targetCoordinates.left) / 2;
		int tapY = (targetCoordinates.top + targetCoordinates.bottom) / 2;
		verifyLocation(tapX + clickXOffset, tapY + clickYOffset);

		// The on-screen arrow spans 2*radius vertically through the unshifted centre, while the
		// pinch itself uses the shifted centre.
		Point start = new Point(tapX, tapY - radius);
		Point end = new Point(tapX, tapY + radius);
		getDevice().getProxySettings().getPanel().presentTempArrow(start, end, true, in);

		getDevice().pinch(in,
				tapX + clickXOffset, tapY + clickYOffset,
				radius, false
		);
		return QtpAddinControllerHelper.buildSimpleResponseMap("status", "true");
	}

	/**
	 * Drags from the element's centre for half its height or width, with a fixed 1500 ms drag.
	 */
	@FunctionMeta(description = "Perform UI swipe from the center of this element in a specified direction", returnType = Type.VariantType.Void)
	public Map<String, Object> swipe(
			ControllerInterface controller,
			@ArgMeta(name = "Direction", isMandatory = true) String direction,
			@ArgMeta(name = "_UNUSED_Offset", isMandatory = false, defaultValue = "0") Integer distance,
			@ArgMeta(name = "_UNUSED_Time", isMandatory = false, defaultValue = "1500") Integer seconds
	)
	{
		ITestable.tagRECT targetCoordinates = getDeviceLocation();
		int tapXOffset = (targetCoordinates.right + targetCoordinates.left) / 2;
		int tapYOffset = (targetCoordinates.top + targetCoordinates.bottom) / 2;
		verifyLocation(tapXOffset, tapYOffset);
		int intTime = 1500;
		Point startPoint = new Point();
		Point endPoint = new Point();
		// Direction is matched case-insensitively; any other value raises USER_INPUT_ERROR before
		// the device is touched.
		switch (direction.toLowerCase())
		{
			case "up":
				distance = (targetCoordinates.top - targetCoordinates.bottom) / 2;
				startPoint.x = tapXOffset;
				startPoint.y = tapYOffset;
				endPoint.x = tapXOffset;
				endPoint.y = tapYOffset - distance;
				break;
			case "down":
				distance = (targetCoordinates.top - targetCoordinates.bottom) / 2;
				startPoint.x = tapXOffset;
				startPoint.y = tapYOffset;
				endPoint.x = tapXOffset;
				endPoint.y = tapYOffset + distance;
				break;
			case "right":
				distance = (targetCoordinates.right - targetCoordinates.left) / 2;
				startPoint.x = tapXOffset;
				startPoint.y = tapYOffset;
				endPoint.x = tapXOffset - distance;
				endPoint.y = tapYOffset;
				break;
			case "left":
				// For example, left 10 and right 110 give a distance of 50, so from x 60 the end
				// point is x 110.
				distance = (targetCoordinates.right - targetCoordinates.left) / 2;
				startPoint.x = tapXOffset;
				startPoint.y = tapYOffset;
				endPoint.x = tapXOffset + distance;
				endPoint.y = tapYOffset;
				break;
			default:
				throw new InternalException(null, "Wrong direction argument. Use one of: 'Up', 'Down', 'Right' or 'Left'.", InternalException.USER_INPUT_ERROR);
		}
		// The arrow is drawn on the host panel before the drag, using the same device points.
		getDevice().getProxySettings().getPanel().presentTempArrow(startPoint, endPoint, false, false);
		getDevice().drag(0, startPoint.x, startPoint.y, endPoint.x, endPoint.y, intTime);
		return QtpAddinControllerHelper.buildSimpleResponseMap("status", "true");
	}

	/**
	 * Temporarily sets the controller's drag start delay, drags from this element's xpath locator
	 * to the destination's, and restores the old delay whether the call succeeds or throws.
	 */
	@FunctionMeta(description = "Perform UI dragging from the center of this element to the center of the element passed as argument", returnType = Type.VariantType.Void)
	public Map<String, Object> dragDrop(
			ControllerInterface controller,
			@ArgMeta(name = "DestinationObject", isMandatory = true) MObject destinationObject,
			@ArgMeta(name = "StartDelay", isMandatory = false, defaultValue = "1500") Integer startDelay,
			@ArgMeta(name = "DragTime", isMandatory = false, defaultValue = "1500") Integer dragDuration
	)
	{
		Map<String, Object> result = null;
		//remember the original drag start delay so it can be restored
		int originalDragDelay = controller.getDragStartDelay();
		try
		{
			// A null delay keeps the controller's current setting.
			if (startDelay != null)
			{
				controller.setDragStartDelay(startDelay);
			}
			// Both locators are passed as "xpath=" strings with their indexes, in the NATIVE zone.
			return (Map<String, Object>) controller.dragDrop("NATIVE",
					"xpath=" + getXPathAndIndex()[0], (Integer) getXPathAndIndex()[1],
					"xpath=" + destinationObject.getXPathAndIndex()[0], (Integer) destinationObject.getXPathAndIndex()[1],
					dragDuration);
		}
		catch (Exception e)
		{
			// The exception is reported as a status map instead of propagating.
			result = new HashMap<String, Object>();
			result.put("status", "false");
			result.put("retKey", "errorMessage");
			result.put("errorMessage", e.getClass().getSimpleName() + ":" + e.getMessage());
			return result;
		}
		finally
		{
			// Runs after the return value is computed, on both paths.
			controller.setDragStartDelay(originalDragDelay);
			// result is non-null only on the exception path, which has already set both entries.
			if (result != null && result.containsKey("errorMessage") && result.get("errorMessage") != null && !"".equals(result.get("errorMessage")))
			{
				result.put("status", "false");
				result.put("retKey", "errorMessage");
			}
		}
	}

	/**
	 * Same delay handling as dragDrop, but moves by pixel offsets from this element instead of to
	 * another element.
	 */
	@FunctionMeta(description = "Perform UI drag with specified offset in X and Y pixel coordinates", returnType = Type.VariantType.Void)
	public Map<String, Object> drag(
			ControllerInterface controller,
			@ArgMeta(name = "XOffset", isMandatory = true) Integer clickXOffset,
			@ArgMeta(name = "YOffset", isMandatory = true) Integer clickYOffset,
			@ArgMeta(name = "StartDelay", isMandatory = false, defaultValue = "1500") Integer startDelay,
			@ArgMeta(name = "DragDuration", isMandatory = false, defaultValue = "2000") Integer dragDuration
	)
	{
		Map<String, Object> result = null;
		//remember the original drag start delay so it can be restored
		int originalDragDelay = controller.getDragStartDelay();
		try
		{
			if (startDelay != null)
			{
				controller.setDragStartDelay(startDelay);
			}
			// Offsets and duration go to the controller unchanged.
			return (Map<String, Object>) controller.drag("NATIVE", "xpath=" + getXPathAndIndex()[0], (Integer) getXPathAndIndex()[1],
					clickXOffset,
					clickYOffset,
					dragDuration
			);
		}
		catch (Exception e)
		{
			result = new HashMap<String, Object>();
			result.put("status", "false");
			result.put("retKey", "errorMessage");
			result.put("errorMessage", e.getClass().getSimpleName() + ":" + e.getMessage());
			return result;
		}
		finally
		{
			// Restores the saved delay even when the controller throws.
			controller.setDragStartDelay(originalDragDelay);
			if (result != null && result.containsKey("errorMessage") && result.get("errorMessage") != null && !"".equals(result.get("errorMessage")))
			{
				result.put("status", "false");
				result.put("retKey", "errorMessage");
			}
		}
	}

	/**
	 * Every call throws a USER_INPUT_ERROR pointing callers to Exist.
	 */
	@FunctionMeta(description = "Verify the existance of this element on the device", returnType = Type.VariantType.Boolean, hide = true) //hide because the same functionality is supported by the Exists function
	public Map<String, Object> isExist(
			ControllerInterface controller,
			@ArgMeta(name = "Timeout", isMandatory = false, defaultValue = "10") Integer timeout
	)
	{
		throw new InternalException(null, "Obsolete function. Please use 'Exist' instead.", InternalException.USER_INPUT_ERROR);
	}

	/**
	 * Scrolls by selecting through the controller with the first usable locator. Text is tried
	 * first; identifier becomes "id=" on an AdbDevice and "accessibilityIdentifier=" on an
	 * IosDevice; accessibilitylabel is used only on iOS.
	 */
	@FunctionMeta(description = "Make this element visible on it's container", returnType = Type.VariantType.Void, hide = true)
	public Map<String, Object> scrollIntoView(ControllerInterface controller)
	{
		log.info("ScrollIntoView is deprecated for native elements");
		Map<String, Object> result = null;

		try
		{
			// The index defaults to 0 when the index property is missing or not an integer; both
			// cases are caught and logged.
			int indexNum = 0;
			try
			{
				indexNum = Integer.valueOf(getDescriptionProperty("index").getValue().toString());
			}
			catch (Exception e)
			{
				log.error("Can't parse int", e);
			}
			if (getDescriptionProperty("text") != null && getDescriptionProperty("text").getValue() instanceof String)
			{
				result = (Map<String, Object>) controller.elementListSelect(null, "text=" + getDescriptionProperty("text").getValue().toString(), indexNum, false);
			}
			else if (getDescriptionProperty("identifier") != null && getDescriptionProperty("identifier").getValue() instanceof String && (controller.getUiHandler() instanceof AdbDevice))
			{
				result = (Map<String, Object>) controller.elementListSelect(null, "id=" + getDescriptionProperty("identifier").getValue().toString(), indexNum, false);
			}
			else if (getDescriptionProperty("identifier") != null && getDescriptionProperty("identifier").getValue() instanceof String && (controller.getUiHandler() instanceof IosDevice))
			{
				result = (Map<String, Object>) controller.elementListSelect(null, "accessibilityIdentifier=" + getDescriptionProperty("identifier").getValue().toString(), indexNum, false);
			}
			else if (getDescriptionProperty("accessibilitylabel") != null && getDescriptionProperty("accessibilitylabel").getValue() instanceof String && (controller.getUiHandler() instanceof IosDevice))
			{
				result = (Map<String, Object>) controller.elementListSelect(null, "accessibilityLabel=" + getDescriptionProperty("accessibilitylabel").getValue().toString(), indexNum, false);
			}
			else
			{
				// Thrown inside the try, so it reaches the caller as a status map with the
				// exception's class and message.
				throw new InternalException(null, "Currently only supported for elements with one of the following properties: text, identifier or accessibilitylabel.", InternalException.USER_INPUT_ERROR);
			}

		}
		catch (Exception e)
		{
			result = new HashMap<String, Object>();
			result.put("status", "false");
			result.put("retKey", "errorMessage");
			result.put("errorMessage", e.getClass().getSimpleName() + ":" + e.getMessage());
		}
		finally
		{
			// A controller result that carries a non-empty errorMessage is forced to status
			// "false".
			if (result != null && result.containsKey("errorMessage") && result.get("errorMessage") != null && !"".equals(result.get("errorMessage")))
			{
				result.put("status", "false");
				result.put("retKey", "errorMessage");
			}
		}
		return result;
	}

	/**
	 * Counts the nodes matching this element's xpath in a fresh dump of the controller's focused
	 * device, which need not be this object's device.
	 */
	@FunctionMeta(description = "Count the times this element exists in the focused container (Device or Web view)", returnType = Type.VariantType.Integer)
	public Map<String, Object> count(ControllerInterface controller)
	{
		Map<String, Object> map = null;

		try
		{
			// The assert only runs with assertions enabled; otherwise a wrong controller type
			// fails at the cast and is reported through the catch.
			assert controller instanceof QtpAddinControllerInterface;
			QtpAddinControllerInterface qtpControllerInterface = (QtpAddinControllerInterface) controller;
			Device focusedDevice = qtpControllerInterface.getFocusedDevice();
			DumpThread dumpThread = (DumpThread) focusedDevice.getNativeHandle();

			long dumpOverdueTime = qtpControllerInterface.getDumpOverdueTime();
			long dumpTimeout = qtpControllerInterface.getDumpTimeout();
			// Reuses a recent dump or waits for a new one, bounded by the controller's overdue
			// time and timeout.
			IndexedDeviceEntry dumpEntry = dumpThread.requestDump(dumpOverdueTime, dumpTimeout);

			// A missing dump becomes an error map whose message names the device.
			if (dumpEntry == null)
			{
				throw new Exception(MessageBundle.getString("uft.addin.DumpNotFound.error.message", focusedDevice));
			}
			// The index part of the locator is ignored; every match of the xpath is counted.
			UiNode[] results = ElementFinder.getInstance().evaluateXPath(
					(String) getXPathAndIndex()[0], dumpEntry.dumpType, true, false);
			map = new HashMap<String, Object>();
			map.put("status", "true");
			map.put("retKey", "count");
			// The count is returned under the key named by retKey.
			map.put("count", results.length);
		}
		catch (Exception e)
		{
			map = new HashMap<String, Object>();
			map.put("status", "false");
			map.put("retKey", "errorMessage");
			map.put("errorMessage", e.getClass().getSimpleName() + ":" + e.getMessage());
		}
		finally
		{
			if (map != null && map.containsKey("errorMessage") && map.get("errorMessage") != null && !"".equals(map.get("errorMessage")))
			{
				map.put("status", "false");
				map.put("retKey", "errorMessage");
			}
		}
		return map;
	}

	/**
	 * Runs a native script on this element through the controller, addressing it by xpath and
	 * index.
	 */
	@FunctionMeta(description = "Run OS native API script on this object", returnType = Type.VariantType.Variant)
	public Map<String, Object> APICall(
			ControllerInterface controller,
			@ArgMeta(name = "Script", isMandatory = true) String script
	)
	{
		Map<String, Object> result = null;

		try
		{
			Object[] properties = getXPathAndIndex();
			result = (Map<String, Object>) controller.runNativeAPICall("NATIVE", "xpath=" + properties[0], (Integer) properties[1], script);
			// retKey is replaced with the key registered for the runNativeAPICall command.
			result.put("retKey", CommandManager.getInstance().findCommandByMethod("runNativeAPICall").getRetKey());
		}
		catch (Exception e)
		{
			result = new HashMap<String, Object>();
			result.put("status", "false");
			result.put("retKey", "errorMessage");
			result.put("errorMessage", e.getClass().getSimpleName() + ":" + e.getMessage());
		}
		finally
		{
			if (result != null && result.containsKey("errorMessage") && result.get("errorMessage") != null && !"".equals(result.get("errorMessage")))
			{
				result.put("status", "false");
				result.put("retKey", "errorMessage");
			}
		}
		return result;
	}

	/**
	 * Replaces the key used by getParent.
	 */
	public void setParentID(ObjectID aParentID)
	{
		parentID = aParentID;
	}

	/**
	 * Builds a class-based locator and the position of this element among the same-class nodes
	 * found under its dump node's first child. If it is the third match the index is 2; if it is
	 * not found the index stays 0.
	 */
	public Object[] getLocator()
	{
		int i = 0;
		int index = 0;
		UiNode dumpPoint = getSearchElement();

		String classType = dumpPoint.getPropertyValue("class");
		// The class value is inserted between the XPath quotes as it is.
		UiNode[] results = ElementFinder.getInstance().evaluateXPath("//*[@class='" + classType + "']", dumpPoint.getFirstChild(), false, true);

		for (; i < results.length; i++)
		{
			if (dumpPoint == results[i])
			{
				index = i;
				break;
			}
		}
		return new Object[]{"class=" + classType, index};
	}
}
