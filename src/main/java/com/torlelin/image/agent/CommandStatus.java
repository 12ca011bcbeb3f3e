/*
 * Holds the outcome of one command run: success flag, log and error text, extracted text and
 * values, the found element, screenshot and touch points. Every setter goes through canUpdate and
 * most getters through checkAccess. A caller can lock the instance to freeze its data and later
 * disable it so that any further use is logged as an internal error. A configuration flag read
 * once at class load can overrule both guards.
 */
package com.torlelin.image.agent;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import com.torlelin.device.screen.Screen;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.DeviceControl;
import com.torlelin.image.ElementPosition;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.StudioConfiguration;

public class CommandStatus {
	private static final Logger _log = Logger.getLogger(CommandStatus.class);
	/**
	 * Read once when the class loads; when true, lock and disable no longer block or log anything.
	 */
	private static final boolean overruleAccess = StudioConfiguration.getInstance2().getBooleanProperty(ProjectProperty.DBG_OVERRULE_ACCESS_IN_COMMAND_STATUS);
	
	//if locked, data cannot be changed
	private boolean locked = false; 
	
	//if disabled, accessing data logs an internal error
	private boolean disabled = false;
	
	//Commands that performed successfully
	private boolean status = false;
	
	//Whether this command should be reported
	private boolean report = true;
	
	//Optional message describing execution
	private String logLine = null;
	
	//Message in the case of an execution error
	private String errorMessage = null;
	
	//Exception thrown while executing command
	private Throwable exception = null;
	
	//Text as extracted by command
	private String text = null;
	
	//Text values as extracted by command
	private String[] values = null;
	
	//Element that was found as a result of the search
	private ElementPosition pos = null;
	
	/**
	 * Starts as NOT_SEARCHED, so isFound and isNotFound both return false until setFound is
	 * called.
	 */
	private SearchState searchState = SearchState.NOT_SEARCHED;
	
	//The screen used during command search/execution
	private Screen screenshot = null;
	
	private boolean flagged = false;
	private boolean skipped = false;
	
	//Point at which element was clicked
	private Point clickPoint = null;
	
	//Point at which drag/zoom was ended
	private Point secondPoint = null;
	
	//The point that was marked with a temporary sight
	private SightMarker sightMarker = null;
	
	//The position of the element on screen, if we know it
	private Rectangle bounds = null;
	
	private String label = null;
	private boolean updatable = true;
	private boolean focused = false;
	private long startTime;
	/**
	 * Attributes bypass the lock and disable guards, because getAttributes and putAttribute never
	 * call checkAccess.
	 */
	private Map<String, Object> attributes = new HashMap<String, Object>();
	
	/**
	 * Creation time in epoch milliseconds, still readable after disable because getStartTime skips
	 * checkAccess.
	 */
	public CommandStatus() { 
		startTime = System.currentTimeMillis();
	}
	
	public boolean isStatus() {
		// checkAccess only logs when the instance is disabled; its result is ignored here, so the
		// stored value is still returned.
		checkAccess();
		return status; 
	}
	
	public void setStatus(boolean status) {
		if(canUpdate()) {
			this.status = status;	
		}
	}
	
	public boolean isReport() { 
		checkAccess();
		return report; 
	}
	
	public void setReport(boolean report) { 
		if(canUpdate()) {
			this.report = report;
		}
	}
	
	public String getLogLine() { 
		checkAccess();
		return logLine; 
	}
	
	public void setLogLineOnce(String logLine) { 
		// Only fills an unset or empty log line; a non-null value offered later is dropped with a
		// warning, and a null one is dropped silently.
		if(this.logLine == null || this.logLine.isEmpty()) {
			setLogLine(logLine);
		} else {
			if(logLine != null) {
				_log.warn("Cannot overwrite already assigned log-line '" + this.logLine + "' with value '" + logLine + "'");
			}	
		}
	}
	
	public void setLogLine(String logLine) { 
		if(canUpdate()) {
			this.logLine = logLine;
		}
	}
	
	public void appendLogLine(String newLinetoAppend) {
		// Joins entries with one newline: appending b to a gives a, newline, b, and appending b to
		// text that already ends in a newline adds no second one.
		if((logLine == null) || logLine.isEmpty()) {
			setLogLine(newLinetoAppend);
		} else {
			if(canUpdate()) {
				String seperator = logLine.endsWith("\n") ? "" : "\n";
				logLine = logLine + seperator + newLinetoAppend;	
			}	
		}
	}
	
	public String getErrorMessage() { 
		checkAccess();
		return errorMessage; 
	}
	
	public void setErrorMessage(String errorMessage) { 
		if(canUpdate()) {
			this.errorMessage = errorMessage;
		}
	}
	
	public Throwable getException() { 
		checkAccess();
		return exception; 
	}
	
	public void setException(Throwable exception) { 
		if(canUpdate()) {
			this.exception = exception;
		}
	}
	
	public String getText() {
		checkAccess();
		return text;
	}
	
	public void setText(String text) {
		if(canUpdate()) {
			this.text = text;
		}
	}
	
	public String[] getValues() {
		checkAccess();
		return values;
	}
	
	public void setValues(String[] values) {
		if(canUpdate()) {
			this.values = values;
		}
	}

	public boolean isFound() { 
		checkAccess();
		return searchState == SearchState.FOUND;
	}
	
	public boolean isNotFound() {
		checkAccess();
		return searchState == SearchState.NOT_FOUND;
	}
	
	public void setFound(boolean found) {
		if(canUpdate()) {
			searchState = found ? SearchState.FOUND : SearchState.NOT_FOUND;
		}
	}
	
	public Screen getScreenshot() { 
		checkAccess();
		return screenshot; 
	}
	
	public void setScreenshotOnce(Screen screenshot) { 
		// Keeps the first screenshot stored and ignores later calls with a debug message; once a
		// screenshot is set, only setScreenshot can replace it.
		if(this.screenshot == null) {
			setScreenshot(screenshot);
		} else {
			_log.debug("An attempt to overwrite an already set screenshot is prevented.");
		}
	}
	
	public void setScreenshot(Screen screenshot) {
		if(canUpdate()) {
			this.screenshot = screenshot;
		}
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	public String getLabel() { 
		checkAccess();
		return label; 
	}
	
	public void setLabel(String label) {
		if(canUpdate()) { this.label = label; }
	}
	
	public boolean isFlagged() {
		checkAccess();
		return flagged;
	}
	
	public void markFlagged() {
		if(canUpdate()) { flagged = true; }
	}
	
	public void setSkipped(boolean skipped){
		if (canUpdate()){
			this.skipped = skipped;
		}
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}

	public boolean isSkipped(){
		checkAccess();
		return skipped;}
	
	
	public void putAttribute(String key, Object value) {
		attributes.put(key, value);
	}
	
	public UiNode getSearchElement() {
		// The search element comes from the stored ElementPosition, so it is null whenever no
		// position has been stored.
		return getElementLocation() == null ? null : getElementLocation().getSearchElement();
	}

	public boolean hasSearchElementAttribute() {
		return getSearchElement() != null && getSearchElement().hasChildren();
	}
	
	public boolean hasSearchElement() {
		return getSearchElement() != null;
	}
	
	public boolean hasElement() {
		return getElementLocation() != null && getElementLocation().getElement() != null;
	}

	public Point getClickPoint() {
		checkAccess();
		return clickPoint;
	}
	
	public void setClickPoint(Point clickPoint) {
		if(canUpdate()) {
			this.clickPoint = clickPoint;
		}
	}

	public Point getSecondPoint() {
		checkAccess();
		return secondPoint;
	}
	
	public void setSecondPoint(Point secondPoint) {
		if(canUpdate()) {
			this.secondPoint = secondPoint;
		}
	}
	
	public Point getSightPoint() {
		checkAccess();
		// Null until showSight has run at least once.
		return sightMarker == null ? null : sightMarker.getPoint();
	}
	
	public void showSight(int x, int y, DeviceControl deviceControl) {
		if(canUpdate()) {
			// The marker is created once and reused, so later calls move the recorded point
			// instead of creating a new marker.
			if(sightMarker == null) {
				sightMarker = new SightMarker(this);
			}
			sightMarker.displaySight(x, y, deviceControl);
		}
	}

	public Rectangle getBounds() {
		checkAccess();
		return bounds;
	}
	
	public void setBounds(Rectangle bounds) {
		if(canUpdate()) {
			this.bounds = bounds;
		}
	}
	
	public ElementPosition getElementLocation() {
		checkAccess();
		return pos;
	}
	
	public void setElementLocation(ElementPosition pos) {
		if(canUpdate()) {
			this.pos = pos;
		}
	}
	
	public void setFocused(boolean focused) {
		// Unlike the other setters this one is not guarded, so it still takes effect on a locked
		// or disabled instance.
		this.focused = focused;
	}

	public boolean isUpdatable() { 
		checkAccess();
		return updatable; 
	}
	
	public void setUpdatable(boolean updatable) {
		if(canUpdate()) {
			this.updatable = updatable;
		}
	}
	
	public void disable() {
		// One-way: nothing clears disabled, and from here on every guarded getter and setter logs
		// an internal error unless overruled.
		disabled = true;	
	}
	
	public void lock() {
		// One-way: reads keep working, but from here on every guarded setter is refused and
		// logged.
		locked = true;	
	}
	
	/**
	 * @return true if success
	 */
	public boolean checkAccess() {
		// Returns false and logs when disabled, unless the configuration overrule is on.
		if(disabled && !overruleAccess) {
			String error = "Attempt to access a disabled CommandStatus instance";
			logInternalError(error);
			return false;
		}
		return true;
	}
	
	private boolean canUpdate() {
		// Disabled is checked first, so an instance that is both disabled and locked logs only the
		// disabled error.
		if(!checkAccess()) { return false; }
		if(locked && !overruleAccess) {
			String error = "Attempt to update a locked CommandStatus instance";
			logInternalError(error);
			return false;
		}
		return true;
	}
	
	private void logInternalError(String msg) {
		try {
			// Throwing and catching at once hands log4j an exception whose stack trace shows the
			// call path that reached the guard.
			throw new InternalException(null, msg, InternalException.INTERNAL_ERROR);
			
		} catch (final InternalException  ex) {
			_log.error(msg, ex);
		}	
	}
}
