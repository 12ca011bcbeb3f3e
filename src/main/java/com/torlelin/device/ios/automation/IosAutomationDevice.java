package com.torlelin.device.ios.automation;

import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.ios.profile.DeviceProfile;
import com.torlelin.device.ios.profile.ProvisioningProfileManager;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.ThreadUtils;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base for UIAutomation-driven iOS devices. Every gesture becomes a script command sent through
 * execute, with a per-command timeout in milliseconds.
 */
public abstract class IosAutomationDevice implements IosDevice
{
	public String deviceId;
	private boolean alive = false;
	protected File scriptFile;
	/**
	 * Fair read-write lock that guards only the alive flag.
	 */
	protected ReadWriteLock stateLock = new ReentrantReadWriteLock(true);
	private final double screenScale;
	protected DeviceProfile profile = null;
	public static final Logger _log = Logger.getLogger(IosAutomationDevice.class);
	protected int iphoneType = -1;
	protected final String model;
	public final static int DIRECTION_NEXT = 1, DIRECTION_PREVIOUS = 2;

	private static final String PICKER_WHEEL_DATA_KEY = "PICKER_WHEEL_DATA";

	public IosAutomationDevice(String deviceId, String model)
	{
		this.deviceId = deviceId;
		this.profile = ProvisioningProfileManager.getInstance().selectProfile(deviceId, true);
		this.model = model;
		// model is assigned before this call because the scale factor is derived from it. The
		// scale then stays fixed for the life of the object.
		screenScale = this.getScaleFactorForModel(this.model);
	}

	@Override
	public String getDeviceSerialNumber()
	{
		return deviceId;
	}

	protected static String readResource(String name)
	{
		try
		{
			// Reads the whole resource as text with the platform default charset. Any failure,
			// including a missing resource, is rethrown as the same object.
			InputStreamReader inputStreamReader = new InputStreamReader(IosAutomationDevice.class.getResourceAsStream(name));
			String theString = IOUtils.toString(inputStreamReader);
			inputStreamReader.close();
			return theString;
		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}
	}

	@Override
	public double getScaleFactor()
	{
		return screenScale;
	}

	protected abstract String execute(String cmd, long timeout);

	@Override
	public boolean isAlive()
	{
		stateLock.readLock().lock();
		try
		{
			return alive;
		}
		finally
		{
			stateLock.readLock().unlock();
		}
	}

	@Override
	public boolean checkPortOnDevice(int port)
	{
		return false;
	}

	public void setAlive(boolean alive)
	{
		stateLock.writeLock().lock();
		try
		{
			this.alive = alive;
		}
		finally
		{
			stateLock.writeLock().unlock();
		}
	}

	@Override
	public abstract void close();

	/**
	 * Converts milliseconds to seconds with a floor of half a second: 200 becomes 0.5 and 3000
	 * becomes 3.0.
	 */
	private double toSeconds(long timeout)
	{
		return Math.max(.5, (timeout / 1000.0));
	}

	@Override
	public void tap(int x, int y, boolean tapAndWait)
	{
		Point scaledPoint = scalePoint(x, y);
		_log.debug(String.format("iOS UIAutomation click (%d, %d)", x, y));
		String command = String.format("experiTap({x:%d, y:%d}, %s);", scaledPoint.x, scaledPoint.y, tapAndWait ? "true" : "false");
		execute(command, 1000);
	}

	@Override
	public void type(String txt)
	{
		_log.debug(String.format("iOS UIAutomation type (%s)", txt));
		// Each run of text before a backspace (0x08) is typed, then one backspace key is sent.
		// "ab\bc" types "ab", deletes one character, then types "c".
		int i = txt.indexOf(0x08);
		//handle backspace characters
		while (i > -1)
		{
			String toPaste = txt.substring(0, i);
			txt = i < (txt.length() - 1) ? txt.substring(i + 1) : "";
			typeChunk(toPaste);
			execute("getFrontMostApp().keyboard().typeBackspace();", 1000);
			i = txt.indexOf(0x08); //next backspace
		}
		// A run of lowercase letters goes out as one chunk. Every other character, including
		// capitals, digits and spaces, is sent alone, so "abC1d" becomes "ab", "C", "1", "d".
		StringBuffer tempString = new StringBuffer();
		for (i = 0; i < txt.length(); i++)
		{
			if (!Character.isLowerCase(txt.charAt(i)))
			{
				if (tempString.length() > 0)
				{
					typeChunk(tempString.toString());
					tempString = new StringBuffer();
				}
				typeChunk(String.valueOf(txt.charAt(i)));

			}
			else
			{
				tempString.append(txt.charAt(i));
			}
		}
		if (tempString.length() > 0)
		{
			typeChunk(tempString.toString());
		}
	}

	@Override
	public String runScript(String script)
	{
		return execute(script, 5000);
	}

	/**
	 * Synchronized so that each chunk, with its retry, runs alone on this object. type itself is
	 * not synchronized, so chunks from two concurrent calls may still alternate. An empty chunk
	 * sends nothing.
	 */
	private synchronized void typeChunk(String txt)
	{
		if (!txt.isEmpty())
		{
			String escaped = escapeForJs(txt);
			try
			{
				String command = "var keyb = getFrontMostApp().keyboard();keyb.setInterKeyDelay(0.15);" +
						String.format("keyb.typeString('%s');", escaped);
				execute(command, 5000);
			}
			catch (Exception e)
			{
				//on known typing failures retry once without the inter-key delay
				if (e.getMessage() != null && e.getMessage().contains("could not type: " + escaped))
				{
					String command = String.format("getFrontMostApp().keyboard().typeString('%s');", escaped);
					execute(command, 5000);
				}
				else
				{
					// A busy-target failure is retried once after 500 ms with the plain command.
					// Any other failure, or a failed retry, propagates.
					if (e.getMessage() != null && e.getMessage().contains("Could not perform operation"))
					{
						sleepIf(true, 500);
						String command = String.format("getFrontMostApp().keyboard().typeString('%s');", escaped);
						execute(command, 5000);
					}
					else
					{
						throw e;
					}
				}
			}

		}
	}

	/**
	 * Escapes only when the whole chunk is exactly one of these characters. That is enough because
	 * type sends every non-lowercase character as its own chunk, so a longer chunk holds only
	 * lowercase letters.
	 */
	private String escapeForJs(String txt)
	{
		String escaped;
		switch (txt)
		{
			case "\n":
				escaped = "\\\\n";
				break;
			case "'":
				escaped = "\\\\'";
				break;
			case "\"":
				escaped = "\\\"";
				break;
			case "\\":
				escaped = "\\\\\\\\";
				break;
			default:
				escaped = txt;
				break;
		}
		return escaped;
	}

	@Override
	public String dump(DumpOptions options)
	{

		boolean visibleOnly = options.isVisibleOnly();
		boolean keyboardOnly = options.isKeyboardOnly();
		return execute("experiDump(" + (visibleOnly ? "true" : "false") + "," + (keyboardOnly ? "true" : "false") + ");", 30000);
	}

	@Override
	public String operate(String locator, int x, int y, int timeout, int retryInterval, String action, String value)
	{
		return execute("operate('" + locator + "'," + x + "," + y + "," + timeout + "," + retryInterval + ",'" + action + "','" + value + "');", 30000);
	}

	@Override
	public void swipe(int x1, int y1, int x2, int y2, long time, boolean block, int radius)
	{
		Point scaledFromPoint = scalePoint(x1, y1);
		Point scaledToPoint = scalePoint(x2, y2);
		// The gesture is capped at 10 seconds, and the command waits 2 seconds longer than the
		// gesture. A 15000 ms request becomes a 10 second swipe with a 12000 ms timeout.
		time = Math.min(time, 10000);
		_log.debug(String.format("iOS UIAutomation swipe (%d, %d) -> (%d,%d) %d", x1, y1, x2, y2, time));

		String command = String.format("experiDragFromToForDuration({x:%d, y:%d},{x:%d, y:%d},%f, %s);", scaledFromPoint.x, scaledFromPoint.y,
				scaledToPoint.x, scaledToPoint.y, toSeconds(time), block ? "true" : "false");
		execute(command, time + 2000);
	}

	@Override
	public void longPress(int x, int y, long time)
	{
		Point scaledPoint = scalePoint(x, y);
		// A long press is a drag from the point to itself, capped at 40 seconds.
		time = Math.min(time, 40000);
		_log.debug(String.format("iOS UIAutomation long click (%d, %d) %d millis", x, y, time));
		String command = String.format("experiDragFromToForDuration({x:%d, y:%d},{x:%d, y:%d},%f, false);", scaledPoint.x, scaledPoint.y, scaledPoint.x,
				scaledPoint.y, toSeconds(time));
		execute(command, time + 2000);
	}

	@Override
	public void setAccessibilityEnabled(boolean isEnable)
	{
		// The flag selects the device orientation: true sets portrait and false sets
		// landscape-left. The cached screen rect is refreshed afterwards.
		String orientation = "UIA_DEVICE_ORIENTATION_PORTRAIT";
		if (!isEnable)
		{
			orientation = "UIA_DEVICE_ORIENTATION_LANDSCAPELEFT";
		}
		_log.debug(String.format("iOS UIAutomation change orientation " + orientation));
		String command = String.format("UIATarget.localTarget().setDeviceOrientation(%s);refreshCachedScreenRect();", orientation);
		execute(command, 2000);
	}

	@Override
	public String getScreenshotImage(boolean validateScreenshot)
	{
		return null;
	}

	@Override
	public void pinch(boolean zoomIn, Point point1, Point point2, long time, boolean block)
	{
		Point scaledPoint1 = scalePoint(point1.x, point1.y);
		Point scaledPoint2 = scalePoint(point2.x, point2.y);
		// Pinch duration is capped at 20 seconds and written with two decimals. zoomIn selects the
		// close gesture; otherwise the open gesture is used.
		time = Math.min(time, 20000);
		if (zoomIn)
		{
			String command = String.format("experiPinchCloseFromToForDuration({x:%d, y:%d},{x:%d, y:%d},%.2f, %s);", scaledPoint1.x, scaledPoint1.y,
					scaledPoint2.x, scaledPoint2.y, toSeconds(time), block ? "true" : "false");
			execute(command, time + 2000);
		}
		else
		{
			String command = String.format("experiPinchOpenFromToForDuration({x:%d, y:%d},{x:%d, y:%d},%.2f, %s);", scaledPoint1.x, scaledPoint1.y,
					scaledPoint2.x, scaledPoint2.y, toSeconds(time), block ? "true" : "false");
			execute(command, time + 2000);
		}
	}

	@Override
	public void pinch(Point point1, Point point2, Point point3, Point point4, long time)
	{
		throw new InternalException(null, "should use pinch(bool, Point, Point,long, bool)", InternalException.INTERNAL_ERROR);
	}

	@Override
	public void setLocation(String latitude, String longitude)
	{
		execute(String.format("experiSetLocation({'latitude':%s, 'longitude':%s});", latitude, longitude), 5000);
	}

	@Override
	public void shake()
	{
		execute(String.format("UIATarget.localTarget().shake();"), 2000);
	}

	protected void setIphoneModel(int model)
	{
		iphoneType = model;
		execute(String.format("experiSetIphone6(" + model + ");"), 2000);
	}

	@Override
	public void pressLockButton()
	{
		throw new RuntimeException("Command doubleHome not supported");
	}

	/** Moves a scroller to the desired position/value. */
	@Override
	public void startInstrumentation(String locator, int x, int y, int timeout, int retryInterval, String action, String pickerWheelJson,
			boolean byValue, boolean accessibility)
	{
		// The full value list is read once. After that each round re-reads only the current
		// selection and taps beside the wheel's hit point, moving toward the target until the
		// selected index matches. An unresolvable target or current value ends in an
		// InternalException.
		String[] listOfValues = toStringArray(this.operate(locator, x, y, timeout, retryInterval, "ALL_VALUES_PICKER_WHEEL", action));
		int targetIndex = parseWheelIndex(pickerWheelJson, byValue, listOfValues);

		boolean isNext = false;
		boolean reversed = false;
		int startingIndex, currentIndex;
		int searchStep = 1;
		final int MIN_ELEMENTS_TO_NOT_BE_NEAR = 2, MIN_ELEMENTS_TO_NOT_BE_NEAR_OFFSET = 1;
		int minElementsToNotBeNear = MIN_ELEMENTS_TO_NOT_BE_NEAR;
		String json = null, currentValue;
		Point currentSwipePoint;

		final double ONE_TENTH = 0.10;
		double offsetPercentageX = ONE_TENTH;

		// There are at most two rounds. The second starts after a 500 ms pause from a fresh read
		// and taps only if the target is still not selected.
		for (int tries = 0; tries < 2; tries++)
		{
			sleepIf(tries == 1, 500);
			json = this.operate(locator, x, y, timeout, retryInterval, PICKER_WHEEL_DATA_KEY, action);
			currentValue = getSelectedValue(json, locator, x, y, timeout, retryInterval, action);
			currentIndex = findWheelIndex(action, pickerWheelJson, currentValue, listOfValues);
			boolean selected = isSelected(targetIndex, currentIndex);
			// The first round treats the target as near within 3 rows, the second within 2.
			minElementsToNotBeNear = (tries == 0) ? MIN_ELEMENTS_TO_NOT_BE_NEAR + MIN_ELEMENTS_TO_NOT_BE_NEAR_OFFSET : MIN_ELEMENTS_TO_NOT_BE_NEAR;
			//Bound the number of taps by the distance to the target
			double percentageResult = Math.max(5, 1.5 * Math.abs(currentIndex - targetIndex));
			// The tap budget is at least 5 and at most 100: a distance of 10 rows allows 15. The
			// post-decrement test lets the loop run one tap more than this value.
			int maxScannedElements = (int) Math.min(percentageResult, 100);

			// isNext is true when the target lies at a lower index than the current one.
			isNext = isBackward(targetIndex, currentIndex);
			while (!selected && maxScannedElements-- >= 0)
			{
				currentSwipePoint = nextSwipePoint(listOfValues, currentIndex, targetIndex, offsetPercentageX, searchStep, minElementsToNotBeNear,
						isNext, getWheelRect(json, locator, x, y, timeout, retryInterval, action), getHitPoint(json, locator, x, y, timeout,
								retryInterval, action));
				tap(currentSwipePoint.x, currentSwipePoint.y, accessibility);

				startingIndex = currentIndex;
				// The pre-tap index is passed as the value to move away from, so the wait lasts
				// until the wheel shows a different row that is also the target, or until the
				// deadline.
				currentIndex = waitForWheelValue(locator, x, y, timeout, retryInterval, action, pickerWheelJson, listOfValues, targetIndex, startingIndex,
						minElementsToNotBeNear, startingIndex);
				selected = isSelected(currentIndex, targetIndex);
				// The direction is recomputed only within the near threshold; farther away the
				// previous direction is kept.
				isNext = chooseDirection(targetIndex, currentIndex, minElementsToNotBeNear, isNext);

				// A step of 1 that moved other than exactly one row rescales the tap offset. A
				// larger step that moved nothing shrinks and stops growing, and growth needs
				// searchStep above the near threshold.
				if (searchStep == 1 && Math.abs(currentIndex - startingIndex) != 1)
				{
					offsetPercentageX = adjustStep(currentIndex, offsetPercentageX, startingIndex);
				}
				else if (currentIndex == startingIndex && searchStep > 1)
				{
					searchStep--;
					reversed = true;
				}
				else
				{
					if (!reversed)
					{
						if (isBackward(minElementsToNotBeNear, searchStep))
						{
							searchStep += 2;
						}
					}
				}
			}
		}
	}

	/** Retrieves the values of the scroller. */
	@Override
	public String[] runCommand(String locator, int x, int y, int timeout, int retryInterval, int direction)
	{
		return this.toStringArray(this.operate(locator, x, y, timeout, retryInterval, "ALL_VALUES_PICKER_WHEEL", String.valueOf(direction)));
	}

	private boolean chooseDirection(int targetIndex, int currentIndex, int minElementsToNotBeNear, boolean isNext)
	{
		if (Math.abs(targetIndex - currentIndex) < minElementsToNotBeNear)
		{
			isNext = isBackward(targetIndex, currentIndex);
		}
		return isNext;
	}

	private static boolean isBackward(int targetIndex, int startingIndex)
	{
		return targetIndex < startingIndex;
	}

	private int waitForWheelValue(String locator, int x, int y, int timeout, int retryInterval, String action, String pickerWheelJson,
			String[] listOfValues, int targetIndex, int startingIndex, int minElementsToNotBeNear, int currentIndex)
	{
		// Polls for at most 750 ms, but each pass sleeps for the settle time first, so at least
		// one read always happens. Returns the last index read, or -1 when the read value matches
		// nothing in the list.
		long endTime = System.currentTimeMillis() + 750;

		do
		{
			waitForWheelSettle(startingIndex, targetIndex, minElementsToNotBeNear);
			String newJson = this.operate(locator, x, y, timeout, retryInterval, PICKER_WHEEL_DATA_KEY, action);
			String newValue = getSelectedValue(newJson, locator, x, y, timeout, retryInterval, action);
			startingIndex = indexOfValue(listOfValues, newValue);
		}
		while ((currentIndex == startingIndex || !isSelected(startingIndex, targetIndex)) && System.currentTimeMillis() < endTime);
		return startingIndex;
	}

	private int findWheelIndex(String action, String pickerWheelJson, String currentValue, String[] listOfValues)
	{
		// Throws when the current value cannot be matched to any listed value.
		int currentIndex = indexOfValue(listOfValues, currentValue);
		if (currentIndex >= 0 && currentIndex <= listOfValues.length)
		{
			return currentIndex;
		}
		throw new InternalException(null, "Failed to select: " + pickerWheelJson + " at wheel: " + action + ". Value not found.", InternalException.INTERNAL_ERROR);
	}

	private void sleepIf(boolean condition, int millis)
	{
		if (condition)
		{
			ThreadUtils.sleep(millis);
		}
	}

	private int parseWheelIndex(String pickerWheelJson, boolean byValue, String[] listOfValues)
	{
		int targetIndex;
		// A target given by value goes through the same fuzzy matching as the wheel readings;
		// otherwise the text must parse as an integer index. Unparsable or unmatched input is a
		// user input error.
		if (byValue)
		{
			targetIndex = indexOfValue(listOfValues, pickerWheelJson);
		}
		else
		{
			try
			{
				targetIndex = Integer.parseInt(pickerWheelJson);
			}
			catch (NumberFormatException e)
			{
				targetIndex = -1;
				throw new InternalException(null, "Failed to select: " + pickerWheelJson + ", the given index is not in correct formate of integer.",
						InternalException.USER_INPUT_ERROR);
			}
		}

		if (targetIndex < 0 || targetIndex > listOfValues.length)
		{
			throw new InternalException(null, "Failed to select: " + pickerWheelJson + ", could not found the value.", InternalException.USER_INPUT_ERROR);
		}
		return targetIndex;
	}

	/**
	 * A wheel taller than wide moves the tap along Y; otherwise it moves along X with the sign
	 * flipped. The offset is a fraction of the wheel size: a height of 200 with 0.10 puts the tap
	 * 20 units from the hit point. Beyond the near threshold the plain offset is used, otherwise
	 * it is multiplied by searchStep. A point outside the wheel falls back to the plain offset.
	 */
	private Point nextSwipePoint(String[] listOfValues, int currentIndex, int targetIndex, double swipeAmount, int searchStep, int minElementsToNotBeNear,
			boolean isNext, Rectangle pickerRect, Point hitPoint)
	{
		int distanceToTarget = Math.abs(targetIndex - currentIndex);
		int newY = hitPoint.y;
		int newX = hitPoint.x;
		Point currentSwipePoint = new Point(hitPoint);

		int sign = isNext ? 1 : -1;
		if (pickerRect.getHeight() > pickerRect.getWidth())
		{
			if (isBackward(minElementsToNotBeNear, distanceToTarget))
			{
				newY = (int) (newY + sign * swipeAmount * pickerRect.getHeight());
			}
			else
			{
				newY = (int) (newY + sign * swipeAmount * searchStep * pickerRect.getHeight());
			}
			currentSwipePoint.setLocation(hitPoint.x, newY);
			if (!pickerRect.contains(currentSwipePoint))
			{
				newY = (int) (hitPoint.y + sign * swipeAmount * pickerRect.getHeight());
			}
			currentSwipePoint.setLocation(hitPoint.x, newY);
		}
		else
		{
			sign *= -1;
			if (isBackward(minElementsToNotBeNear, distanceToTarget))
			{
				newX = (int) (newX + sign * swipeAmount * pickerRect.getWidth());
			}
			else
			{
				newX = (int) (newX + sign * swipeAmount * searchStep * pickerRect.getWidth());
			}
			currentSwipePoint.setLocation(newX, hitPoint.y);
			if (!pickerRect.contains(currentSwipePoint))
			{
				newX = (int) (hitPoint.x + sign * swipeAmount * pickerRect.getWidth());
			}
			currentSwipePoint.setLocation(newX, hitPoint.y);
		}
		return currentSwipePoint;
	}

	private double adjustStep(int currentIndex, double offsetPercentage, int previousIndex)
	{
		if (Math.abs(currentIndex - previousIndex) == 1)
		{
			return offsetPercentage;
		}
		else
		{
			offsetPercentage = dampen(offsetPercentage, previousIndex, currentIndex);
		}
		return offsetPercentage;
	}

	private void waitForWheelSettle(int startingIndex, int targetIndex, int minElementsToNotBeNear)
	{
		// Wait for the wheel to settle before reading it; the closer the
		// target, the longer the wait.
		int distanceToTarget = Math.abs(targetIndex - startingIndex);
		if (isBackward(minElementsToNotBeNear, distanceToTarget))
		{
			// With a threshold of 2, a distance of 3 waits 150 ms; within the threshold the wait
			// is a flat 200 ms.
			int waitTime = ((minElementsToNotBeNear - distanceToTarget) + 1) * 100 + 150;
			ThreadUtils.sleep(waitTime);
		}
		else
		{
			ThreadUtils.sleep(200);
		}
	}

	private double dampen(double offset, int currentIndex, int startingIndex)
	{
		// Scale the offset by 2 / (1 + movement)
		int movement = Math.abs(currentIndex - startingIndex);
		// The argument order does not matter because only the absolute difference is used. With an
		// offset of 0.10, moving 0 rows doubles it to 0.20, moving 1 row keeps 0.10, and moving 3
		// rows halves it to 0.05.
		return Math.abs(offset * (1.0 + (double) (1 - movement) / (1 + movement)));
	}

	private boolean isSelected(int startingIndex, int targetIndex)
	{
		return startingIndex == targetIndex;
	}

	private String getSelectedValue(String json, String locator, int x, int y, int timeout, int retryInterval, String action)
	{
		if (null == json)
		{
			json = this.operate(locator, x, y, timeout, retryInterval, PICKER_WHEEL_DATA_KEY, action);
		}
		String currentValue;
		try
		{
			currentValue = new JSONObject(json).getString("selectedValue");
		}
		catch (Exception e)
		{
			_log.error("Failed to get value from json object " + e.getStackTrace());
			throw new InternalException(null, "Failed to select value.", InternalException.INTERNAL_ERROR);
		}
		return currentValue;
	}

	private Point getHitPoint(String json, String locator, int x, int y, int timeout, int retryInterval, String action)
	{
		if (null == json)
		{
			json = this.operate(locator, x, y, timeout, retryInterval, PICKER_WHEEL_DATA_KEY, action);
		}
		try
		{
			JSONObject pickerWheelJson = new JSONObject(json);
			int cachedX = pickerWheelJson.getJSONObject("hitpoint").getInt("x");
			int cachedY = pickerWheelJson.getJSONObject("hitpoint").getInt("y");
			// The guard avoids division by zero, and a scale of 0 or 1 keeps the raw values. With
			// scale 2, a hit point x of 300 becomes 150; fractions are truncated.
			if (screenScale > 0 && screenScale != 1.0d)
			{
				cachedX = (int) (cachedX / screenScale);
				cachedY = (int) (cachedY / screenScale);
			}
			return new Point(cachedX, cachedY);

		}
		catch (Exception e)
		{
			_log.error("Failed to get value from json object " + e.getStackTrace());
			throw new InternalException(null, "Failed to select value.", InternalException.INTERNAL_ERROR);
		}
	}

	//x, y, width and height
	private Rectangle getWheelRect(String json, String locator, int x, int y, int timeout, int retryInterval, String action)
	{
		if (null == json)
		{
			json = this.operate(locator, x, y, timeout, retryInterval, PICKER_WHEEL_DATA_KEY, action);
		}
		try
		{
			JSONObject pickerWheelJson = new JSONObject(json);
			pickerWheelJson = pickerWheelJson.getJSONObject("rect");

			int cachedOriginX = pickerWheelJson.getJSONObject("origin").getInt("x");
			int cachedOriginY = pickerWheelJson.getJSONObject("origin").getInt("y");
			int cachedSizeWidth = pickerWheelJson.getJSONObject("size").getInt("width");
			int cachedSizeHeight = pickerWheelJson.getJSONObject("size").getInt("height");
			if (screenScale > 0 && screenScale != 1.0d)
			{
				cachedOriginX = (int) (cachedOriginX / screenScale);
				cachedOriginY = (int) (cachedOriginY / screenScale);
				cachedSizeWidth = (int) (cachedSizeWidth / screenScale);
				cachedSizeHeight = (int) (cachedSizeHeight / screenScale);
			}
			return new Rectangle(cachedOriginX, cachedOriginY, cachedSizeWidth, cachedSizeHeight);

		}
		catch (Exception e)
		{
			_log.error("Failed to get value from json object " + e.getStackTrace());
			throw new InternalException(null, "Failed to select value.", InternalException.INTERNAL_ERROR);
		}
	}

	private String[] toStringArray(String jsonString)
	{
		JSONArray jsonArray = new JSONArray(jsonString);
		int length = jsonArray.length();
		String[] array = new String[length];
		for (int i = 0; isBackward(i, length); i++)
		{
			array[i] = jsonArray.getString(i);
		}
		return array;
	}

	/**
	 * Tries to find the index of the specified string in the specified array
	 * of strings. This method tries to match based on these criteria:
	 * <p>
	 * First, if the element is non-<code>null</code> and equal to the string.
	 * <p>
	 * Secondly, if they are the same when ignoring their case.
	 * <p>
	 * Third, the elements sharing the most words and numbers with the
	 * string, first comparing the tokens by case and then ignoring it.
	 * <p>
	 * Fourth, the element with the longest common prefix or suffix.
	 * 
	 * @param options
	 *               an array of strings in which to search for the
	 *               specified string
	 * @param option
	 *               the string to search
	 * @return <code>-1</code> when none of the search criteria matched, or
	 *         the index of the first matched string
	 */
	private static int indexOfValue(String options[], String option)
	{
		if (options == null || option == null)
		{
			return -1;
		}
		int index = 0;
		// Match case by case.
		for (String targetOption : options)
		{
			if (targetOption != null && targetOption.equals(option))
			{
				// Returns the index of the searched object.
				return index;
			}
			index++;
		}
		// Match case insensitively, for the case when the scroller does not respect the case.
		index = 0;
		for (String targetOption : options)
		{
			if (targetOption != null && targetOption.equalsIgnoreCase(option))
			{
				// Returns the index of the searched object.
				return index;
			}
			index++;
		}
		// Match by common words and numbers.
		ArrayList<String> targetRefs = new ArrayList<String>();
		// Null entries are kept as empty strings so that the indexes stay aligned.
		for (String targetOption : options)
		{
			targetRefs.add(targetOption != null ? targetOption : "");
		}
		// filterBestMatches returns null only for null input, which is ruled out above. Tokens are
		// first matched with case; matching ignoring case is the second try.
		ArrayList<String> filteredOptions = filterBestMatches(targetRefs, option, false);
		if (filteredOptions != null)
		{
			if (filteredOptions.isEmpty())
			{
				filteredOptions = filterBestMatches(targetRefs, option, true);
				if (filteredOptions.isEmpty())
				{
					// When nothing shares a token, this falls back to the longest prefix or suffix
					// over the whole list. The result is -1 if not even the first or last
					// character agrees.
					return bestMatchIndex(option, -1, targetRefs);
				}
				else if (filteredOptions.size() == 1)
				{
					// Returns the index of the searched object.
					return targetRefs.indexOf(filteredOptions.get(0));
				}
				else if (filteredOptions.size() > 1)
				{
					int bestIndex = bestMatchIndex(option, -1, filteredOptions);
					// indexOf finds the first equal string, so duplicate labels resolve to the
					// earliest row.
					return bestIndex < 0 ? bestIndex : targetRefs.indexOf(filteredOptions.get(bestIndex));
				}
			}
			else if (filteredOptions.size() == 1)
			{
				// Returns the index of the searched object.
				return targetRefs.indexOf(filteredOptions.get(0));
			}
			else
			{
				int bestIndex = bestMatchIndex(option, -1, filteredOptions);
				return bestIndex < 0 ? bestIndex : targetRefs.indexOf(filteredOptions.get(bestIndex));
			}
		}
		return -1;
	}

	/**
	 * Looks for the object that has the longest common prefix or suffix
	 * with the specified string.
	 * 
	 * @param str
	 *          the string
	 * @param defIndex
	 *          the default index to return when the target string or
	 *          the collection are <code>null</code>, or when no element
	 *          shares a prefix or suffix with the string
	 * @param objects
	 *          a collection of objects among which to look for the
	 *          best match
	 * @return the index of the best match in the collection
	 */
	private static int bestMatchIndex(String str, int defIndex, ArrayList<String> objects)
	{
		if (str == null || objects == null)
		{
			return defIndex;
		}
		// Initialize the results.
		String bestMatchStartPrefixObj = null;
		String bestMatchEndPrefixObj = null;
		Object bestMatchObj = null;
		int bestMatchStartPrefix = 0;
		int bestMatchEndPrefix = 0;
		// Only strictly longer matches replace the current best, so ties keep the earliest
		// element. On equal lengths the prefix match wins over the suffix match.
		for (String obj : objects)
		{
			// Search for this prefix.
			int prefix1 = commonPrefixLength(obj, str, false);
			int prefix2 = commonPrefixLength(obj, str, true);
			if (prefix1 > bestMatchStartPrefix)
			{
				bestMatchStartPrefixObj = obj;
				bestMatchStartPrefix = prefix1;
			}
			if (prefix2 > bestMatchEndPrefix)
			{
				bestMatchEndPrefixObj = obj;
				bestMatchEndPrefix = prefix2;
			}
		}
		if (bestMatchStartPrefix >= bestMatchEndPrefix)
		{
			bestMatchObj = bestMatchStartPrefixObj;
		}
		else
		{
			bestMatchObj = bestMatchEndPrefixObj;
		}
		// Check whether we found the candidate.
		if (bestMatchObj == null)
		{
			return defIndex;
		}
		else
		{
			// Determine the index of the candidate in the given collection.
			return objects.indexOf(bestMatchObj);
		}
	}

	/**
	 * Gets the length of the common prefix between the specified strings.
	 * 
	 * @param s1
	 *          the first string
	 * @param s2
	 *          the second string
	 * @param reverse
	 *          <code>true</code> to reverse the strings before
	 *          computing the common prefix
	 * @return the length of the common prefix between the specified strings
	 */
	private static int commonPrefixLength(String s1, String s2, boolean reverse)
	{
		if (s1 == null || s1 == null)
		{
			return 0;
		}
		// Reverse the strings if needed.
		if (reverse)
		{
			s1 = new StringBuilder(s1).reverse().toString();
			s2 = new StringBuilder(s2).reverse().toString();
		}
		// The common prefix can be at most the smallest length.
		int max = Math.min(s1.length(), s2.length());
		for (int i = 0; isBackward(i, max); i++)
		{
			// Check whether the prefix stops here.
			if (s1.charAt(i) != s2.charAt(i))
			{
				return i;
			}
		}
		// All the max checked characters were the same.
		return max;
	}

	/**
	 * Creates a list of the references that share the most tokens with
	 * the target string.
	 * 
	 * @param references
	 *          a collection of references
	 * @param target
	 *          the target string
	 * @param ignoreCase
	 *          <code>true</code> whether
	 *          case should be ignored when comparing the words
	 * @return the best match elements for the specified strings
	 */
	private static ArrayList<String> filterBestMatches(ArrayList<String> references, String target, boolean ignoreCase)
	{
		if (references == null || target == null)
		{
			return null;
		}
		// The match level is equal to the number of equal tokens.
		int bestMatchLevel = 0;
		ArrayList<String> bestMatchOptions = new ArrayList<String>();
		// Get the tokens of the target string.
		ArrayList<String> targetTokens = tokenize(target);
		// Check each element from collection.
		for (String ref : references)
		{
			// The object must not be null.
			if (ref == null)
			{
				continue;
			}
			ArrayList<String> refTokens = tokenize(ref);
			// Compute the number of common tokens.
			int commonTokens = countCommonTokens(targetTokens, refTokens, ignoreCase);
			// Check whether the match is valid.
			if (commonTokens > 0 && commonTokens >= bestMatchLevel)
			{
				if (commonTokens > bestMatchLevel)
				{
					bestMatchOptions.clear();
					bestMatchLevel = commonTokens;
				}
				bestMatchOptions.add(ref);
			}
		}
		return bestMatchOptions;
	}

	/**
	 * Counts the number of common tokens between the specified token lists.
	 * 
	 * @param c1
	 *          the tokens of the first string
	 * @param c2
	 *          the tokens of the second string
	 * @param ignoreCase
	 *          <code>true</code> whether
	 *          case should be ignored when comparing the words
	 * @return the number of common tokens
	 */
	private static int countCommonTokens(ArrayList<String> c1, ArrayList<String> c2, boolean ignoreCase)
	{
		// Get the number of common tokens between strings.
		int commonTokens = 0;
		// Each target token counts at most once, but repeated target tokens each count: target "10
		// 10" against "10" scores 2.
		for (String token1 : c1)
		{
			for (String token2 : c2)
			{
				// Check whether the tokens are equal.
				if (token1.equals(token2) || (ignoreCase && token1.equalsIgnoreCase(token2)))
				{
					commonTokens++;
					break;
				}
			}
		}
		return commonTokens;
	}

	/**
	 * Possible separators between digits to still be considered a number.
	 */
	private static Set<String> separators = null;

	/**
	 * Checks whether at the specified position in a string, a number starts.
	 * 
	 * @param str
	 *          a string
	 * @param index
	 *          the position to check
	 * @return <code>true</code> if the character is a digit or a separator
	 *         followed by a digit
	 */
	private static boolean isNumberStart(String str, int index)
	{
		boolean isNum = false;
		// index must lie within the string. A separator counts only when a digit follows, so "1.5"
		// is one number while "end." is not.
		char c = str.charAt(index);
		// Check whether the current character is a digit.
		if (Character.isDigit(c))
		{
			isNum = true;
		}
		else if (getSeparators().contains(String.valueOf(c)))
		{
			if (index + 1 < str.length() && Character.isDigit(str.charAt(index + 1)))
			{
				isNum = true;
			}
		}
		return isNum;
	}

	/**
	 * Gets the separators used when determining whether a word
	 * is a number. Two words are considered as number when there is only a
	 * separator between them. {@link #isNumberStart(String, int)}
	 * 
	 * @return the set of separators
	 */
	private static Set<String> getSeparators()
	{
		if (separators == null)
		{
			Set<String> s = new HashSet<String>();
			// The available separators for a number.
			s.add(",");
			s.add(".");
			separators = s;
		}
		return separators;
	}

	/**
	 * Tokenizes the specified string.
	 * 
	 * @param str
	 *          the string to tokenize
	 * @return the token list of the specified string.
	 *         <code>null</code> if the argument is <code>null</code>
	 */
	private static ArrayList<String> tokenize(String str)
	{
		if (str == null)
		{
			return null;
		}
		// Splits text into alternating word and number tokens; all other characters only separate.
		// "Level 10.5kg" gives "Level", "10.5", "kg", and "v.2" gives "v", ".2".
		ArrayList<String> tokens = new ArrayList<String>();
		StringBuilder currentToken = new StringBuilder();
		char c;
		boolean number = false;
		int index = 0;
		// Skip initial non-relevant characters.
		while (index < str.length())
		{
			c = str.charAt(index);
			if (isNumberStart(str, index) || Character.isAlphabetic(c))
			{
				number = isNumberStart(str, index);
				break;
			}
			index++;
		}
		// Tokenize the string.
		while (index < str.length())
		{
			c = str.charAt(index);
			if (isNumberStart(str, index) || Character.isAlphabetic(c))
			{
				if (number)
				{
					// Check for number format.
					if (isNumberStart(str, index))
					{
						// Append the digit to the current token.
						currentToken.append(c);
					}
					else if (Character.isAlphabetic(c))
					{
						// Add the current token.
						tokens.add(currentToken.toString());
						number = false;
						// Start the new token.
						currentToken = new StringBuilder();
						currentToken.append(c);
					}
				}
				// Check whether the last token was a regular word.
				else
				{
					if (isNumberStart(str, index))
					{
						// Add the current token.
						tokens.add(currentToken.toString());
						number = true;
						// Start the new token.
						currentToken = new StringBuilder();
						currentToken.append(c);
					}
					else
					{
						currentToken.append(c);
					}
				}
			}
			else
			{
				// Add the current token when a word separator is found.
				if (currentToken != null && currentToken.length() > 0)
				{
					tokens.add(currentToken.toString());
					// Initialize the new token.
					currentToken = new StringBuilder();
				}
				while (index < str.length())
				{
					c = str.charAt(index);
					if (isNumberStart(str, index) || Character.isAlphabetic(c))
					{
						number = isNumberStart(str, index);
						// Steps back one place so that the increment at the end of the outer loop
						// lands on the first character of the next token.
						index--;
						break;
					}
					index++;
				}
			}
			index++;
		}
		// Add the last token if it is not empty.
		if (currentToken != null && currentToken.length() > 0)
		{
			tokens.add(currentToken.toString());
		}
		return tokens;
	}

	/**
	 * Throws the given object unchanged. The unchecked cast lets a checked exception leave without
	 * a throws clause, and the RuntimeException return type lets callers write throw rethrow(e)
	 * with no return after it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

}
