/*
 * Base class for a device action that runs with a timeout and retries. A caller fills the
 * parameters map and calls execute, which starts a CommandThread and joins it. The thread runs
 * prepare and then the subclass's internalExecute, up to MAX_ATTEMPTS times, stopping as soon as
 * an attempt succeeds. Outcomes go into the results map and registered ExecutionMonitors are
 * notified. copyForDevice rebuilds the command from its COMMAND_TYPE class, tags the copy as a
 * follower and announces it to the static CommandListeners.
 */
package com.torlelin.image.deviceactions.analyzer;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.AdbDevice;
import com.torlelin.device.ForegroundAppInfo;
import com.torlelin.device.dump.DumpAllCodeLoc;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.sync.RollMode;
import com.torlelin.image.sync.SyncAnalyzerListener;
import com.torlelin.image.sync.SyncState;
import com.torlelin.imagecache.CachedImage;
import com.torlelin.imagestudio.commands.ScriptCommand;

import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 *	A command keeps two maps: parameters and results.
 */
public abstract class AnalyzerCommand {
	/**
	 * Bounds the attempts in CommandThread.run: with 2, a failed first attempt gets exactly one
	 * retry.
	 */
	final protected static int MAX_ATTEMPTS = 2;

	/**
	 * Reset to false by CommandThread at the start of each attempt and set only once prepare
	 * returns without throwing.
	 */
	boolean prepared = false;
	/**
	 * Ends the retry loop once true, and execute uses it to decide whether to mark the device
	 * OUT_OF_SYNC.
	 */
	boolean success = false;
	/**
	 * Set when prepare or internalExecute throws CommandIgnoredException, so that execute leaves
	 * the device's sync state alone.
	 */
	boolean ignored = false;

	/**
	 * Inputs for this command; prepare adds CONSUMER and ACTIVITY here, and copyForDevice copies
	 * the whole map into the new command.
	 */
	public Map<ActionParameter, Object> parameters = new HashMap<ActionParameter, Object>();
	public Map<ActionResultStatus, Object> results = new HashMap<ActionResultStatus, Object>();	

	protected final Logger _log = Logger.getLogger(AnalyzerCommand.class);

	protected boolean isSyncRequired() {
		return false;
	}

	private Set<ExecutionMonitor> monitors = new HashSet<ExecutionMonitor>();

	public final void addMonitor(ExecutionMonitor monitor) {
		monitors.add(monitor);
	}

	public final void removeMonitor(ExecutionMonitor monitor) {
		monitors.remove(monitor);
	}

	public abstract void configure();

	/**
	 * Shared by every command; the copy-on-write list lets addListener run while notifyListeners
	 * is iterating.
	 */
	private static List<CommandListener> listeners = new CopyOnWriteArrayList<CommandListener>();	

	/**
	 * CommandThread passes null, so the device comes from the DEVICE parameter; if there is none,
	 * a RuntimeException is recorded as PREPARE_EXCEPTION.
	 */
	protected void prepare(AbstractDevice device) {
		if (device == null)
			device = (AbstractDevice) parameters.get(ActionParameter.DEVICE);
		if (device == null)
			throw new RuntimeException("No device is set for execution");

		// Only the first attempt captures the pre-screen, so a retry keeps the original
		// screenshot.
		if (!results.containsKey(ActionResultStatus.PRE_SCREEN))
			results.put(ActionResultStatus.PRE_SCREEN, new CachedImage(device.getScreen(false).getImage()));

		// Save device's activity
		ForegroundAppInfo activityInfo = null;
		if (device != null) {
			UiNode consumer = device.getDumpRoot(DumpAllCodeLoc.getInstance(), new String[0]);
			if (consumer != null) {
				parameters.put(ActionParameter.CONSUMER, consumer);
			}
			activityInfo = ViewSelector.buildActivityInfo(consumer);
			if (activityInfo != null) {
				parameters.put(ActionParameter.ACTIVITY, activityInfo);
			}
		}

		try {
			if (isSyncRequired() && device instanceof AdbDevice) {
				ForegroundAppInfo oapp = (ForegroundAppInfo) parameters.get(ActionParameter.ORIGINAL_ACTIVITY);
				if (oapp != null && activityInfo != null) {
					ForegroundAppInfo papp = activityInfo;

					boolean samePages = false;
					String papp_kk = "";
					String oapp_kk = "";

					papp_kk = papp.component != null ? papp.component : papp.processName;
					oapp_kk = oapp.component != null ? oapp.component : oapp.processName;

					// A side with neither a component nor a process name counts as the same page,
					// so only a known mismatch blocks the command.
					if (papp_kk == null || oapp_kk == null) {
						samePages = true;
					} else if (papp_kk.equals(oapp_kk))
						samePages = true;
					else if (papp_kk.endsWith(oapp_kk.substring(oapp_kk.lastIndexOf('.'))) || 
							papp_kk.startsWith(oapp_kk) || 
							oapp_kk.startsWith(papp_kk)) {
						// Reached for names that share the part from the last dot on, or where one
						// name is a prefix of the other; e.g. com.a.MainActivity and
						// com.b.MainActivity both end in .MainActivity.
						_log.warn("similar activities (not equal)");
						samePages = true;
					} 

					if (!samePages) {
						throw new CommandIgnoredException("Follower is not in Sync with Leader (different active pages); action will be ignored.");
					}
				}
			}
		} catch (CommandIgnoredException e) {
			// Only CommandIgnoredException escapes the sync check; any other exception from it is
			// dropped and prepare returns normally.
			throw e;
		} catch (Exception e) {

		}
	}

	public final void execute() {
		long timeout = 5000L; // 5 seconds
		if (parameters.get(ActionParameter.DEVICE) instanceof AbstractDevice)
		{
			timeout = ((AbstractDevice)parameters.get(ActionParameter.DEVICE)).getDeviceInfo().isRemote() ? 10000L : 2000L;
		}		

		if (parameters.containsKey(ActionParameter.SCROLLABLE_PARENTS_LIST))
		{
			int numberOfScrollableParents = ((ArrayList)parameters.get(ActionParameter.SCROLLABLE_PARENTS_LIST)).size();
			timeout = timeout * (numberOfScrollableParents +1);
		}		
		
		if (parameters.containsKey(ActionParameter.WEB_ELEMENT)){
			timeout = timeout * 3;
		}
		
		timeout = 20000;
		Thread execThread = new CommandThread(this);
		try {
			execThread.join(timeout);
		} catch (Exception e)
		{}
		// A thread still alive after join means the timeout passed; the exception is recorded, but
		// the thread keeps running and may write results later.
		if (execThread.isAlive())
			results.put(ActionResultStatus.EXECUTION_EXCEPTION, new RuntimeException("Reached timeout (" + timeout / 1000 + " seconds)"));

		// Reads success at this moment, so after a timeout it is false unless an earlier attempt
		// already succeeded.
		results.put(ActionResultStatus.SUCCESS, success);

		if (parameters.get(ActionParameter.DEVICE) instanceof AbstractDevice) {
			try {
				results.put(ActionResultStatus.POST_SCREEN, new CachedImage(((AbstractDevice) parameters.get(ActionParameter.DEVICE)).getScreen(false).getImage()));
				if (!success && !ignored)
					((AbstractDevice) parameters.get(ActionParameter.DEVICE)).setSyncState(SyncState.OUT_OF_SYNC);
			} catch (Exception e) {
				_log.error("Can't get post screen", e);
			}
		}

		AbstractDevice device = (AbstractDevice) parameters.get(ActionParameter.DEVICE);
		_log.debug("Executing: " + this.getDescription() + " on: " + device + " success=" + success);

		notifyMonitors();
	}
	
	/**
	 *	@return true if execution was successful
	 */
	protected abstract boolean internalExecute();

	/**
	 *	@return A short string describing the action
	 */
	public abstract String getDescription();

	/**
	 *	@return The command image for this command
	 */
	public abstract ScriptCommand getCommandImage();

	/**
	 *	Return a copy of this Action. May return null if it cannot be copied.
	 */
	public final AnalyzerCommand copy() {
		return copyForDevice(null);
	}
	/**
	 *	Return a copy of this Action executed on different device. May return null if cannot be copied.
	 */
	public final AnalyzerCommand copyForDevice(AbstractDevice newDevice) {
		// Builds the copy by reflection from the COMMAND_TYPE value, which must be a Class with a
		// no-argument constructor; a missing value or a non-Class value returns null.
		Class<?> clazz = null;
		try
		{
			clazz = (Class<?>) parameters.get(ActionParameter.COMMAND_TYPE);
		} catch (Exception e)
		{
			_log.error("Can't build command", e);
			return null;
		}
		if (clazz == null)
			return null;

		// Create new instance
		AnalyzerCommand newInstance = null;
		try
		{
			newInstance = (AnalyzerCommand) clazz.newInstance();
		}catch (Exception e)
		{
			_log.error("Can't instantiate command of class " + clazz, e);
		}
		// Update parameters
		newInstance.parameters = new HashMap<ActionParameter, Object>(this.parameters);
		if (newDevice != null)
			newInstance.parameters.put(ActionParameter.DEVICE, newDevice);

		// This is a Follower's command
		newInstance.parameters.put(ActionParameter.MULTIPLIER_ROLE, RollMode.FOLLOWER);

		// return new instance
		notifyListeners(newInstance);
		return newInstance;
	}

	@Override
	public Object clone() {
		return this.copy();
	}

	/* Private methods */

	private static void notifyListeners(AnalyzerCommand cmd) {
		for (CommandListener l : listeners) {
			l.commandCreated(cmd);
		}
	}

	// ==========================================================================================================
	// Helper methods for subclasses
	// ==========================================================================================================

	public static final Point getCenter(UiNode node) {
		// Integer division rounds down: a node at x=10 with width 5 gives a center x of 12.
		return new Point(node.getVisibleBounds().x + node.getVisibleBounds().width / 2, 
				node.getVisibleBounds().y + node.getVisibleBounds().height / 2);
	}
	/**
	 * Depth-first, node first and then its children in order; returns the first non-empty text
	 * found, or null if there is none.
	 */
	public static final String getText(UiNode node) {
		String ret = node.getPropertyValue("text");
		if (ret != null && !ret.isEmpty())
			return ret;
		for (UiNode c : node.getChildren()) {
			ret = getText(c);
			if (ret != null && !ret.isEmpty())
				return ret;
		}
		return null;
	}

	// ==========================================================================================================
	// Private helper methods
	// ==========================================================================================================

	protected final void notifyMonitors() {
		// Each monitor's exception is logged so that the remaining monitors are still called.
		for (ExecutionMonitor l : monitors) {
			try {
				l.executionEnded(this);
			} catch (Exception e) {
				_log.error("Error in monitor's ExecutionEnded()", e);
			}	
		}
	}

	public static void addListener(SyncAnalyzerListener listener) {
		listeners.add(listener);
	}
}
